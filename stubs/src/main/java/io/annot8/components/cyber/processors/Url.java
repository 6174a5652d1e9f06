package io.annot8.components.cyber.processors;

import io.annot8.conventions.AnnotationTypes;
import uk.gov.midaza.stubs.TypeDescriptor;

/**
 * Stand-in for annot8's cyber Url processor, which can't be had here: annotates web addresses with
 * a scheme (http, https, ftp) and, when lenient, those that start with "www." without one.
 */
public class Url extends TypeDescriptor<Url.Settings> {

    private static final String REST = "[^\\s<>\"]*[^\\s<>\".,;:!?')]";

    public Url() {
        super(AnnotationTypes.ANNOTATION_TYPE_URL, "\\b(?:https?|ftp)://" + REST);
    }

    @Override
    protected String pattern(Settings settings) {
        return settings.lenient ? "\\b(?:(?:https?|ftp)://|www\\.)" + REST : super.pattern(settings);
    }

    public static class Settings implements io.annot8.api.settings.Settings {

        private final boolean lenient;

        public Settings(boolean lenient) {
            this.lenient = lenient;
        }

        @Override
        public boolean validate() {
            return true;
        }
    }
}
