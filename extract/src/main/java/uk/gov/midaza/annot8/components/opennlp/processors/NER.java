/*
 * Finds the names of one entity type in each Text content. The descriptor takes the shared
 * OpenNlpService from the annot8 context and builds a Processor from the chosen Settings. The
 * Processor splits the text into sentences, tokenizes each sentence and runs the name finder over
 * the tokens. It then maps each name's token span back to character offsets in the whole text.
 * Settings come only as three shared instances (person, organization, location): nerType picks the
 * model from the service, and annotationType labels the annotations.
 */
package uk.gov.midaza.annot8.components.opennlp.processors;

import io.annot8.api.capabilities.Capabilities;
import io.annot8.api.context.Context;
import io.annot8.common.components.AbstractProcessorDescriptor;
import io.annot8.common.components.capabilities.SimpleCapabilities;
import io.annot8.common.data.bounds.SpanBounds;
import io.annot8.common.data.content.Text;
import io.annot8.components.base.text.processors.AbstractTextProcessor;
import io.annot8.conventions.AnnotationTypes;
import io.annot8.conventions.PropertyKeys;
import opennlp.tools.namefind.NameFinderME;
import opennlp.tools.sentdetect.SentenceDetectorME;
import opennlp.tools.tokenize.TokenizerME;
import opennlp.tools.util.Span;
import uk.gov.midaza.annot8.components.opennlp.service.OpenNlpService;

/**
 * Finds the names of one entity type in Text content with OpenNLP: sentences, then tokens, then the
 * name finder of that type. Each name is annotated with its character span, probability and nerType.
 */
public class NER extends AbstractProcessorDescriptor<NER.Processor, NER.Settings> {

    @Override
    protected Processor createComponent(Context context, Settings settings) {
        // orElseThrow makes creation fail when the context holds no OpenNlpService; one service
        // instance supplies the models for every entity type.
        return new Processor(context.getResource(OpenNlpService.class).orElseThrow(), settings);
    }

    @Override
    public Capabilities capabilities() {
        // The created annotation type is read from the current settings, so settings must be set
        // before capabilities are asked for.
        return new SimpleCapabilities.Builder().withProcessesContent(Text.class).withCreatesAnnotations(getSettings().annotationType, SpanBounds.class).build();
    }

    /** The entity type to find: the name of its OpenNLP model and the annot8 type of its annotations. */
    public static class Settings implements io.annot8.api.settings.Settings {

        /**
         * With a private constructor these three are the only Settings there can be; their nerType
         * strings must match the keys OpenNlpService loads its name finder models under.
         */
        private static final Settings PERSON = new Settings("person", AnnotationTypes.ANNOTATION_TYPE_PERSON);
        private static final Settings ORGANIZATION = new Settings("organization", AnnotationTypes.ANNOTATION_TYPE_ORGANISATION);
        private static final Settings LOCATION = new Settings("location", AnnotationTypes.ANNOTATION_TYPE_LOCATION);

        private final String nerType;
        private final String annotationType;

        private Settings(String nerType, String annotationType) {
            this.nerType = nerType;
            this.annotationType = annotationType;
        }

        public static Settings getPersonInstance() {
            return PERSON;
        }

        public static Settings getOrganizationInstance() {
            return ORGANIZATION;
        }

        public static Settings getLocationInstance() {
            return LOCATION;
        }

        @Override
        public boolean validate() {
            // Nothing to check, since every instance is one of the fixed constants.
            return true;
        }
    }

    public static class Processor extends AbstractTextProcessor {

        /**
         * The ME tools keep working state between calls, so each Processor builds its own from the
         * shared models.
         */
        private final SentenceDetectorME sentenceDetector;
        private final TokenizerME tokenizer;
        private final NameFinderME nameFinder;
        private final String annotationType;

        public Processor(OpenNlpService service, Settings settings) {
            this.sentenceDetector = new SentenceDetectorME(service.getSentenceModel());
            this.tokenizer = new TokenizerME(service.getTokenizerModel());
            // The service returns null for a nerType it did not load; the three fixed Settings use
            // only keys that it loads.
            this.nameFinder = new NameFinderME(service.getNameFinderModel(settings.nerType));
            this.annotationType = settings.annotationType;
        }

        @Override
        protected void process(Text content) {
            String text = content.getData();
            // Sentence spans are character offsets into the whole text, and sentence.getStart() is
            // later added to turn sentence-relative offsets into text offsets.
            for (Span sentence : sentenceDetector.sentPosDetect(text)) {
                CharSequence sentenceText = sentence.getCoveredText(text);
                // Token spans are character offsets within the sentence text only.
                Span[] tokens = tokenizer.tokenizePos(sentenceText.toString());
                // find returns spans over token indices with an exclusive end; for example, a name
                // covering tokens 0 and 1 is Span(0,2).
                Span[] names = nameFinder.find(Span.spansToStrings(tokens, sentenceText));
                // probs gives one probability per name span, at the same index as in names.
                double[] probabilities = nameFinder.probs(names);
                for (int i = 0; i < names.length; i++) {
                    // Worked example: in "Alice Walker joined…" as one sentence starting at 0, the
                    // tokens are Alice(0,5) and Walker(6,12); name Span(0,2) gives bounds 0+0 to
                    // 0+tokens[1].getEnd(), which is 0 to 12. The nerType property is the type the
                    // model puts on the span, and the tests expect it to equal the Settings
                    // nerType.
                    content.getAnnotations().create()
                        .withBounds(new SpanBounds(sentence.getStart() + tokens[names[i].getStart()].getStart(),
                            sentence.getStart() + tokens[names[i].getEnd() - 1].getEnd()))
                        .withType(annotationType)
                        .withProperty(PropertyKeys.PROPERTY_KEY_PROBABILITY, probabilities[i])
                        .withProperty("nerType", names[i].getType())
                        .save();
                }
            }
            // Clearing once per content rather than per sentence lets earlier sentences of one
            // content inform later ones, while keeping separate contents independent.
            nameFinder.clearAdaptiveData();
        }
    }
}
