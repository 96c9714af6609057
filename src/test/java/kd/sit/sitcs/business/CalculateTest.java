/*
 * Runs the tax calculation scenario once and checks its numbered call results and the rows it
 * printed. Helpers look up a call's result, a row by srcDataKey, a file's stored row by taxfile
 * and a report by operation key and task. values() renders item entries as sorted item=value
 * strings with two decimals. The tests cover local calculation and recalculation, validation
 * without storing, the import task, conversion from another raw currency, categories added during
 * an operation and a country without an app.
 */
package kd.sit.sitcs.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** Tax calculation: local calculation by JEXL formulas, recalculation, validate, import task, other currency. */
class CalculateTest {

    private static List<JsonNode> printed;

    @BeforeAll
    static void run() throws Exception {
        printed = ScenarioRunner.run("calculate.json");
    }

    /**
     * Calls are numbered from 1 as in the scenario, so call(1) reads the first printed element.
     */
    private static JsonNode call(int index) {
        return printed.get(index - 1).get("result");
    }

    /** The result row of the key in a call's data. */
    private static JsonNode row(int call, String key) {
        for (JsonNode row : call(call).get("data")) {
            if (key.equals(row.get("srcDataKey").asText())) {
                return row;
            }
        }
        throw new AssertionError(key + " not in call " + call);
    }

    /** "item=value" of the item entries (or returned items) holding a value, sorted by item. */
    private static String values(JsonNode items, String itemField, String valueField) {
        Map<Long, String> out = new TreeMap<>();
        items.forEach(i -> {
            if (i.hasNonNull(valueField)) {
                out.put(i.get(itemField).asLong(), i.get(valueField).decimalValue().setScale(2).toPlainString());
            }
        });
        return out.toString();
    }

    /** The stored category row of the file in the entity (taxdata or taxrawdata). */
    private static JsonNode stored(String entity, long taxFile) {
        for (JsonNode r : ScenarioRunner.rows(printed, entity)) {
            if (r.get("taxfile").asLong() == taxFile) {
                return r;
            }
        }
        throw new AssertionError(entity + " of file " + taxFile + " not printed");
    }

    private static JsonNode report(String operateKey) {
        return report(operateKey, 0);
    }

    /** The report of the operation for the task (0: the first one). */
    private static JsonNode report(String operateKey, long taxTask) {
        for (JsonNode r : ScenarioRunner.rows(printed, "itc_taxcalreport")) {
            if (operateKey.equals(r.get("operatekey").asText()) && (taxTask == 0 || taxTask == r.get("taxtask").asLong())) {
                return r;
            }
        }
        throw new AssertionError("no report of " + operateKey);
    }

    @Test
    void localCalculationComputesEachRowAndRecalculatesWithNewValues() {
        assertTrue(call(1).get("success").asBoolean());
        assertEquals("{103=5000.00, 104=500.00, 105=25000.00}",
                values(row(1, "payroll-2026-12-001").get("itemsRes"), "taxItem", "itemValue"));
        assertEquals("{103=3000.00, 104=300.00, 105=3000.00}",
                values(row(1, "payroll-2026-12-002").get("itemsRes"), "taxItem", "itemValue"));
        // the bonus item sent under the salary category fails alone and stores no data
        JsonNode bad = row(1, "payroll-2026-12-003");
        assertFalse(bad.get("success").asBoolean());
        assertEquals("个税种类51下不存在个税项目106。", bad.get("message").asText());
        assertEquals(bad.get("message").asText(), stored("itc_taxcalrecord", 73).get("resultmsg").asText());
        ScenarioRunner.rows(printed, "itc_taxdata").forEach(r -> assertNotEquals(73, r.get("taxfile").asLong()));
        // a row without its key comes back once
        assertEquals(4, call(1).get("data").size());
        assertEquals("参数srcDataKey不能为空。", row(1, "").get("message").asText());

        // the second call recalculates the same rows; the accumulator takes this month's earlier value off
        assertEquals("{103=7000.00, 104=700.00, 105=27000.00}",
                values(row(2, "payroll-2026-12-001").get("itemsRes"), "taxItem", "itemValue"));
        assertEquals("{101=12000.00, 102=5000.00, 103=7000.00, 104=700.00, 105=27000.00}",
                values(stored("itc_taxdata", 71).get("entryentity"), "taxitem", "calvalue"));
        assertEquals("{101=12000.00, 102=5000.00, 103=7000.00, 104=700.00, 105=27000.00}",
                values(stored("itc_taxrawdata", 71).get("entryentity"), "taxitem", "calvalue"));
        // The accumulator went from 25000 to 25000 - 5000 + 7000 = 27000, and the detail's current
        // value is the new 7000.
        assertEquals(27000, stored("itc_accresult", 71).get("resultvalue").intValue());
        assertEquals(7000, stored("itc_accdetail", 71).get("currentvalue").intValue());
        // report(key) takes the first report of this operation key, so these are its total,
        // success and fail counts.
        assertEquals("4/2/2", report("cal-2026-12-1").get("totalcount").asInt() + "/"
                + report("cal-2026-12-1").get("successcount").asInt() + "/" + report("cal-2026-12-1").get("failcount").asInt());
        // No mutex row is left once the calls are done.
        assertEquals(0, ScenarioRunner.rows(printed, "sitbs_taxcalmutex").size());

        // the validate run (income 99999.00) answers without storing: values above and caltimes stay
        assertTrue(row(3, "payroll-2026-12-001").get("success").asBoolean());
        // caltimes stays 2, counting the two storing calls and not the validate call.
        assertEquals(2, stored("itc_taxrawdatabasic", 71).get("caltimes").asInt());

        // the import task keeps the given values and computes nothing
        assertEquals("{101=8000.00, 102=1000.00}", values(stored("itc_taxdata", 75).get("entryentity"), "taxitem", "calvalue"));
        assertEquals(0, row(5, "payroll-2026-12-005").get("itemsRes").size());
        // The raw data row of file 75 points to its tax data row by id.
        assertEquals(stored("itc_taxdata", 75).get("id").asLong(), stored("itc_taxrawdata", 75).get("taxdata").asLong());
    }

