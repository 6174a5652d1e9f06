/*
 * Holds the OpenNLP models that the NER processors share. start loads the sentence model, the
 * tokenizer model and one name finder model for each of person, organization and location, all as
 * resources from the plugin's class loader, and the getters hand them out afterwards. start must
 * run before any getter, since until then the fields are null and the map is empty.
 */
package uk.gov.midaza.annot8.components.opennlp.service;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.plugins.Plugin;

import io.annot8.api.components.Resource;
import opennlp.tools.namefind.TokenNameFinderModel;
import opennlp.tools.sentdetect.SentenceModel;
import opennlp.tools.tokenize.TokenizerModel;

/**
 * The OpenNLP models that the NER processors share: sentences, tokens, and one name finder per
 * entity type, loaded once through the plugin's class loader.
 */
public class OpenNlpService implements Resource {

    private SentenceModel sentenceModel;
    private TokenizerModel tokenizerModel;
    private final Map<String, TokenNameFinderModel> nameFinderModels = new HashMap<String, TokenNameFinderModel>();

    public void start(Plugin plugin) {
        ClassLoader loader = plugin.getClass().getClassLoader();
        sentenceModel = load(loader, "en-sent.bin", SentenceModel.class);
        tokenizerModel = load(loader, "en-token.bin", TokenizerModel.class);
        for (String nerType : List.of("person", "organization", "location")) {
            nameFinderModels.put(nerType, load(loader, "en-ner-" + nerType + ".bin", TokenNameFinderModel.class));
        }
    }

    /**
     * Reflection calls the model class's InputStream constructor; an exception from the lookup or
     * from building the model becomes an IllegalStateException that names the resource.
     */
    private static <M> M load(ClassLoader loader, String name, Class<M> modelClass) {
        // The stream is closed as soon as the model has been built from it.
        try (InputStream in = loader.getResourceAsStream(name)) {
            return modelClass.getConstructor(InputStream.class).newInstance(in);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load the OpenNLP model " + name, e);
        }
    }

    public SentenceModel getSentenceModel() {
        return sentenceModel;
    }

    public TokenizerModel getTokenizerModel() {
        return tokenizerModel;
    }

    /**
     * Returns null for any type other than the three loaded in start.
     */
    public TokenNameFinderModel getNameFinderModel(String nerType) {
        return nameFinderModels.get(nerType);
    }
}
