package io.annot8.components.cyber.processors;

import io.annot8.api.settings.NoSettings;
import io.annot8.conventions.AnnotationTypes;
import uk.gov.midaza.stubs.TypeDescriptor;

/** Stand-in for annot8's cyber Email processor, which can't be had here: annotates e-mail addresses. */
public class Email extends TypeDescriptor<NoSettings> {

    public Email() {
        super(AnnotationTypes.ANNOTATION_TYPE_EMAIL, "\\b[\\w.%+-]+@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}\\b");
    }
}
