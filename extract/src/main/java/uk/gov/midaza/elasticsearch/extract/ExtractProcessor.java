/*
 * Implements an Elasticsearch ingest processor that runs annot8 processors over chosen document
 * fields. The Factory turns pipeline options into an ExtractionConfig and resolves each processor
 * name to a descriptor class. execute copies each chosen string field into a Text content of one
 * item and runs every configured processor over that item in list order, with the shared
 * OpenNlpService in its context. It then hands the annotated item to InstanceExtractor, whose
 * result replaces the target field.
 */
package uk.gov.midaza.elasticsearch.extract;

import static org.elasticsearch.ingest.ConfigurationUtils.newConfigurationException;
import static org.elasticsearch.ingest.ConfigurationUtils.readBooleanProperty;
import static org.elasticsearch.ingest.ConfigurationUtils.readOptionalList;
import static org.elasticsearch.ingest.ConfigurationUtils.readStringProperty;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.elasticsearch.ingest.AbstractProcessor;
import org.elasticsearch.ingest.IngestDocument;
import org.elasticsearch.ingest.Processor;

import io.annot8.common.components.AbstractProcessorDescriptor;
import io.annot8.common.data.content.Text;
import io.annot8.implementations.support.context.SimpleContext;
import io.annot8.testing.testimpl.TestItem;
import uk.gov.midaza.annot8.components.opennlp.service.OpenNlpService;
import uk.gov.midaza.elasticsearch.extract.ExtractionConfig.ProcessorPair;

/**
 * The siren-nlp ingest processor: runs the configured annot8 processors over the document's fields
 * and writes the instances they find into the target field.
 */
public class ExtractProcessor extends AbstractProcessor {

    public static final String TYPE = "siren-nlp";

    private final ExtractionConfig config;
    private final OpenNlpService openNlpService;

    ExtractProcessor(String tag, String description, ExtractionConfig config, OpenNlpService openNlpService) {
        super(tag, description);
        this.config = config;
        this.openNlpService = openNlpService;
    }

    @Override
    public IngestDocument execute(IngestDocument document) throws Exception {
        // With all_fields, only top-level source entries whose value is a String are taken, so
        // numbers, lists and nested objects are skipped; otherwise the configured names are used
        // as given.
        Set<String> fields = config.isAllFields()
            ? document.getSource().entrySet().stream().filter(e -> e.getValue() instanceof String).map(Map.Entry::getKey).collect(Collectors.toSet())
            : config.getFields();
        // InstanceExtractor looks each field's content up by the field name.
        TestItem item = new TestItem();
        for (String field : fields) {
            // A named field that is absent or not a String adds no content, so it yields no
            // instances instead of failing.
            Object value = document.hasField(field) ? document.getFieldValue(field, Object.class) : null;
            if (value instanceof String) {
                item.createContent(Text.class).withId(field).withData((String) value).save();
            }
        }
        for (ProcessorPair pair : config.getProcessors()) {
            // A fresh descriptor and processor are built for every document, so the descriptor
            // class needs a no-argument constructor and nothing carries over between documents.
            AbstractProcessorDescriptor descriptor = pair.getProcessor().getDeclaredConstructor().newInstance();
            // Settings must be in place before create, as descriptors such as NER read them when
            // building their component.
            descriptor.setSettings(pair.getSettings());
            // try-with-resources closes each processor once it has run. Processors share one item
            // in list order, so later ones see the annotations earlier ones saved.
            try (io.annot8.api.components.Processor processor = (io.annot8.api.components.Processor) descriptor.create(new SimpleContext(openNlpService))) {
                processor.process(item);
            }
        }
        // The requested field set is passed on unchanged, including names that produced no
        // content.
        InstanceExtractor extractor = new InstanceExtractor(config.getStartOffsetField(), config.getEndOffsetField(), fields, item, document);
        // setFieldValue overwrites whatever the target field held; without a target_field option
        // the tests read the result at siren.nlp.
        document.setFieldValue(config.getTargetField(), extractor.extract(config.isIncludeMatches(), config.isIncludeIds(),
            config.isIncludeTaxonomyAnnotated(), config.isCategorizeInstances(), config.isCategorizeByField(), config.isCollapseTaxonomy()));
        return document;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    public static final class Factory implements Processor.Factory {

        private final OpenNlpService openNlpService;

        public Factory(OpenNlpService openNlpService) {
            this.openNlpService = openNlpService;
        }

        @Override
        public ExtractProcessor create(Map<String, Processor.Factory> registry, String tag, String description, Map<String, Object> options) {
            ExtractionConfig config = new ExtractionConfig();
            // fields is read first, but when all_fields is true any given list is dropped by
            // clearFields.
            List<String> fields = readOptionalList(TYPE, tag, options, "fields");
            if (readBooleanProperty(TYPE, tag, options, "all_fields", ExtractionConfig.defaultAllFields)) {
                config.clearFields();
            } else if (fields == null) {
                // Without all_fields, a pipeline lacking fields fails at creation with a parse
                // exception.
                throw newConfigurationException(TYPE, tag, "fields", "required property is missing");
            } else {
                config.addFields(fields);
            }
            // Each option falls back to its ExtractionConfig default when absent; the setters
            // chain.
            config.setTargetField(readStringProperty(TYPE, tag, options, "target_field", ExtractionConfig.defaultSource))
                .setStartOffsetField(readStringProperty(TYPE, tag, options, "start_offset_field", ExtractionConfig.defaultStartField))
                .setEndOffsetField(readStringProperty(TYPE, tag, options, "end_offset_field", ExtractionConfig.defaultEndField))
                .setCollapseTaxonomy(readBooleanProperty(TYPE, tag, options, "collapse_taxonomy", ExtractionConfig.defaultCollapseTaxonomy))
                .setIncludeMatches(readBooleanProperty(TYPE, tag, options, "include_matches", ExtractionConfig.defaultIncludeMatches))
                .setIncludeIds(readBooleanProperty(TYPE, tag, options, "include_ids", ExtractionConfig.defaultIncludeIds))
                .setIncludeTaxonomyAnnotated(readBooleanProperty(TYPE, tag, options, "include_taxonomy_annotated", ExtractionConfig.defaultIncludeTaxonomyAnnotated))
                .setCategorizeInstances(readBooleanProperty(TYPE, tag, options, "categorize_instances", ExtractionConfig.defaultCategorizeInstances))
                .setCategorizeByField(readBooleanProperty(TYPE, tag, options, "categorize_by_field", ExtractionConfig.defaultCategorizeByField));
            // The tests expect a given list to replace the default processors, and leaving the
            // option out keeps the defaults.
            List<String> processors = readOptionalList(TYPE, tag, options, "processors");
            if (processors != null) {
                for (String name : processors) {
                    config.addProcessorPair(new ProcessorPair(descriptorClass(tag, name)));
                }
            }
            return new ExtractProcessor(tag, description, config, openNlpService);
        }

        /**
         * Names resolve with Class.forName through this class's loader. An unknown class, or one
         * that is not an AbstractProcessorDescriptor subclass such as java.lang.String, becomes a
         * configuration exception.
         */
        private static Class<? extends AbstractProcessorDescriptor> descriptorClass(String tag, String name) {
            try {
                return Class.forName(name).asSubclass(AbstractProcessorDescriptor.class);
            } catch (ClassNotFoundException | ClassCastException e) {
                throw newConfigurationException(TYPE, tag, "processors", name + " is not an annot8 processor descriptor class");
            }
        }
    }
}
