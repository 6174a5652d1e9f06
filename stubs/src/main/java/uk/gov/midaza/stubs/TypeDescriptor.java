package uk.gov.midaza.stubs;

import java.util.regex.Pattern;

import io.annot8.api.capabilities.Capabilities;
import io.annot8.api.context.Context;
import io.annot8.api.settings.Settings;
import io.annot8.common.components.AbstractProcessorDescriptor;
import io.annot8.common.components.capabilities.SimpleCapabilities;
import io.annot8.common.data.bounds.SpanBounds;
import io.annot8.common.data.content.Text;
import io.annot8.components.base.text.processors.AbstractTextProcessor;
import io.annot8.components.base.text.processors.RegexProcessor;

/**
 * Stand-in helper, part of the stubs for annot8 component modules that can't be had here: a processor
 * descriptor whose processor annotates Text content with one annot8 type, by default at every match
 * of its pattern.
 */
public abstract class TypeDescriptor<S extends Settings> extends AbstractProcessorDescriptor<AbstractTextProcessor, S> {

    private final String type;
    private final String pattern;

    protected TypeDescriptor(String type, String pattern) {
        this.type = type;
        this.pattern = pattern;
    }

    protected String pattern(S settings) {
        return pattern;
    }

    @Override
    protected AbstractTextProcessor createComponent(Context context, S settings) {
        return new RegexProcessor(Pattern.compile(pattern(settings)), 0, type);
    }

    @Override
    public Capabilities capabilities() {
        return new SimpleCapabilities.Builder().withProcessesContent(Text.class).withCreatesAnnotations(type, SpanBounds.class).build();
    }
}
