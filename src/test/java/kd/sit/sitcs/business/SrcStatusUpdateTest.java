/*
 * Runs the update-src-status scenario and checks srcstatus and caltaskgetdate of the printed
 * itc_taxrawdatabasic rows for each raw data key. It then checks the status call for the unknown
 * key 999 and a call without status, which is refused.
 */
package kd.sit.sitcs.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

class SrcStatusUpdateTest {

    @Test
    void storedRawDataTakesTheSourceStatus() throws Exception {
        List<JsonNode> printed = ScenarioRunner.run("update-src-status.json");
        Map<String, JsonNode> rows = new HashMap<>();
        // Rows are indexed by rawdatakey, so a key printed twice keeps only its last row.
        ScenarioRunner.rows(printed, "itc_taxrawdatabasic").forEach(row -> rows.put(row.get("rawdatakey").asText(), row));

        // Status "0" leaves the raw data of a local calculation task as it is, and stamps no fetch time.
        assertEquals("1", rows.get("salary-2026-12-001").get("srcstatus").asText());
        assertEquals("0", rows.get("salary-2026-12-002").get("srcstatus").asText());
        // path gives a missing node when the row has no caltaskgetdate field, which is how an
        // unstamped fetch time shows in the print.
        assertTrue(rows.get("salary-2026-12-002").path("caltaskgetdate").isMissingNode());
        // Any other status is taken with the fetch time; deleted raw data (E) is left alone.
        assertEquals("2", rows.get("salary-2026-12-003").get("srcstatus").asText());
        assertFalse(rows.get("salary-2026-12-003").path("caltaskgetdate").isMissingNode());
        assertEquals("1", rows.get("salary-2026-12-004").get("srcstatus").asText());
        // The second call reports status "4" for the unknown key 999.
        assertEquals("4", printed.get(1).at("/result/data/salary-2026-12-999/dataStatus").asText());

        // The third call has no status and fails as a whole with the required-parameter message.
        JsonNode noStatus = printed.get(2).get("result");
        assertFalse(noStatus.get("success").asBoolean());
        assertEquals("参数status不能为空。", noStatus.get("message").asText());
    }
}
