package io.annot8.components.financial.processors;

import io.annot8.api.settings.NoSettings;
import io.annot8.conventions.AnnotationTypes;
import uk.gov.midaza.stubs.TypeDescriptor;

/** Stand-in for annot8's financial SortCode processor, which can't be had here: annotates UK sort codes (12-34-56). */
public class SortCode extends TypeDescriptor<NoSettings> {

    public SortCode() {
        super(AnnotationTypes.ANNOTATION_TYPE_FINANCIALACCOUNT, "(?<![\\d-])\\d{2}-\\d{2}-\\d{2}(?![\\d-])");
    }
}
