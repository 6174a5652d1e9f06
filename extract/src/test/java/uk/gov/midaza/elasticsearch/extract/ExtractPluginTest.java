/*
 * Tests the siren-nlp processor end to end through the factory the plugin registers. Each test
 * builds an IngestDocument from a source map and runs a processor made from an options map.
 * Together they cover the default processors and output layout, renamed and dropped outputs,
 * grouping of instances, field selection, processor resolution, the NER properties and taxonomy
 * collapsing. Taxonomy collapsing uses a taxonomy tagger defined at the end of the class.
 */
package uk.gov.midaza.elasticsearch.extract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.index.VersionType;
import org.elasticsearch.ingest.IngestDocument;
import org.elasticsearch.plugins.IngestPlugin;
import org.elasticsearch.plugins.PluginDescriptor;
import org.junit.jupiter.api.Test;

import io.annot8.api.capabilities.Capabilities;
import io.annot8.api.context.Context;
import io.annot8.api.settings.NoSettings;
import io.annot8.common.components.AbstractProcessorDescriptor;
import io.annot8.common.components.capabilities.SimpleCapabilities;
import io.annot8.common.data.bounds.SpanBounds;
import io.annot8.common.data.content.Text;
import io.annot8.components.base.text.processors.AbstractTextProcessor;

@SuppressWarnings({ "rawtypes", "unchecked" })
class ExtractPluginTest {

    // One sentence with one person, one organisation and one location for the NER models to find.
    private static final String TITLE = "Alice Walker joined Acme Holdings in London last year.";
    private static final String EMAIL = "io.annot8.components.cyber.processors.Email";
    // The processors option takes fully qualified class names, since descriptorClass resolves them
    // with Class.forName.
    private static final String TAXONOMY = TaxonomyTerms.class.getName();

    // Shared by every test; each run creates a new ExtractProcessor from it.
    private static final ExtractProcessor.Factory FACTORY = (ExtractProcessor.Factory) new ExtractPlugin().getProcessors(null).get("siren-nlp");

    private static IngestDocument run(Map<String, Object> options, Map<String, Object> source) throws Exception {
        // The source is copied because the document writes the target field into it, which a
        // Map.of map would reject.
        IngestDocument document = new IngestDocument("index", "1", 1, null, VersionType.INTERNAL, new HashMap<>(source));
        // Options are copied because Elasticsearch's ConfigurationUtils readers remove each
        // property they read.
        return FACTORY.create(Map.of(), "tag", null, new HashMap<>(options)).execute(document);
    }

    private static Map nlp(IngestDocument document) {
        // The default target, read as a path into nested maps.
        return document.getFieldValue("siren.nlp", Map.class);
    }

    @Test
    void descriptorNamesThePluginThatRegistersSirenNlp() throws Exception {
        // The properties file is read from the source tree, so the test must run from the module
        // directory.
        PluginDescriptor descriptor = PluginDescriptor.readFromProperties(Path.of("src/main/plugin-metadata"));
        assertEquals("8.15.0", descriptor.getElasticsearchVersion());
        IngestPlugin plugin = (IngestPlugin) Class.forName(descriptor.getClassname()).getDeclaredConstructor().newInstance();
        assertInstanceOf(ExtractProcessor.Factory.class, plugin.getProcessors(null).get("siren-nlp"));
    }

    @Test
    void defaultProcessorsWriteInstancesByFieldThenTypeWithMatchesIdsAndAnnotatedText() throws Exception {
        // One string with an example of each kind the default processors find. The email starts at
        // offset 46: "Call " is 5 chars, the phone number 16 (to 21), " or " 4 (to 25), "(202)
        // 555-0143" 14 (to 39), ", " 2 and "mail " 5.
        String body = "Call +44 20 7946 0018 or (202) 555-0143, mail alice@example.org, see www.example.org or https://example.net/a. "
            + "From 192.168.1.20 and fe80::1 at 1700000000. Sort code 12-34-56. #acme";
        // With default flags, instances are grouped by field then type, and matches, ids and
        // taxonomy_annotated are all included; matches gather the distinct texts per type across
        // both fields.
        Map nlp = nlp(run(Map.of("fields", List.of("title", "body")), Map.of("title", TITLE, "body", body)));
        assertEquals(Map.of(
            "entity/phonenumber", Set.of("+44 20 7946 0018", "(202) 555-0143"),
            "entity/email", Set.of("alice@example.org"),
            "entity/url", Set.of("www.example.org", "https://example.net/a"),
            "entity/ipaddress", Set.of("192.168.1.20", "fe80::1"),
            "entity/temporal/instant", Set.of("1700000000"),
            "entity/financialAccount", Set.of("12-34-56"),
            "entity/hashtag", Set.of("#acme"),
            "entity/person", Set.of("Alice Walker"),
            "entity/organisation", Set.of("Acme Holdings"),
            "entity/location", Set.of("London")), nlp.get("matches"));
        // An id joins the type and the matched text with a colon.
        assertEquals(Set.of("entity/email:alice@example.org"), ((Map) nlp.get("ids")).get("entity/email"));
        Map email = (Map) ((List) ((Map) ((Map) nlp.get("instances")).get("body")).get("entity/email")).get(0);
        assertEquals(Map.of("start", 46, "end", 63, "type", "entity/email", "match", "alice@example.org", "fromfield", "body",
            "id", "entity/email:alice@example.org"), email);
        // With no taxonomy annotations, each field's text comes back unchanged.
        assertEquals(Map.of("title", TITLE, "body", body), nlp.get("taxonomy_annotated"));
    }

