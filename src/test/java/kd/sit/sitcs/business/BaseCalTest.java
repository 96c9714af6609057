package kd.sit.sitcs.business;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** Contribution-base calculation of three files through the queue. */
class BaseCalTest {

    @Test
    void basesOfTheFilesWithWagesAndTheMissingWageFailsAlone() throws Exception {
        List<JsonNode> printed = ScenarioRunner.run("base-cal.json");
        // file#type from date -> item=value of the base versions
        Map<String, String> bases = new TreeMap<>();
        ScenarioRunner.rows(printed, "hcsi_sinsurbase").forEach(r -> {
            Map<Long, String> items = new TreeMap<>();
            r.get("entryentity").forEach(e -> items.put(e.get("insuranceitem").asLong(), e.get("numvalue").decimalValue().stripTrailingZeros().toPlainString()));
            bases.put(r.get("sinsurfile").asText() + "#" + r.get("welfaretype").asText() + " " + r.get("bsed").asText()
                    .substring(0, 10) + ".." + r.get("bsled").asText().substring(0, 10), items.toString());
        });
        // Wage 2500 is raised to the 3000 floor; file 1002 takes the wage in effect at 2026-01-01 and its
        // confirmed base ends the day before. File 1003 has no wage: nothing is saved for it.
        assertEquals("{1001#11 2026-01-01..2999-12-31={101=3000, 102=3000}, "
                + "1001#12 2026-01-01..2999-12-31={201=4000}, "
                + "1002#11 2025-01-01..2025-12-31={101=8000, 102=8000}, "
                + "1002#11 2026-01-01..2999-12-31={101=12345.68, 102=12345.68}, "
                + "1002#12 2026-01-01..2999-12-31={201=12346}}", bases.toString());

        Map<Long, String> details = new TreeMap<>();
        ScenarioRunner.rows(printed, "hcsi_basecaldetail").forEach(r -> details.put(r.get("sinsurfile").asLong(),
                r.get("calstatus").asText() + " " + r.get("sinsurstd").asText() + " " + r.get("errmsg").asText()));
        assertEquals("{1001=1 701 null, 1002=1 701 null, 1003=0 701 计算时，基数取值项目“Average monthly wage”取数失败。}",
                details.toString());

        JsonNode record = ScenarioRunner.rows(printed, "hcsi_basecalrecord").get(0);
        assertEquals("2/1", record.get("successcount").asText() + "/" + record.get("failcount").asText());
        assertEquals(0, ScenarioRunner.rows(printed, "hcsi_calpersonlock").size());
    }
}
