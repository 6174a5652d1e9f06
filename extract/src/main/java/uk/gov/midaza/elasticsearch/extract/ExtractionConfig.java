/*
 * Collects the options for one extraction run through chained setters, each of which returns this
 * config. Calling addField or addFields narrows extraction to named fields and clears the
 * all-fields flag; clearFields empties the names and sets the flag. ProcessorPair couples a
 * processor descriptor class with the settings it should run with. getProcessors falls back to the
 * shared default list while no pair has been added.
 */
package uk.gov.midaza.elasticsearch.extract;

import io.annot8.api.settings.NoSettings;
import io.annot8.api.settings.Settings;
import io.annot8.common.components.AbstractProcessorDescriptor;
import io.annot8.components.comms.processors.Telephone;
import io.annot8.components.comms.processors.USTelephone;
import io.annot8.components.cyber.processors.Email;
import io.annot8.components.cyber.processors.EpochTime;
import io.annot8.components.cyber.processors.IPv4;
import io.annot8.components.cyber.processors.IPv6;
import io.annot8.components.cyber.processors.Url;
import io.annot8.components.financial.processors.SortCode;
import io.annot8.components.social.processors.HashTag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uk.gov.midaza.annot8.components.opennlp.processors.NER;

/** 
 * Configuration settings for feature extraction, including the processors 
 * & settings to use, and which fields to extract from. 
 */
public class ExtractionConfig {

    /**
     * Defaults used to initialise the matching instance fields below, so a new config starts with
     * them.
     */
    public static final boolean defaultCollapseTaxonomy = false;
    public static final String defaultSource = "siren.nlp";
    public static final String defaultStartField = "start";
    public static final String defaultEndField = "end";
    public static final boolean defaultAllFields = false;
    public static final boolean defaultIncludeMatches = true;
    public static final boolean defaultIncludeIds = true;
    public static final boolean defaultIncludeTaxonomyAnnotated = true;
    public static final boolean defaultCategorizeInstances = true;
    public static final boolean defaultCategorizeByField = true;
    /**
     * Arrays.asList gives a fixed-size list, so it cannot be grown or shrunk. NER appears three
     * times, each with settings from a different factory method, so these entries differ only by
     * their settings.
     */
    public static final List<ProcessorPair> defaultProcessors = Arrays.asList(
        new ProcessorPair(Telephone.class, NoSettings.getInstance()),
        new ProcessorPair(USTelephone.class, NoSettings.getInstance()),
        new ProcessorPair(Email.class, NoSettings.getInstance()),
        new ProcessorPair(EpochTime.class, NoSettings.getInstance()),
        new ProcessorPair(IPv4.class, NoSettings.getInstance()),
        new ProcessorPair(IPv6.class, NoSettings.getInstance()),
        new ProcessorPair(Url.class, new Url.Settings(true)),
        new ProcessorPair(SortCode.class, NoSettings.getInstance()),
        new ProcessorPair(HashTag.class, NoSettings.getInstance()),
        new ProcessorPair(NER.class, NER.Settings.getOrganizationInstance()),
        new ProcessorPair(NER.class, NER.Settings.getPersonInstance()),
        new ProcessorPair(NER.class, NER.Settings.getLocationInstance())
    );

    /**
     * Pairs a processor descriptor class with the settings it runs with.
     */
    static class ProcessorPair {
        private final Class<? extends AbstractProcessorDescriptor> processor;
        private final Settings settings;
        
        /**
         * Uses the NoSettings singleton, for processors that take no configuration.
         */
        public ProcessorPair(Class<? extends AbstractProcessorDescriptor> processor) {
            this.processor = processor;
            this.settings = NoSettings.getInstance();
        }

        public ProcessorPair(Class<? extends AbstractProcessorDescriptor> processor, Settings settings) {
            this.processor = processor;
            this.settings = settings;
        }

        public Class<? extends AbstractProcessorDescriptor> getProcessor() {
            return processor;
        }

        public Settings getSettings() {
            return settings;
        }

        /**
         * Two pairs are equal only when both the class and the settings are equal, so the three
         * NER defaults are not equal to one another.
         */
        @Override
        public boolean equals(Object obj) {
            // isInstance is false for null, so equals(null) returns false instead of throwing.
            if (!ProcessorPair.class.isInstance(obj)) {
                return false;
            }
            ProcessorPair other = (ProcessorPair)obj;
            return other.getProcessor().equals(this.processor) && other.getSettings().equals(this.settings);
        }
    }

