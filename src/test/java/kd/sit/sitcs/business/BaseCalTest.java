/*
 * Runs the base-calculation scenario once and checks what it printed: the base versions of each
 * file and welfare type, the per-file details and counts of the two records, and that no lock rows
 * remain. Both tests read the same output, so they depend on that single run.
 */
package kd.sit.sitcs.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** Contribution-base calculation of three files through the queue, then a base change of one of them. */
class BaseCalTest {

    private static List<JsonNode> printed;

    @BeforeAll
    static void run() throws Exception {
        printed = ScenarioRunner.run("base-cal.json");
    }

    /** file#type from..to -> item=value of the base versions. */
    private static Map<String, String> bases() {
        // The key is "file#type start..end", built from the date part of bsed and bsled, and the
        // value lists item=value sorted by item. Trailing zeros are stripped, so a stored 3000.00
        // prints as 3000, and TreeMaps make the toString order fixed.
        Map<String, String> bases = new TreeMap<>();
        ScenarioRunner.rows(printed, "hcsi_sinsurbase").forEach(r -> {
            Map<Long, String> items = new TreeMap<>();
            r.get("entryentity").forEach(e -> items.put(e.get("insuranceitem").asLong(), e.get("numvalue").decimalValue().stripTrailingZeros().toPlainString()));
            bases.put(r.get("sinsurfile").asText() + "#" + r.get("welfaretype").asText() + " " + r.get("bsed").asText()
                    .substring(0, 10) + ".." + r.get("bsled").asText().substring(0, 10), items.toString());
        });
        return bases;
    }

    @Test
    void basesOfTheFilesWithWagesAndTheMissingWageFailsAlone() {
        Map<String, String> bases = bases();
        // Matching a space before the date removes only versions that start on it, those of record
        // 9002; an end date follows two dots and so stays.
        bases.keySet().removeIf(key -> key.contains(" 2026-06-01"));
        // Wage 2500 is raised to the 3000 floor; file 1002 takes the wage in effect at 2026-01-01 and its
        // confirmed base ends the day before (its 2026 bases end when the base change starts). File 1003 has
        // no wage: nothing is saved for it.
        assertEquals("{1001#11 2026-01-01..2999-12-31={101=3000, 102=3000}, "
                + "1001#12 2026-01-01..2999-12-31={201=4000}, "
                + "1002#11 2025-01-01..2025-12-31={101=8000, 102=8000}, "
                + "1002#11 2026-01-01..2026-05-31={101=12345.68, 102=12345.68}, "
                + "1002#12 2026-01-01..2026-05-31={201=12346}}", bases.toString());

        // The key is record/file and the value is "calstatus standard errmsg"; in these rows
        // status 1 comes with a null message and 0 with a failure text.
        Map<String, String> details = new TreeMap<>();
        ScenarioRunner.rows(printed, "hcsi_basecaldetail").forEach(r -> details.put(r.get("record").asText() + "/" + r.get("sinsurfile").asText(),
                r.get("calstatus").asText() + " " + r.get("sinsurstd").asText() + " " + r.get("errmsg").asText()));
        assertEquals("{9001/1001=1 701 null, 9001/1002=1 701 null, 9001/1003=0 701 计算时，基数取值项目“Average monthly wage”取数失败。, "
                + "9002/1002=1 701 null, 9002/1004=0 0 档案暂无基数设置，无法变更基数。}", details.toString());

        // The first record counts 2 successes (1001, 1002) and 1 failure (1003).
        JsonNode record = ScenarioRunner.rows(printed, "hcsi_basecalrecord").get(0);
        assertEquals("2/1", record.get("successcount").asText() + "/" + record.get("failcount").asText());
        // No lock row may outlive the run.
        assertEquals(0, ScenarioRunner.rows(printed, "hcsi_calpersonlock").size());
    }

    @Test
    void baseChangeKeepsTheFilesStandardAndStartsNewBaseVersions() {
        // record 9002 changes only the bases of file 1002 from 2026-06-01, at the wage then in effect; file 1004
        // names no standard of its own and fails (its detail is checked with the others above)
        Map<String, String> bases = bases();
        assertEquals("{101=20000, 102=20000}", bases.get("1002#11 2026-06-01..2999-12-31"));
        assertEquals("{201=20000}", bases.get("1002#12 2026-06-01..2999-12-31"));
        assertEquals("{101=12345.68, 102=12345.68}", bases.get("1002#11 2026-01-01..2026-05-31"));
        // In the second record 1002 succeeds and 1004 fails, which gives 1/1.
        JsonNode record = ScenarioRunner.rows(printed, "hcsi_basecalrecord").get(1);
        assertEquals("1/1", record.get("successcount").asText() + "/" + record.get("failcount").asText());
    }
}