    @Test
    void otherRawCurrencyIsConvertedAtTheStoredRate() {
        // 1000.00 / 0.14 = 7142.857.. and 250.00 / 0.14 = 1785.714.., both to the item's two decimals
        assertEquals("{101=7142.86, 102=1785.71, 103=5357.15, 104=535.72, 105=5357.15}",
                values(stored("itc_taxrawdata", 74).get("entryentity"), "taxitem", "calvalue"));
        // originalvalue keeps the amounts as sent in the raw currency, while calvalue holds the
        // converted ones.
        assertEquals("{101=1000.00, 102=250.00}", values(stored("itc_taxrawdata", 74).get("entryentity"), "taxitem", "originalvalue"));
        JsonNode report = report("cal-2026-12-usd");
        // Report currency 1, raw currency 2, rate 0.14 and quote type 1, joined with slashes.
        assertEquals("1/2/0.14/1", report.get("currency").asLong() + "/" + report.get("rawcurrency").asLong() + "/"
                + report.get("exchangerate").asText() + "/" + report.get("quotetype").asText());
    }

    @Test
    void categoriesAddedDuringAnOperationReachTasksSnapshotsAndReports() {
        // task A gains the bonus category: its report lists each rule with its own category's formulas
        assertEquals("{107=400.00}", values(row(7, "bonus-2026-12-077").get("itemsRes"), "taxItem", "itemValue"));
        // Each rule's id is appended with the list of its calformula values, e.g. 302[211, 212,
        // 213].
        StringBuilder rules = new StringBuilder();
        report("cal-2026-12-bonus", 401).get("calrptruleent").forEach(rule -> rules.append(rule.get("calrule").asLong())
                .append(rule.get("calrptformuladet").findValuesAsText("calformula")));
        assertEquals("302[211, 212, 213]304[214]302[211, 212, 213]304[214]", rules.toString());
        // the import task without a snapshot gains a category and gets a snapshot
        assertTrue(row(8, "other-2026-12-075").get("success").asBoolean());
        // Two snapshots are printed in all once the import task gains its own.
        assertEquals(2, ScenarioRunner.rows(printed, "itc_taxtasksnapshot").size());
        // task B's report lists this call's new category, not those task A's report held already
        assertEquals("[53]", report("cal-2026-12-bonus", 402).get("newtaxcategory").findValuesAsText("fbasedataid").toString());
        // Task A's report lists both categories, 52 and 53, while task B's lists only 53.
        assertEquals("[52, 53]", report("cal-2026-12-bonus", 401).get("newtaxcategory").findValuesAsText("fbasedataid").toString());
    }

    @Test
    void countryWithoutAppFailsTheRequestWithItsMessage() {
        // The whole request fails with the country's message instead of returning per-row results.
        assertFalse(call(6).get("success").asBoolean());
        assertEquals("国家1000002没有匹配的个税应用", call(6).get("message").asText());
    }
}