    /**
     * A HashSet, so repeated names collapse to one and insertion order is not kept.
     */
    private Set<String> fields = new HashSet<String>();
    /**
     * Reset to false by addField and addFields, and set to true only by clearFields.
     */
    private boolean allFields = defaultAllFields;
    private String targetField = defaultSource;
    private String startOffsetField = defaultStartField;
    private String endOffsetField = defaultEndField;
    private List<ProcessorPair> pairs = new ArrayList<ProcessorPair>();
    private boolean collapseTaxonomy = defaultCollapseTaxonomy;
    private boolean includeMatches = defaultIncludeMatches;
    private boolean includeIds = defaultIncludeIds;
    private boolean includeTaxonomyAnnotated = defaultIncludeTaxonomyAnnotated;
    private boolean categorizeInstances = defaultCategorizeInstances;
    private boolean categorizeByField = defaultCategorizeByField;

    public ExtractionConfig addField(String field) {
        this.fields.add(field);
        this.allFields = false;
        return this;
    }

    public ExtractionConfig addFields(Collection<String> fields) {
        this.fields.addAll(fields);
        this.allFields = false;
        return this;
    }

    /**
     * Empties the explicit names and sets allFields, which isAllFields then reports.
     */
    public ExtractionConfig clearFields() {
        this.fields.clear();
        this.allFields = true;
        return this;
    }

    public ExtractionConfig setTargetField(String targetField) {
        this.targetField = targetField;
        return this;
    }

    public ExtractionConfig setStartOffsetField(String startOffsetField) {
        this.startOffsetField = startOffsetField;
        return this;
    }

    public ExtractionConfig setEndOffsetField(String endOffsetField) {
        this.endOffsetField = endOffsetField;
        return this;
    }

    public ExtractionConfig setCollapseTaxonomy(boolean collapseTaxonomyInstances) {
        this.collapseTaxonomy = collapseTaxonomyInstances;
        return this;
    }

    public ExtractionConfig setIncludeMatches(boolean includeMatches) {
        this.includeMatches = includeMatches;
        return this;
    }

    public ExtractionConfig setIncludeIds(boolean includeIds) {
        this.includeIds = includeIds;
        return this;
    }

    public ExtractionConfig setIncludeTaxonomyAnnotated(boolean includeTaxonomyAnnotated) {
        this.includeTaxonomyAnnotated = includeTaxonomyAnnotated;
        return this;
    }

    public ExtractionConfig setCategorizeInstances(boolean categorizeInstances) {
        this.categorizeInstances = categorizeInstances;
        return this;
    }

    public ExtractionConfig setCategorizeByField(boolean categorizeInstancesByField) {
        this.categorizeByField = categorizeInstancesByField;
        return this;
    }

    /**
     * Pairs are appended without any check, so duplicates are kept. After the first add,
     * getProcessors stops returning the defaults.
     */
    public ExtractionConfig addProcessorPair(ProcessorPair pair) {
        this.pairs.add(pair);
        return this;
    }

    /**
     * Returns the live set, so changes made by a caller show up in this config.
     */
    public Set<String> getFields() {
        return fields;
    }

    public boolean isAllFields() {
        return allFields;
    }

    public String getTargetField() {
        return targetField;
    }

    public String getStartOffsetField() {
        return startOffsetField;
    }

    public String getEndOffsetField() {
        return endOffsetField;
    }

    public boolean isCollapseTaxonomy() {
        return collapseTaxonomy;
    }

    public boolean isIncludeMatches() {
        return includeMatches;
    }

    public boolean isIncludeIds() {
        return includeIds;
    }

    public boolean isIncludeTaxonomyAnnotated() {
        return includeTaxonomyAnnotated;
    }

    public boolean isCategorizeInstances() {
        return categorizeInstances;
    }

    public boolean isCategorizeByField() {
        return categorizeByField;
    }

    /**
     * Returns the shared static default list or the internal list itself, not a copy. A set call
     * on the default list therefore changes the defaults for every config.
     */
    public List<ProcessorPair> getProcessors() {
        if (this.pairs.isEmpty()) {
            return ExtractionConfig.defaultProcessors;
        } else {
            return this.pairs;
        }
    }

}
