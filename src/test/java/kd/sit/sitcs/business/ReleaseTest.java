/*
 * Runs the release scenario and checks that the call returns the tax files 71 and 72 whose locks
 * it released. The sitbs_taxcalmutex rows still printed afterwards must be those of files 75 and
 * 73, in print order.
 */
package kd.sit.sitcs.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

class ReleaseTest {

    @Test
    void releasesTheLocksOfTheKeysFilesWithinTheTasks() throws Exception {
        List<JsonNode> printed = ScenarioRunner.run("release.json");
        JsonNode result = printed.get(0).get("result");
        assertTrue(result.get("success").asBoolean());
        assertEquals("[71,72]", result.get("data").toString());
        // file 75 is under task 402, not named; file 73 belongs to no key of the call
        assertEquals("[75, 73]", ScenarioRunner.rows(printed, "sitbs_taxcalmutex").findValuesAsText("taxfile").toString());
    }
}
