package uk.gov.midaza.elasticsearch.extract;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.elasticsearch.common.Strings;
import org.elasticsearch.common.xcontent.XContentHelper;
import org.elasticsearch.index.VersionType;
import org.elasticsearch.ingest.IngestDocument;
import org.elasticsearch.ingest.Processor;
import org.elasticsearch.xcontent.XContentFactory;
import org.elasticsearch.xcontent.XContentType;

/**
 * Plays Elasticsearch's part, no more: loads the plugin as the node does, creates a siren-nlp
 * processor from the options in a JSON file, runs it on the document in another JSON file and
 * prints the resulting document.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Processor.Factory factory = new ExtractPlugin().getProcessors(null).get(ExtractProcessor.TYPE);
        Processor processor = factory.create(Map.of(), "example", null, readJson(args[0]));
        IngestDocument document = new IngestDocument("example", "1", 1, null, VersionType.INTERNAL, readJson(args[1]));
        processor.execute(document);
        System.out.println(Strings.toString(XContentFactory.jsonBuilder().prettyPrint().map(document.getSource())));
    }

    private static Map<String, Object> readJson(String file) throws Exception {
        try (InputStream in = Files.newInputStream(Path.of(file))) {
            return XContentHelper.convertToMap(XContentType.JSON.xContent(), in, false);
        }
    }
}
