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
            r.path("entryentity").forEach(e -> items.put(e.get("insuranceitem").asLong(),
                    e.get("number".equals(e.get("storagetype").asText()) ? "numvalue" : "amountvalue").decimalValue().stripTrailingZeros().toPlainString()));
            out.put(r.get("filenumberdb").asText(), r.get("calstatus").asText() + " " + items);
        });
        return out;
    }

    @Test
    void calculationFetchesClampsAndAppliesRulesPerFileAndFailsThePayerWithoutConfig() {
        Map<String, String> rows = calPersons();
        assertEquals("0 {111=25000, 112=5000, 113=25000, 114=0.08, 115=2000, 121=8000, 122=0.02, 123=3, 124=163}",
                rows.get("F1"));
        assertEquals("0 {111=25000, 112=5000, 113=5000, 114=0.08, 115=400, 121=3333.33, 122=0.02, 123=3, 124=69.67}",
                rows.get("F2"));
        assertEquals("1 {}", rows.get("F3"));
    }

    @Test
    void savingWritesTheFailureCountsAndFinishesTheRecordReleasingTheTaskLocks() {
        JsonNode fails = ScenarioRunner.rows(printed, "hcsi_sinsurgendetail");
        assertEquals(1, fails.size());
        assertEquals("1301/601/参保单位“Payer B”在社保期间“2026-11”没有可用的参保标准。", fails.get(0).get("sinsurfilev").asText()
                + "/" + fails.get(0).get("sinsurgenrecord").asText() + "/" + fails.get(0).get("failreason").asText());
        JsonNode record = ScenarioRunner.rows(printed, "hcsi_sinsurgenrecord").get(0);
        assertEquals("1/2/1", record.get("genstatus").asText() + "/" + record.get("successcount").asInt() + "/"
                + record.get("failcount").asInt());
        assertEquals(0, ScenarioRunner.rows(printed, "hcsi_calpersonlock").size());
        assertEquals(0, ScenarioRunner.rows(printed, "bos_datamutex").size());
    }
}
