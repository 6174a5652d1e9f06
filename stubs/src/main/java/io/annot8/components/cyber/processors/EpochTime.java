package io.annot8.components.cyber.processors;

import io.annot8.api.settings.NoSettings;
import io.annot8.conventions.AnnotationTypes;
import uk.gov.midaza.stubs.TypeDescriptor;

/**
 * Stand-in for annot8's cyber EpochTime processor, which can't be had here: annotates Unix times in
 * seconds or milliseconds from 2001 to 2033 (ten digits starting with 1, maybe three more).
 */
public class EpochTime extends TypeDescriptor<NoSettings> {

    public EpochTime() {
        super(AnnotationTypes.ANNOTATION_TYPE_TEMPORAL_INSTANT, "\\b1\\d{9}(?:\\d{3})?\\b");
    }
}
