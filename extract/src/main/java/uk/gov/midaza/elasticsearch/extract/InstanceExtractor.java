/*
 * Turns annot8 annotations on an item's text contents into instance maps and summaries for an
 * Elasticsearch ingest document. The constructor first narrows the requested field names to those
 * holding string values in the document. It then walks each field's annotations, builds a
 * taxonomy, NER or plain instance for each one, and indexes each instance by id and span. extract
 * then chooses flat or collapsed instance maps, groups them by type, by field or by both, and adds
 * optional matches, ids and taxonomy-annotated text.
 */
package uk.gov.midaza.elasticsearch.extract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.elasticsearch.ingest.IngestDocument;

import io.annot8.api.data.Content;
import io.annot8.api.data.Item;
import io.annot8.common.data.bounds.SpanBounds;

public class InstanceExtractor {

    private String startOffsetField;
    private String endOffsetField;
    /**
     * Only the requested fields that hold a string in the document; this set drives both
     * extraction and annotated text.
     */
    private Set<String> fieldNames;
    private Item item;
    private IngestDocument ingestDocument;
    /**
     * Every instance in discovery order; matches, ids and annotated text are built from this list,
     * never from collapsed maps.
     */
    private List<ExtractedInstance> instances;
    /**
     * Keyed by id, start and end joined with '-'. Instances with the same id and span share a
     * list.
     */
    private Map<String, List<ExtractedInstance>> instancesByIdSpan;

    public InstanceExtractor(String startOffsetField, String endOffsetField, Set<String> theseFields, Item item, IngestDocument ingestDocument) {
        this.startOffsetField = startOffsetField;
        this.endOffsetField = endOffsetField;
        // Must be set before extractInstances runs, as must item and the two offset names. That is
        // why extraction is the constructor's last step.
        this.fieldNames = filterPresentFields(theseFields, ingestDocument);
        this.item = item;
        this.ingestDocument = ingestDocument;
        this.instances = new ArrayList<ExtractedInstance>();
        this.instancesByIdSpan = new HashMap<String, List<ExtractedInstance>>();
        extractInstances();
    }

    /** 
     * Filter given set of field names to those present with a value in the document
     * @param theseFields set of field names
     * @param ingestDocument ES ingest document
     * @return filtered set of fields 
     */
    private static Set<String> filterPresentFields(Set<String> theseFields, IngestDocument ingestDocument) {
        // Drops fields that are absent or hold a non-string value such as a number or list. The
        // document text read later is therefore always a String.
        return theseFields.stream()
                .filter(field -> ingestDocument.hasField(field) && ingestDocument.getFieldValue(field, Object.class) instanceof String)
                .collect(Collectors.toSet());
    }

    private void addInstance(ExtractedInstance instance) {
        instances.add(instance);
        String idSpan = instance.getId() + '-' + instance.getStartOffset() + '-' + instance.getEndOffset();
        // The first instance for a key gets a new list. The put stores it, and a later lookup
        // reuses it.
        List<ExtractedInstance> theseIdspanInstances = instancesByIdSpan.getOrDefault(idSpan, new ArrayList<ExtractedInstance>());
        theseIdspanInstances.add(instance);
        instancesByIdSpan.put(idSpan, theseIdspanInstances);
    }

