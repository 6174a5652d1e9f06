/*
 * Holds one annotation found in a document field and turns it into a map for the ingest output. It
 * keeps the annotation's character span, its annotation type, the matched text, the field it came
 * from and an identifier. The two offset keys in the map are not fixed: they come from the field
 * names stored with the instance. Subclasses add their own keys to the same map.
 */
package uk.gov.midaza.elasticsearch.extract;

import java.util.HashMap;
import java.util.Map;

public class ExtractedInstance {

    /**
     * Key names that toMap uses for the two offsets, so the output keys follow whatever names the
     * extractor passed in.
     */
    private String startOffsetField;
    private String endOffsetField;
    private Integer startOffset;
    private Integer endOffset;
    private String type;
    private String match;
    private String fromField;
    private String id;

    public ExtractedInstance(String startOffsetField, String endOffsetField, Integer startOffset, Integer endOffset, String type, String match, String fromField, String id) {
        this.startOffsetField = startOffsetField;
        this.endOffsetField = endOffsetField;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.type = type;
        this.match = match;
        this.fromField = fromField;
        this.id = id;
    }

    public Map<String, Object> toMap() {
        // HashMap keeps no key order. If an offset field name equals one of the fixed keys, such
        // as "type", the later put replaces the earlier value.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(this.startOffsetField, this.startOffset);
        map.put(this.endOffsetField, this.endOffset);
        map.put("type", this.type);
        map.put("match", this.match);
        map.put("fromfield", this.fromField);
        map.put("id", this.id);

        return map;
    }

    public String getStartOffsetField() {
        return startOffsetField;
    }

    public void setStartOffsetField(String startOffsetField) {
        this.startOffsetField = startOffsetField;
    }

    public String getEndOffsetField() {
        return endOffsetField;
    }

    public void setEndOffsetField(String endOffsetField) {
        this.endOffsetField = endOffsetField;
    }

    public Integer getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(Integer startOffset) {
        this.startOffset = startOffset;
    }

    public Integer getEndOffset() {
        return endOffset;
    }

    public void setEndOffset(Integer endOffset) {
        this.endOffset = endOffset;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMatch() {
        return match;
    }

    public void setMatch(String match) {
        this.match = match;
    }

    public String getFromField() {
        return fromField;
    }

    public void setFromField(String fromField) {
        this.fromField = fromField;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
