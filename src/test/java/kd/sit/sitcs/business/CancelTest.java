/*
 * Runs the cancel scenario once and checks the stored rows left afterwards. Among the calls, the
 * validate run and two keys of the cancel call succeed, a key already deleted is refused, and a
 * later call finds the operation terminated. The printed list holds one result per call, in order,
 * and then the rows per entity. So printed.get(1) to get(3) are the second to fourth calls, and
 * first looks rows up by tax file or id.
 */
package kd.sit.sitcs.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** Rolling back a calculation: local raw data abandoned, import raw data deleted, tax data recalculated. */
class CancelTest {

    /**
     * Streams the entity's printed rows and returns the first one the predicate accepts. A missing
     * row fails with an AssertionError naming the entity instead of giving null. An entity that
     * was not printed at all already throws in ScenarioRunner.rows.
     */
    private static JsonNode first(List<JsonNode> printed, String entity, Predicate<JsonNode> match) {
        return StreamSupport.stream(ScenarioRunner.rows(printed, entity).spliterator(), false).filter(match)
                .findFirst().orElseThrow(() -> new AssertionError("no such row of " + entity));
    }

    @Test
    void cancelRollsBackStoredKeysAndTerminatesTheOperation() throws Exception {
        List<JsonNode> printed = ScenarioRunner.run("cancel.json");
        // The second call is the validate run, and only its first data entry is checked.
        JsonNode validate = printed.get(1).get("result");
        assertTrue(validate.at("/data/0/success").asBoolean());
        JsonNode cancel = printed.get(2).get("result");
        assertTrue(cancel.at("/data/0/success").asBoolean() && cancel.at("/data/1/success").asBoolean());
        // The cancel call reports per entry. The first two entries succeed, while the third
        // carries the message that the data is already deleted and cannot be deleted again, so the
        // call as a whole is not refused.
        assertFalse(cancel.at("/data/2/success").asBoolean());
        assertEquals("数据已删除，不可重复删除。", cancel.at("/data/2/message").asText());
        // The fourth call fails as a whole, with the terminated-calculation message at the top
        // level of its result rather than under data.
        JsonNode again = printed.get(3).get("result");
        assertFalse(again.get("success").asBoolean());
        assertEquals("计算已终止", again.get("message").asText());

        // local calculation: the raw data is abandoned, the tax data recalculated without it (the year keeps 20000)
        assertEquals("E", first(printed, "itc_taxrawdatabasic", r -> r.get("taxfile").asLong() == 71).get("status").asText());
        // A TreeMap keeps the items sorted by id, so the string form is stable. setScale(2)
        // without a rounding mode throws ArithmeticException for a value with more than two
        // decimals, so such a value fails the test.
        Map<Long, String> values = new TreeMap<>();
        first(printed, "itc_taxdata", r -> r.get("taxfile").asLong() == 71).get("entryentity")
                .forEach(i -> values.put(i.get("taxitem").asLong(), i.get("calvalue").decimalValue().setScale(2).toPlainString()));
        assertEquals("{103=0.00, 104=0.00, 105=20000.00}", values.toString());
        // The accumulated result of file 71 still holds the 20000 of item 105, so the abandoned
        // raw data added nothing to it.
        assertEquals(20000, first(printed, "itc_accresult", r -> r.get("taxfile").asLong() == 71).get("resultvalue").intValue());
        // the other key of the task stays
        assertEquals("C", first(printed, "itc_taxrawdatabasic", r -> r.get("taxfile").asLong() == 72).get("status").asText());
        // import: the raw data is marked deleted under the rollback's refer record; its tax data holds nothing now
        JsonNode imported = first(printed, "itc_taxrawdata", r -> r.get("taxfile").asLong() == 75);
        // Joining bizstatus and status into one string lets a single assertion report both on
        // failure.
        assertEquals("3/E", imported.get("bizstatus").asText() + "/" + imported.get("status").asText());
        // Follows the imported row's refoprecord id to the task record row it names.
        JsonNode refer = first(printed, "itc_taxtaskrecord", r -> r.get("id").asLong() == imported.get("refoprecord").asLong());
        assertEquals("2/0", refer.get("optype").asText() + "/" + refer.get("result").asText());
        // File 75 still has a printed tax data row, but its entry collection is empty.
        assertEquals(0, first(printed, "itc_taxdata", r -> r.get("taxfile").asLong() == 75).get("entryentity").size());
        // one rollback report per task; the validate run wrote none
        assertEquals("[cal-2026-12-1, cal-2026-12-1, cal-2026-12-1cancelcal, cal-2026-12-1cancelcal]",
                ScenarioRunner.rows(printed, "itc_taxcalreport").findValuesAsText("operatekey").toString());
    }
}
