/*
 * Runs the data value scenario and checks the currency and the returned item values for each
 * source key. Keys without returned data come back with dataStatus "4" and no items node.
 */
package kd.sit.sitcs.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

class DataValueTest {

    @Test
    void currencyAndReturnedItemsOfStoredKeysAndBackForOthers() throws Exception {
        List<JsonNode> printed = ScenarioRunner.run("get-data-value.json");
        Map<String, JsonNode> byKey = new HashMap<>();
        // Indexes the rows by srcDataKey, so the checks do not depend on the order rows are
        // returned in. A repeated key would keep only its last row.
        printed.get(0).at("/result/data").forEach(row -> byKey.put(row.get("srcDataKey").asText(), row));

        JsonNode one = byKey.get("salary-2026-12-001");
        assertEquals("1", one.get("currency").asText());
        // findValuesAsText collects every itemValue under items in document order, so the expected
        // list also checks the item order.
        List<String> items = one.get("items").findValuesAsText("itemValue");
        // Only the RETURN items of both categories, not the submitted income.
        assertEquals(List.of("345.60", "11654.40", "900.00"), items);
        assertEquals("12", one.at("/items/2/taxCategoryId").asText());
        assertEquals("2", byKey.get("salary-2026-12-002").get("currency").asText());

        // Both keys must carry status "4". path gives a missing node rather than null when items
        // is absent, so the second check cannot throw.
        for (String back : List.of("salary-2026-12-003", "salary-2026-12-999")) {
            assertEquals("4", byKey.get(back).get("dataStatus").asText());
            assertTrue(byKey.get(back).path("items").isMissingNode());
        }
    }
}
