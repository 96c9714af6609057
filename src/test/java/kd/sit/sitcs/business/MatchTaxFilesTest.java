/*
 * Runs the match scenario once and checks the rows that the first call returns for each source
 * key. Good keys get the properties of their tax file, the candidate chosen when several match is
 * checked, and bad keys fail one by one. The second call checks that data in the wrong form fails
 * the whole request.
 */
package kd.sit.sitcs.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

class MatchTaxFilesTest {

    private static List<JsonNode> printed;

    @BeforeAll
    static void run() throws Exception {
        printed = ScenarioRunner.run("match.json");
    }

    /**
     * Scans the first call's data array for the row with the given srcDataKey. path gives a
     * missing node for a row without that field, so such a row is skipped instead of throwing. An
     * absent key fails with the key as the message.
     */
    private static JsonNode key(String srcDataKey) {
        for (JsonNode row : printed.get(0).at("/result/data")) {
            if (srcDataKey.equals(row.path("srcDataKey").asText())) {
                return row;
            }
        }
        throw new AssertionError(srcDataKey);
    }

    @Test
    void eachKeyGetsThePropsOfItsTaxFile() {
        JsonNode one = key("salary-2026-12-001");
        assertEquals("TF-A", one.get("number").asText());
        assertEquals(301, one.get("taxunit.id").asLong());
        // Names such as taxunit.id and itc_employment$taxpayertype.id are plain field names of the
        // returned row, not paths.
        assertEquals(1, one.get("itc_employment$taxpayertype.id").asLong());
        // Two matching files: the one whose version starts latest wins.
        JsonNode two = key("salary-2026-12-002");
        assertEquals("TF-B", two.get("number").asText());
        assertEquals(2, two.get("itc_employment$taxpayertype.id").asLong());
        // A confirmed file version comes before the file service's current one.
        JsonNode three = key("salary-2026-12-003");
        assertEquals("TF-C-confirmed", three.get("number").asText());
        assertEquals(2, three.get("itc_employment$taxpayertype.id").asLong());
        // Key 003 also carries status 200 in its row.
        assertEquals(200, three.get("status").asInt());
    }

    @Test
    void badKeysFailAloneAndBadDataFailsTheRequest() {
        // Keys 004 and 005 fail alone, each with its own message, while the other keys of the same
        // call succeed.
        assertEquals("没有有效的个税档案映射关系", key("salary-2026-12-004").get("message").asText());
        assertFalse(key("salary-2026-12-004").get("success").asBoolean());
        assertEquals("参数taxFiles格式不正确", key("salary-2026-12-005").get("message").asText());
        JsonNode noList = printed.get(1).get("result");
        assertFalse(noList.get("success").asBoolean());
        assertEquals("参数data格式不正确。", noList.get("message").asText());
    }
}
