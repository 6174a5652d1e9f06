/*
 * Extends the extracted instance for a match against a taxonomy node. It adds the node's synonyms,
 * preferred term, id and term paths, ancestors and parents. toMap gives the full flat record.
 * toNodeMap gives only the node's id and these node fields, so that collapseInstances can nest
 * several nodes under one shared span map.
 */
package uk.gov.midaza.elasticsearch.extract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaxonomyInstance extends ExtractedInstance {

    private List<String> synonyms;
    private String preferredTerm;
    private List<String> idPaths;
    private List<String> ptPaths;
    /**
     * Read by annotateText, which joins these after the id with '&' inside each link.
     */
    private List<String> ancestors;
    private List<String> parents;

    public TaxonomyInstance(String startOffsetField, String endOffsetField, Integer startOffset, Integer endOffset, String type, String match, String fromField, String id, List<String> synonyms, String preferredTerm, List<String> idPaths, List<String> ptPaths, List<String> ancestors, List<String> parents) {
        super(startOffsetField, endOffsetField, startOffset, endOffset, type, match, fromField, id);
        this.synonyms = synonyms;
        this.preferredTerm = preferredTerm;
        this.idPaths = idPaths;
        this.ptPaths = ptPaths;
        // A null ancestors list becomes empty, so annotateText can iterate it without a null
        // check. The other lists are stored as given and may be null.
        this.ancestors = ancestors == null ? new ArrayList<String>() : ancestors;
        this.parents = parents;
    }

    @Override
    public Map<String, Object> toMap() {
        // The node fields are added after the base keys, so they replace any base entry with the
        // same name, such as a colliding offset field name.
        Map<String, Object> map = super.toMap();
        map.put("synonyms", this.synonyms);
        map.put("preferredTerm", this.preferredTerm);
        map.put("id_paths", this.idPaths);
        map.put("pt_paths", this.ptPaths);
        map.put("ancestors", this.ancestors);
        map.put("parents", this.parents);

        return map;
    }

    /**
     * Leaves out span, type, match and fromfield. In a collapsed map those appear once on the
     * enclosing map, which also has its own id removed.
     */
    public Map<String, Object> toNodeMap() {
        Map<String, Object> nodeMap = new HashMap<String, Object>();
        nodeMap.put("id", super.getId());
        nodeMap.put("synonyms", this.synonyms);
        nodeMap.put("preferredTerm", this.preferredTerm);
        nodeMap.put("id_paths", this.idPaths);
        nodeMap.put("pt_paths", this.ptPaths);
        nodeMap.put("ancestors", this.ancestors);
        nodeMap.put("parents", this.parents);
        return nodeMap;
    }

    public List<String> getSynonyms() {
        return synonyms;
    }

    public void setSynonyms(List<String> synonyms) {
        this.synonyms = synonyms;
    }

    public String getPreferredTerm() {
        return preferredTerm;
    }

    public void setPreferredTerm(String preferredTerm) {
        this.preferredTerm = preferredTerm;
    }

    public List<String> getIdPaths() {
        return idPaths;
    }

    public void setIdPaths(List<String> idPaths) {
        this.idPaths = idPaths;
    }

    public List<String> getPtPaths() {
        return ptPaths;
    }

    public void setPtPaths(List<String> ptPaths) {
        this.ptPaths = ptPaths;
    }

    public List<String> getAncestors() {
        return ancestors;
    }

    public void setAncestors(List<String> ancestors) {
        this.ancestors = ancestors;
    }

    public List<String> getParents() {
        return parents;
    }

    public void setParents(List<String> parents) {
        this.parents = parents;
    }

}
