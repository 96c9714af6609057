/*
 * Runs the data status scenario and checks the dataStatus returned for each source key. An unknown
 * key gets "4", and a second call without data is refused with a message rather than a result per
 * key.
 */
package kd.sit.sitcs.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

class DataStatusTest {

    @Test
    void statusOfStoredKeysAndBackForUnknownOne() throws Exception {
        List<JsonNode> printed = ScenarioRunner.run("get-data-status.json");
        // The data node is an object keyed by source key, so each status is read by JSON pointer.
        JsonNode data = printed.get(0).at("/result/data");
        assertEquals("0", data.at("/salary-2026-12-001/dataStatus").asText());
        assertEquals("1", data.at("/salary-2026-12-002/dataStatus").asText());
        assertEquals("4", data.at("/salary-2026-12-999/dataStatus").asText());

        JsonNode noData = printed.get(1).get("result");
        assertFalse(noData.get("success").asBoolean());
        assertEquals("参数data不能为空。", noData.get("message").asText());
    }
}
