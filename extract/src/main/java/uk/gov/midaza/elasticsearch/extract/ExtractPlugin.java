/*
 * Registers one ingest processor, named "siren-nlp", whose factory is built around an
 * OpenNlpService started with this plugin as its argument. It also keeps the node client it
 * receives in createComponents, which getClient then returns.
 */
package uk.gov.midaza.elasticsearch.extract;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.elasticsearch.client.internal.Client;
import org.elasticsearch.ingest.Processor;
import org.elasticsearch.plugins.IngestPlugin;
import org.elasticsearch.plugins.Plugin;

import uk.gov.midaza.annot8.components.opennlp.service.OpenNlpService;

/**
 * This Plugin creates the siren-nlp Extract processor using an OpenNlpService
 */
public class ExtractPlugin extends Plugin implements IngestPlugin {

    /**
     * Null until createComponents assigns it, so getClient returns null before then.
     */
    Client client;

    @Override
    public Map<String, Processor.Factory> getProcessors(final Processor.Parameters parameters) {

        OpenNlpService openNlpService = new OpenNlpService();
        // The service is started before the factory is built, so the factory is only ever handed
        // an already-started service.
        openNlpService.start(this);

        return Map.of("siren-nlp", new ExtractProcessor.Factory(openNlpService));
    }

    public Client getClient() {
        return client;
    }

    @Override
    public Collection<Object> createComponents(PluginServices services) {

        this.client = services.client();

        // return empty list, no components are registered with the node
        return Collections.emptyList();
    }

}
