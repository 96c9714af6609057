/*
 * Runs the social-cal scenario once and checks its output from two sides. It reads the saved
 * hcsi_calperson rows by file number, with their calstatus and item values. It also reads the
 * generation records 601 and 602, with their failure details and counts. Finally it checks that no
 * hcsi_calpersonlock or bos_datamutex rows remain in the print.
 */
package kd.sit.sitcs.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** Contribution calculation of a task batch and the saving of its results, run once through the start. */
class SocialCalTest {

    private static List<JsonNode> printed;

    @BeforeAll
    static void run() throws Exception {
        printed = ScenarioRunner.run("social-cal.json");
    }

    /** The saved calperson rows as "file status {item=value}". */
    private static Map<String, String> calPersons() {
        Map<String, String> out = new TreeMap<>();
        ScenarioRunner.rows(printed, "hcsi_calperson").forEach(r -> {
            Map<Long, String> items = new TreeMap<>();
            // Reads numvalue for items stored as "number" and amountvalue otherwise. Stripping
            // trailing zeros turns 25000.00 into 25000 and 0.080 into 0.08. A row without
            // entryentity gives {}, because path yields a missing node.
            r.path("entryentity").forEach(e -> items.put(e.get("insuranceitem").asLong(),
                    e.get("number".equals(e.get("storagetype").asText()) ? "numvalue" : "amountvalue").decimalValue().stripTrailingZeros().toPlainString()));
            // Rows are keyed by filenumberdb, so a file number printed twice keeps only its last
            // row.
            out.put(r.get("filenumberdb").asText(), r.get("calstatus").asText() + " " + items);
        });
        return out;
    }

    @Test
    void calculationFetchesClampsAndAppliesRulesPerFileAndFailsThePayerWithoutConfig() {
        Map<String, String> rows = calPersons();
        // The expected numbers agree with 115 = 113 × 114 (25000 × 0.08 = 2000, and for F2 5000 ×
        // 0.08 = 400). They also agree with 124 = 121 × 122 + 123 (8000 × 0.02 + 3 = 163, and
        // 3333.33 × 0.02 + 3 ≈ 69.67).
        assertEquals("0 {111=25000, 112=5000, 113=25000, 114=0.08, 115=2000, 121=8000, 122=0.02, 123=3, 124=163}",
                rows.get("F1"));
        assertEquals("0 {111=25000, 112=5000, 113=5000, 114=0.08, 115=400, 121=3333.33, 122=0.02, 123=3, 124=69.67}",
                rows.get("F2"));
        // F3 is saved with calstatus "1" and no item entries.
        assertEquals("1 {}", rows.get("F3"));
    }

    /** The record's failures as "file version/reason", and its status and counts as "genstatus/success/fail". */
    private static String record(long id) {
        // Appends every detail row of the record as "version/reason " in print order, then
        // genstatus/successcount/failcount of the record itself. An unknown id gives an empty
        // string.
        StringBuilder out = new StringBuilder();
        ScenarioRunner.rows(printed, "hcsi_sinsurgendetail").forEach(r -> {
            if (r.get("sinsurgenrecord").asLong() == id) {
                out.append(r.get("sinsurfilev").asText()).append("/").append(r.get("failreason").asText()).append(" ");
            }
        });
        ScenarioRunner.rows(printed, "hcsi_sinsurgenrecord").forEach(r -> {
            if (r.get("id").asLong() == id) {
                out.append(r.get("genstatus").asText()).append("/").append(r.get("successcount").asInt()).append("/")
                        .append(r.get("failcount").asInt());
            }
        });
        return out.toString();
    }

    @Test
    void savingWritesTheFailureCountsAndFinishesTheRecordReleasingTheTaskLocks() {
        // Record 601 has one failure, for version 1301 with the missing-standard message for payer
        // B, and counts 2 successes and 1 failure.
        assertEquals("1301/参保单位“Payer B”在社保期间“2026-11”没有可用的参保标准。 1/2/1", record(601));
        assertEquals(0, ScenarioRunner.rows(printed, "hcsi_calpersonlock").size());
        assertEquals(0, ScenarioRunner.rows(printed, "bos_datamutex").size());
    }

    @Test
    void aBatchWhoseConfigIsNotCachedFailsItsFilesAndStillFinishesItsRecord() {
        // In the batch without cached config, F4 is saved with status "1" and no items. Record 602
        // still gets genstatus "1" with 0 successes and 1 failure, and the failure carries the
        // generic system-error message.
        assertEquals("1 {}", calPersons().get("F4"));
        assertEquals("1401/计算时发生系统异常，请联系管理员查看日志。 1/0/1", record(602));
    }
}
