/*
 * Feeds a JSON scenario file under examples/ to Host.run and parses everything printed back into a
 * list of JSON documents. The tests index that list by call position or search it by entity name
 * through rows. Each run call is a separate Host run with its own output buffer.
 */
package kd.sit.sitcs.business;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.host.Host;

/**
 * Runs a scenario of examples/ through the start, as the README does, and hands back what it printed.
 */
final class ScenarioRunner {

    /**
     * Whole numbers parse as Long and decimals as BigDecimal, both in the scenario Map and in the
     * printed output. Ids keep their width, and amounts keep their scale, so 6000.00 stays
     * distinct from 6000.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.USE_LONG_FOR_INTS)
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);

    private ScenarioRunner() {
    }

    /** The printed documents: one per call ("result"), then one per printed entity ("rows"). */
    @SuppressWarnings("unchecked")
    static List<JsonNode> run(String example) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The printed text goes through an autoflushing UTF-8 PrintStream into memory, so the
        // Chinese messages survive the round trip.
        Host.run(MAPPER.readValue(new File("examples/" + example), Map.class), new PrintStream(out, true, StandardCharsets.UTF_8));
        // readValues reads the concatenated top-level JSON documents one after another, and
        // readAll keeps them in print order.
        return MAPPER.readerFor(JsonNode.class).<JsonNode>readValues(out.toString(StandardCharsets.UTF_8)).readAll();
    }

    /** The rows printed for the entity. */
    static JsonNode rows(List<JsonNode> printed, String entity) {
        // The first document whose entity field equals the name wins. An entity that was not
        // printed makes orElseThrow throw NoSuchElementException.
        return printed.stream().filter(node -> entity.equals(node.path("entity").asText())).findFirst()
                .orElseThrow().get("rows");
    }
}
