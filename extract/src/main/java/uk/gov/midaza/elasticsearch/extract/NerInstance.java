/*
 * Extends the extracted instance for named-entity annotations with a probability and an entity
 * type, which toMap adds to the base map.
 */
package uk.gov.midaza.elasticsearch.extract;

import java.util.Map;

public class NerInstance  extends ExtractedInstance {

    private Double probability;
    private String nerType;

    public NerInstance(String startOffsetField, String endOffsetField, Integer startOffset, Integer endOffset, String type, String match, String fromField, String id, Double probability, String entityType) {
        super(startOffsetField, endOffsetField, startOffset, endOffset, type, match, fromField, id);
        this.probability = probability;
        this.nerType = entityType;
    }

    @Override
    public Map<String, Object> toMap() {
        Map<String, Object> map = super.toMap();
        map.put("probability", this.probability);
        map.put("nerType", this.nerType);
        return map;
    }

    public Double getProbability() {
        return probability;
    }

    public void setProbability(Double probability) {
        this.probability = probability;
    }

    public String getNerType() {
        return nerType;
    }

    public void setNerType(String entityType) {
        this.nerType = entityType;
    }
}
