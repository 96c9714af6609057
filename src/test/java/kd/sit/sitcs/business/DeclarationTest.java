/*
 * Runs the declaration scenario once before all tests and checks records 801 to 804, one test
 * each. A test takes the hcsi_dclperson rows that point at its record, sorted by billno, and
 * renders their type and item entries as sorted strings. It then compares dclstatus, personcount
 * and fileexp of the hcsi_dclrecord row in one string. Tests only read the shared printed list, so
 * their order does not matter.
 */
package kd.sit.sitcs.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** Declaration generation: one record per modify type, run once through the start. */
class DeclarationTest {

    private static List<JsonNode> printed;

    /**
     * printed is static and filled once, so every test reads the same single run of the scenario.
     */
    @BeforeAll
    static void run() throws Exception {
        printed = ScenarioRunner.run("declaration.json");
    }

    /** The record's declaration rows by file number. */
    private static List<JsonNode> persons(long record) {
        // Filters the person rows by dclrecord id. Sorting by billno makes index 0 stable whatever
        // order the rows were printed in. An unknown record gives an empty list.
        List<JsonNode> out = new ArrayList<>();
        ScenarioRunner.rows(printed, "hcsi_dclperson").forEach(r -> {
            if (r.get("dclrecord").asLong() == record) {
                out.add(r);
            }
        });
        out.sort(java.util.Comparator.comparing(r -> r.get("billno").asText()));
        return out;
    }

    /** Type entries as "type:prop", item entries as "item=value", sorted. */
    private static String entries(JsonNode person) {
        // TreeMaps sort both entry sets by id, giving text like {11=A, 12=A} {101=6000.00,
        // 102=6000.00}. numvalue keeps its printed text, so the scale is checked too. A type or
        // item id that appears twice keeps only its last entry.
        Map<Long, String> types = new TreeMap<>();
        person.get("entryentitytype").forEach(e -> types.put(e.get("insurtype").asLong(), e.get("insurtypeprop").asText()));
        Map<Long, String> items = new TreeMap<>();
        person.get("entryentityitem").forEach(e -> items.put(e.get("insuranceitem").asLong(), e.get("numvalue").asText()));
        return types + " " + items;
    }

    /**
     * Joins status, count and fileexp with slashes so one assertion shows all three, e.g. "C/2/1"
     * for record 801. A record that was not printed ends the loop and fails with an
     * AssertionError.
     */
    private static void assertRecord(long record, String status, int persons, String fileExp) {
        for (JsonNode r : ScenarioRunner.rows(printed, "hcsi_dclrecord")) {
            if (r.get("id").asLong() == record) {
                assertEquals(status + "/" + persons + "/" + fileExp,
                        r.get("dclstatus").asText() + "/" + r.get("personcount").asInt() + "/" + r.get("fileexp").asText());
                return;
            }
        }
        throw new AssertionError("record " + record + " not printed");
    }

    @Test
    void increaseDeclaresNewFilesAndFlagsTheOneOutsideTheStandards() {
        // Record 801 has two rows. After sorting, F1 carries groups 11 and 12 and F5 only group
        // 11.
        List<JsonNode> rows = persons(801);
        assertEquals(2, rows.size());
        assertEquals("F1 Ann {11=A, 12=A} {101=6000.00, 102=6000.00}",
                rows.get(0).get("billno").asText() + " " + rows.get(0).get("namedb").asText() + " " + entries(rows.get(0)));
        assertEquals("F5 {11=A} {101=3000.00}", rows.get(1).get("billno").asText() + " " + entries(rows.get(1)));
        // Only one file exception row is printed in the whole scenario. It belongs to record 801,
        // file version 1501 and company 301, which matches the fileexp "1" on that record while
        // the others show "0".
        JsonNode exps = ScenarioRunner.rows(printed, "hcsi_dclfileexp");
        assertEquals(1, exps.size());
        assertEquals("801/1501/301", exps.get(0).get("dclrecord").asText() + "/" + exps.get(0).get("sinsurfilev").asText()
                + "/" + exps.get(0).get("insuredcompany").asText());
        assertRecord(801, "C", 2, "1");
    }

    @Test
    void decreaseDeclaresTheFileSealedThisPeriodWithTheGroupsItHadLastPeriod() {
        List<JsonNode> rows = persons(802);
        assertEquals(1, rows.size());
        // The decrease row is identified by its file version 1202 rather than by a billno.
        assertEquals("1202 {11=D, 12=D} {101=4000.00}", rows.get(0).get("sinsurfilev").asText() + " " + entries(rows.get(0)));
        assertRecord(802, "C", 1, "0");
    }

    @Test
    void baseAdjustmentDeclaresOnlyTheGroupWhoseBaseChanged() {
        List<JsonNode> rows = persons(803);
        assertEquals(1, rows.size());
        assertEquals("F3 {11=B} {101=5500.00, 102=5000.00}", rows.get(0).get("billno").asText() + " " + entries(rows.get(0)));
        assertRecord(803, "C", 1, "0");
    }

    @Test
    void informationChangeDeclaresTheAddedGroup() {
        List<JsonNode> rows = persons(804);
        assertEquals(1, rows.size());
        assertEquals("F4 {12=C} {101=7000.00, 102=7000.00}", rows.get(0).get("billno").asText() + " " + entries(rows.get(0)));
        assertRecord(804, "C", 1, "0");
    }
}
