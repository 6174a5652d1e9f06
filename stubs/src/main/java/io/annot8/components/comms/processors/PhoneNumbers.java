package io.annot8.components.comms.processors;

import com.google.i18n.phonenumbers.PhoneNumberMatch;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import io.annot8.api.context.Context;
import io.annot8.api.settings.NoSettings;
import io.annot8.common.data.bounds.SpanBounds;
import io.annot8.common.data.content.Text;
import io.annot8.components.base.text.processors.AbstractTextProcessor;
import io.annot8.conventions.AnnotationTypes;
import uk.gov.midaza.stubs.TypeDescriptor;

/**
 * Stand-in helper for the comms stubs (annot8's comms module can't be had here): a descriptor whose
 * processor annotates the telephone numbers that libphonenumber finds, read as from the given region,
 * that are written in international form (with a leading +) or, when not international, nationally.
 */
abstract class PhoneNumbers extends TypeDescriptor<NoSettings> {

    private final String region;
    private final boolean international;

    PhoneNumbers(String region, boolean international) {
        super(AnnotationTypes.ANNOTATION_TYPE_PHONENUMBER, null);
        this.region = region;
        this.international = international;
    }

    @Override
    protected AbstractTextProcessor createComponent(Context context, NoSettings settings) {
        return new AbstractTextProcessor() {
            @Override
            protected void process(Text content) {
                for (PhoneNumberMatch match : PhoneNumberUtil.getInstance().findNumbers(content.getData(), region)) {
                    if (match.rawString().startsWith("+") == international) {
                        content.getAnnotations().create()
                            .withBounds(new SpanBounds(match.start(), match.end()))
                            .withType(AnnotationTypes.ANNOTATION_TYPE_PHONENUMBER)
                            .save();
                    }
                }
            }
        };
    }
}
