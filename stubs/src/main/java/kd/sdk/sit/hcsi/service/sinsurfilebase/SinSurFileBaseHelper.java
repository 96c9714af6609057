// Stand-in for the social-insurance file app's service that stores a file's standard and pay bases.
package kd.sdk.sit.hcsi.service.sinsurfilebase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Entries: {uniqueCode, sinSurFileStd: {sinSurFileId, bsed, sinSurStdId}, sinSurFileBases: [{welfareTypeId,
 * bsed, insured, insuranceItem: [{insurancePropId, insurancePropValue}]}]}. Each is written as dated
 * versions of hcsi_sinsurfilestd and hcsi_sinsurbase (one per type; entries insuranceitem, insuranceprop,
 * numvalue). Result: {status: 200, data: [{uniqueCode, message}] of failed entries} or {status: 500, message}.
 */
public class SinSurFileBaseHelper {

    private static final Log LOG = LogFactory.getLog(SinSurFileBaseHelper.class);

    private static final Date END = new GregorianCalendar(2999, Calendar.DECEMBER, 31).getTime();

    /** Files not yet confirmed: their standard and bases are replaced by the given ones. */
    public Map<String, Object> saveSinSurFileStdAndBases(List<Map<String, Object>> params) {
        return store(params, false);
    }

    /** Confirmed files: versions from bsed on are replaced and the version before ends the day before. */
    public Map<String, Object> hisChangeSinSurFileStdAndBases(List<Map<String, Object>> params) {
        return store(params, true);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> store(List<Map<String, Object>> params, boolean history) {
        Map<String, Object> result = new HashMap<>();
        List<Map<String, Object>> failed = new ArrayList<>();
        try {
            Map<String, Long> items = new HashMap<>();
            for (DynamicObject item : EntityStore.query("sitbs_insuranceitem", "id,group,insurancetypeattr", null, null)) {
                items.put(item.getLong("group") + "#" + item.getLong("insurancetypeattr"), item.getLong("id"));
            }
            for (Map<String, Object> param : params) {
                // a standard with its bases, or one base alone (the file service's base change)
                Map<String, Object> std = (Map<String, Object>) param.get("sinSurFileStd");
                List<Map<String, Object>> bases = param.containsKey("sinSurFileBase")
                        ? List.of((Map<String, Object>) param.get("sinSurFileBase"))
                        : (List<Map<String, Object>>) param.getOrDefault("sinSurFileBases", List.of());
                Long fileId = (Long) (std != null ? std : bases.isEmpty() ? Map.of() : bases.get(0)).get("sinSurFileId");
                if (fileId == null || EntityStore.count("hcsi_sinsurfile", new QFilter[] {new QFilter("id", "=", fileId)}) == 0) {
                    failed.add(Map.of("uniqueCode", String.valueOf(param.get("uniqueCode")), "message", "参保档案不存在。"));
                    continue;
                }
                List<DynamicObject> rows = new ArrayList<>();
                if (std != null) {
                    DynamicObject stdRow = version("hcsi_sinsurfilestd", fileId, null, (Date) std.get("bsed"), history);
                    stdRow.set("sinsurstd", std.get("sinSurStdId"));
                    rows.add(stdRow);
                }
                for (Map<String, Object> base : bases) {
                    Object type = base.get("welfareTypeId");
                    DynamicObject row = version("hcsi_sinsurbase", fileId, type, (Date) base.get("bsed"), history);
                    row.set("insured", Boolean.TRUE.equals(base.get("insured")));
                    for (Map<String, Object> prop : (List<Map<String, Object>>) base.getOrDefault("insuranceItem", List.of())) {
                        BigDecimal value = (BigDecimal) prop.get("insurancePropValue");
                        if (value != null) {
                            DynamicObject entry = row.getDynamicObjectCollection("entryentity").addNew();
                            entry.set("insuranceprop", prop.get("insurancePropId"));
                            entry.set("insuranceitem", items.getOrDefault(type + "#" + prop.get("insurancePropId"), 0L));
                            entry.set("numvalue", value);
                        }
                    }
                    rows.add(row);
                }
                EntityStore.save(rows.toArray(new DynamicObject[0]));
            }
            result.put("status", 200);
            result.put("data", failed);
        } catch (RuntimeException e) {
            LOG.error("saving insurance bases failed", e);
            result.put("status", 500);
            result.put("message", e.getMessage() == null ? e.toString() : e.getMessage());
        }
        return result;
    }

    /**
     * Makes room for a version from bsed (history: later versions removed, the covering one ends the day
     * before; otherwise all versions removed) and returns the new version row, not yet saved.
     */
    private static DynamicObject version(String entity, Long fileId, Object type, Date bsed, boolean history) {
        QFilter filter = new QFilter("sinsurfile", "=", fileId);
        filter.and("iscurrentversion", "=", Boolean.FALSE);
        if (type != null) {
            filter.and("welfaretype", "=", type);
        }
        List<DynamicObject> closed = new ArrayList<>();
        for (DynamicObject old : EntityStore.load(entity, new QFilter[] {filter}, null)) {
            Date from = old.getDate("bsed");
            if (!history || from == null || !from.before(bsed)) {
                EntityStore.delete(entity, new QFilter[] {new QFilter("id", "=", old.getLong("id"))});
            } else if (old.getDate("bsled") == null || !old.getDate("bsled").before(bsed)) {
                Calendar day = Calendar.getInstance();
                day.setTime(bsed);
                day.add(Calendar.DAY_OF_MONTH, -1);
                old.set("bsled", day.getTime());
                closed.add(old);
            }
        }
        EntityStore.save(closed.toArray(new DynamicObject[0]));
        DynamicObject row = EntityStore.newRow(entity);
        row.set("sinsurfile", fileId);
        if (type != null) {
            row.set("welfaretype", type);
        }
        row.set("bsed", bsed);
        row.set("bsled", END);
        row.set("iscurrentversion", Boolean.FALSE);
        row.set("datastatus", "1");
        row.set("status", "C");
        return row;
    }
}