    @Test
    void optionsRenameKeysFlattenInstancesDropOutputsAndSkipMissingFields() throws Exception {
        IngestDocument document = run(Map.of("fields", List.of("title", "missing"), "processors", List.of(EMAIL), "target_field", "out",
            "start_offset_field", "from", "end_offset_field", "to", "categorize_instances", false, "categorize_by_field", false,
            "include_matches", false, "include_ids", false, "include_taxonomy_annotated", false), Map.of("title", "mail a@b.org"));
        assertEquals(Map.of("instances", List.of(Map.of("from", 5, "to", 12, "type", "entity/email", "match", "a@b.org",
            "fromfield", "title", "id", "entity/email:a@b.org"))), document.getFieldValue("out", Map.class));
        // Nothing is written under the default target once target_field is set.
        assertFalse(document.hasField("siren"));
    }

    @Test
    void categorizeFlagsGroupByTypeOrByField() throws Exception {
        Map<String, Object> source = Map.of("title", "a@b.org", "body", "c@d.org");
        // With categorize_by_field false, instances are grouped by type alone, so both fields'
        // emails share one list of two.
        Map byType = (Map) nlp(run(Map.of("fields", List.of("title", "body"), "processors", List.of(EMAIL), "categorize_by_field", false), source)).get("instances");
        assertEquals(Set.of("entity/email"), byType.keySet());
        assertEquals(2, ((List) byType.get("entity/email")).size());
        // With categorize_instances false, instances are grouped by field alone.
        Map byField = (Map) nlp(run(Map.of("fields", List.of("title", "body"), "processors", List.of(EMAIL), "categorize_instances", false), source)).get("instances");
        assertEquals(Set.of("title", "body"), byField.keySet());
    }

    @Test
    void allFieldsTakesTopLevelStringFieldsAndFieldsAreOtherwiseRequired() throws Exception {
        // count is a number and tags is a list, though it holds an address; neither is a top-level
        // string, so only title is processed.
        Map nlp = nlp(run(Map.of("all_fields", true, "processors", List.of(EMAIL)), Map.of("title", "a@b.org", "count", 3, "tags", List.of("c@d.org"))));
        assertEquals(Set.of("title"), ((Map) nlp.get("instances")).keySet());
        // With neither fields nor all_fields, creation fails.
        assertThrows(ElasticsearchParseException.class, () -> run(Map.of(), Map.of("title", "a@b.org")));
    }

    @Test
    void processorsReplaceTheDefaultListAndMustBeProcessorDescriptors() throws Exception {
        // Only Email runs, so the name and the phone number in the text go unmatched.
        Map nlp = nlp(run(Map.of("fields", List.of("title"), "processors", List.of(EMAIL)), Map.of("title", "Alice Walker: a@b.org, +44 20 7946 0018")));
        assertEquals(Set.of("entity/email"), ((Map) nlp.get("matches")).keySet());
        // An unknown class and a class that is not a processor descriptor both fail at creation.
        assertThrows(ElasticsearchParseException.class, () -> run(Map.of("fields", List.of("title"), "processors", List.of("no.such.Processor")), Map.of()));
        assertThrows(ElasticsearchParseException.class, () -> run(Map.of("fields", List.of("title"), "processors", List.of("java.lang.String")), Map.of()));
    }