    @SuppressWarnings({ "unused" })
    private void extractInstances() {
        fieldNames.forEach(field -> {
            // The item content is looked up under the same name as the document field.
            Content<String> content = (Content<String>)item.getContent(field).orElse(null);
            content.getAnnotations().getAll().forEach(annotationItem -> {
                // The bounds are cast to SpanBounds, and the matched text is cut from the content
                // by that span.
                SpanBounds span = (SpanBounds)annotationItem.getBounds();
                String text = span.getData(content).get();
                int begin = span.getBegin();
                int end = span.getEnd();
                String type = annotationItem.getType();
                // When the annotation carries an "ids" list, each entry of its "nodes" list
                // becomes its own TaxonomyInstance. All of them share one span, type and text, so
                // one annotation can yield several instances.
                if (annotationItem.getProperties() != null && annotationItem.getProperties().has("ids", List.class)) {
                    List<Map> nodes = (List<Map>) annotationItem.getProperties().get("nodes", List.class).get();
                    nodes.forEach(node -> {
                        TaxonomyInstance taxInstance = new TaxonomyInstance(
                            this.startOffsetField, this.endOffsetField,
                            begin,
                            end,
                            type,
                            text,
                            field,
                            (String)node.get("id"),
                            (List<String>)node.get("synonyms"),
                            (String)node.get("preferredTerm"),
                            (List<String>)node.get("id_paths"),
                            (List<String>)node.get("pt_paths"),
                            (List<String>)node.get("ancestors"),
                            new ArrayList<String>((Set<String>)node.get("parents"))
                        );
                        addInstance(taxInstance);
                    });
                 } else if (annotationItem.getProperties() != null && annotationItem.getProperties().has("nerType", String.class)) {
                    ExtractedInstance instance = new NerInstance(
                        this.startOffsetField, this.endOffsetField,
                        begin,
                        end,
                        type,
                        text,
                        field,
                        type + ":" + text.toLowerCase(),
                        (Double)annotationItem.getProperties().get("probability").orElse(0.0),
                        annotationItem.getProperties().getOrDefault("nerType", "None")
                    );
                    addInstance(instance);
                } else {
                    ExtractedInstance instance = new ExtractedInstance(
                        this.startOffsetField, this.endOffsetField,
                        begin,
                        end,
                        type,
                        text,
                        field,
                        type + ":" + text.toLowerCase()
                    );
                    addInstance(instance);
                }
            });
        });
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> collapseInstances() {
        List<Map<String, Object>> collapsedInstanceObjects = new ArrayList<Map<String, Object>>();
        instancesByIdSpan.forEach((idSpan, theseInstances) -> {
            if (theseInstances.get(0) instanceof TaxonomyInstance) {
                List<Object> nodes = new ArrayList<Object>();
                theseInstances.forEach(i -> nodes.add(((TaxonomyInstance)i).toNodeMap()));
                // The field is not part of the key. If node T1 matches 0-5 in fields a and b, both
                // land in one group, and the merged map keeps the first instance's fromfield.
                Map<String, Object> instanceObject = theseInstances.get(0).toMap();
                instanceObject.remove("id");
                instanceObject.put("nodes", nodes);
                collapsedInstanceObjects.add(instanceObject);
            } else {
                theseInstances.forEach(i -> collapsedInstanceObjects.add(i.toMap()));
            }
        });
        return collapsedInstanceObjects;
    }

    /**
     * The two categorize flags choose the shape of "instances". With neither it is a flat list;
     * with instancesCategorized it is a map from type to list; with instancesCategorizedByField it
     * is a map from field to list; with both it is a map from field to a map from type to list.
     */
    public Map<String, Object> extract(boolean matches, boolean ids, boolean taxonomyAnnotated, boolean instancesCategorized, boolean instancesCategorizedByField, boolean collapseTaxonomyInstances) {
        Map<String, Object> extracted = new HashMap<String, Object>();
        List<Map<String, Object>> theseInstanceObjects;
        if (collapseTaxonomyInstances) {
            theseInstanceObjects = collapseInstances();
        } else {
            theseInstanceObjects = instances.stream().map(instance -> instance.toMap()).collect(Collectors.toList());
        }
        if (!instancesCategorized && !instancesCategorizedByField) {
            extracted.put("instances", theseInstanceObjects);
        } else if (instancesCategorized && !instancesCategorizedByField) {
            extracted.put("instances", theseInstanceObjects.stream().collect(Collectors.groupingBy(i -> i.get("type"))));
        } else if (!instancesCategorized && instancesCategorizedByField) {
            extracted.put("instances", theseInstanceObjects.stream().collect(Collectors.groupingBy(i -> i.get("fromfield"))));
        } else if (instancesCategorized && instancesCategorizedByField) {
            extracted.put("instances", theseInstanceObjects.stream().collect(Collectors.groupingBy(i -> i.get("fromfield"), Collectors.groupingBy(i -> i.get("type")))));
        }

        // Collapsing adds "taxonomy_annotated" even when taxonomyAnnotated is false.
        if (collapseTaxonomyInstances) { putTaxonomyAnnotated(extracted); }

        if (matches) {
            putMatches(extracted);
        }
        if (ids) putIds(extracted);

        if (taxonomyAnnotated) {
            putTaxonomyAnnotated(extracted);
        }
        return extracted;
    }

    private void putMatchesOrIds(Map<String, Object> extracted, boolean matches) {
        Map<String, Set<String>> values = new HashMap<String, Set<String>>();
        instances.forEach(instance -> {
            Set<String> valueSet = values.getOrDefault(instance.getType(), new HashSet<String>());
            valueSet.add(matches ? instance.getMatch() : instance.getId());
            values.put(instance.getType(), valueSet);
        });
        extracted.put(matches ? "matches" : "ids", values);
    }

    private void putMatches(Map<String, Object> extracted) {
        putMatchesOrIds(extracted, true);
    }

    private void putIds(Map<String, Object> extracted) {
        putMatchesOrIds(extracted, false);
    }

    /**
     * Produces one annotated string per present field, read from the raw document value.
     */
    private void putTaxonomyAnnotated(Map<String, Object> extracted) {
        Map<String, String> annotated = new HashMap<String, String>();
        fieldNames.forEach(field -> {
            String annotatedText = annotateText(ingestDocument.getFieldValue(field, String.class), field, instances, this.startOffsetField, this.endOffsetField);
            annotated.put(field, annotatedText);
        });
        extracted.put("taxonomy_annotated", annotated);
    }

    /** 
     * Converts extracted taxonomy instances into text annotated with
     * the taxonomy id and ancestors of each match, written as
     * [match](id&ancestor&...) links.
     * 
     * @param text text to annotate
     * @param field field name this annotation is from
     * @param instances list of extracted instances
     * @param startOffsetField name of starting offset field specified in config
     * @param endOffsetField name of ending offset field specified in config
     * @return annotated text
     */
    public static String annotateText(String text, String field, List<ExtractedInstance> instances, String startOffsetField, String endOffsetField) {
        // Keeps only taxonomy instances from the given field. Other fields and non-taxonomy
        // instances leave the text untouched.
        List<ExtractedInstance> taxInstances = instances.stream()
            .filter(candidate -> candidate instanceof TaxonomyInstance)
            .filter(candidate -> candidate.getFromField().equals(field))
            .collect(Collectors.toList());
      
        // Collections.sort is stable, so instances with the same start keep their discovery order
        // and the first one wins below.
        Collections.sort(taxInstances, new Comparator<ExtractedInstance>() {
            @Override
            public int compare(ExtractedInstance o1, ExtractedInstance o2) {
                return o1.getStartOffset().compareTo(o2.getStartOffset());
            }
        });

        StringBuilder sb = new StringBuilder("");
        // End of the last span written. Text before it has already been emitted.
        int lastInstanceEnd = 0;
        for (int i = 0; i < taxInstances.size(); i++) {
            ExtractedInstance instance = taxInstances.get(i);
            // Spans that start inside an earlier written span are skipped. With spans 0-10 and
            // 5-8, only the first is linked.
            if (instance.getStartOffset() >= lastInstanceEnd) {
                sb.append(text.substring(lastInstanceEnd, instance.getStartOffset()));
                sb.append("[");
                sb.append(instance.getMatch());
                sb.append("]");
                sb.append("(");
                List<String> textAnnotations = new ArrayList<String>();
                // With id "T1" and ancestors ["A", "B"] the link reads [match](T1&A&B). With no
                // ancestors it is just [match](T1).
                textAnnotations.add(instance.getId());
                List<String> ancestors = ((TaxonomyInstance)instance).getAncestors();
                for (int index = 0; index < ancestors.size(); index++) {
                    textAnnotations.add(ancestors.get(index));
                }
                sb.append(String.join("&", textAnnotations));
                sb.append(")");
                lastInstanceEnd = instance.getEndOffset();
            }
        }
        // Appends the rest after the last link; with no taxonomy instances this returns the whole
        // text unchanged.
        sb.append(text.substring(lastInstanceEnd));
        return sb.toString();
    }
}