    @Test
    void nerFindsPeopleOrganisationsAndLocationsWithProbabilityAndNerType() throws Exception {
        // The default processors include all three NER types; the first instance of each in title
        // is checked.
        Map byType = (Map) ((Map) nlp(run(Map.of("fields", List.of("title")), Map.of("title", TITLE))).get("instances")).get("title");
        Map.of("entity/person", "person", "entity/organisation", "organization", "entity/location", "location").forEach((type, nerType) -> {
            Map instance = (Map) ((List) byType.get(type)).get(0);
            assertEquals(nerType, instance.get("nerType"));
            double probability = (Double) instance.get("probability");
            // A probability lies in the range (0, 1].
            assertTrue(probability > 0 && probability <= 1);
        });
    }

    @Test
    void taxonomyInstancesCollapsePerIdAndSpanAndMarkTheTextWithoutOverlaps() throws Exception {
        // Each "big cat" is matched both as "big cat" (0 to 7) and as "cat" (4 to 7): two
        // annotations per field, four in all, as the uncollapsed count shows.
        Map<String, Object> source = Map.of("title", "big cat", "body", "big cat");
        Map<String, Object> options = Map.of("fields", List.of("title", "body"), "processors", List.of(TAXONOMY), "categorize_instances", false,
            "categorize_by_field", false, "include_taxonomy_annotated", false);
        assertEquals(4, ((List) nlp(run(options, source)).get("instances")).size());

        Map<String, Object> collapsing = new HashMap<>(options);
        // Collapsing merges each field's overlapping big cat and cat annotations into one instance
        // with no id that carries both nodes, giving one instance per field.
        collapsing.put("collapse_taxonomy", true);
        Map nlp = nlp(run(collapsing, source));
        List<Map> instances = (List<Map>) nlp.get("instances");
        assertEquals(2, instances.size());
        for (Map instance : instances) {
            assertFalse(instance.containsKey("id"));
            assertEquals(2, ((List) instance.get("nodes")).size());
        }
        // The marked text keeps only the outer span, written as [text](labels joined by &). Here
        // the labels are felid&animal, the first node's id followed by its ancestors.
        assertEquals(Map.of("title", "[big cat](felid&animal)", "body", "[big cat](felid&animal)"), nlp.get("taxonomy_annotated"));

        collapsing.put("fields", List.of("title"));
        // With two nodes on one span, the label is lion followed by its ancestor felid; panthera,
        // the second node, does not appear.
        assertEquals(Map.of("title", "a [lion](lion&felid)"), nlp(run(collapsing, Map.of("title", "a lion"))).get("taxonomy_annotated"));
    }

    /** A taxonomy tagger as a caller would hand one in: annotates "big cat", "cat" and "lion" with their taxonomy nodes. */
    public static class TaxonomyTerms extends AbstractProcessorDescriptor<TaxonomyTerms.Processor, NoSettings> {

        /**
         * Maps each term to the taxonomy nodes its annotations carry, each with an id, ancestors
         * and parents; "lion" has two nodes, which the last test relies on.
         */
        private static final Map<String, List<Map<String, Object>>> NODES = Map.of(
            "big cat", List.of(Map.of("id", "felid", "ancestors", List.of("animal"), "parents", Set.of("animal"))),
            "cat", List.of(Map.of("id", "cat", "ancestors", List.of("felid", "animal"), "parents", Set.of("felid"))),
            "lion", List.of(Map.of("id", "lion", "ancestors", List.of("felid"), "parents", Set.of("felid")),
                Map.of("id", "panthera", "ancestors", List.of(), "parents", Set.of())));

        @Override
        protected Processor createComponent(Context context, NoSettings settings) {
            return new Processor();
        }

        @Override
        public Capabilities capabilities() {
            // Declares no capabilities.
            return new SimpleCapabilities.Builder().build();
        }

        public static class Processor extends AbstractTextProcessor {
            @Override
            protected void process(Text content) {
                NODES.forEach((term, nodes) -> {
                    // Terms are used as regular expressions matched anywhere, so "cat" also
                    // matches inside "big cat" and annotations overlap. Map.of has no fixed
                    // iteration order, so annotations are not created in a set order.
                    Matcher matcher = Pattern.compile(term).matcher(content.getData());
                    while (matcher.find()) {
                        // ids lists each node's id in node order, while nodes carries the full
                        // node maps.
                        content.getAnnotations().create().withBounds(new SpanBounds(matcher.start(), matcher.end())).withType("taxonomy")
                            .withProperty("ids", nodes.stream().map(node -> node.get("id")).toList()).withProperty("nodes", nodes).save();
                    }
                });
            }
        }
    }
}
