// Stand-in for the social-insurance file app's service (ISinsurFileService), over the entity store.
package kd.sit.hcsi.business.service;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.business.history.BaseDataHisHelper;

/**
 * Files (hcsi_sinsurfile), insured persons (hcsi_sinsurperson) and file bases (hcsi_sinsurbase) are
 * history versions: boid, bsed..bsled, iscurrentversion false.
 */
public class SinsurFileServiceImpl {

    private static final Date OPEN_END = date(LocalDate.of(2999, 12, 31));

    /**
     * For each {fileVId, periodEndDate}: {fileVId, sinsurPerson}, the hcsi_sinsurperson version of the
     * file's person in effect at the date (null when none).
     */
    public List<Map<String, Object>> getSinsurPersonByFileVIds(List<Map<String, Object>> params) {
        Set<Long> fileVIds = params.stream().map(p -> (Long) p.get("fileVId")).collect(Collectors.toSet());
        Map<Long, Long> personOfFile = new HashMap<>();
        if (!fileVIds.isEmpty()) {
            EntityStore.query("hcsi_sinsurfile", "id,person.id", new QFilter[]{new QFilter("id", "in", fileVIds)}, null)
                .forEach(f -> personOfFile.put(f.getLong("id"), f.getLong("person.id")));
        }
        QFilter filter = new QFilter("person", "in", personOfFile.values());
        BaseDataHisHelper.addHisVerFilter(filter);
        DynamicObject[] persons = personOfFile.isEmpty() ? new DynamicObject[0]
            : EntityStore.load("hcsi_sinsurperson", filter.toArray(), "bsed desc");
        List<Map<String, Object>> result = new ArrayList<>(params.size());
        for (Map<String, Object> p : params) {
            Long fileVId = (Long) p.get("fileVId");
            Date at = (Date) p.get("periodEndDate");
            Long personId = personOfFile.get(fileVId);
            DynamicObject person = null;
            for (DynamicObject row : persons) {
                if (personId != null && row.getLong("person.id") == personId && covers(row, at)) {
                    person = row;
                    break;
                }
            }
            Map<String, Object> entry = new HashMap<>(4);
            entry.put("fileVId", fileVId);
            entry.put("sinsurPerson", person);
            result.add(entry);
        }
        return result;
    }

    /**
     * Writes a new hcsi_sinsurbase version per {uniqueCode, sinSurFileBase: {sinSurFileId, welfareTypeId,
     * bsed, insured, insuranceItem: [{insurancePropId, insurancePropValue}]}} from bsed on: a version
     * starting that day is replaced, the one in effect is cut off the day before. Entries name the
     * sitbs_insuranceitem of the type (group) and property (insurancetypeattr). Answers {status 200,
     * data: [{uniqueCode, message}] of the failed ones}.
     */
    public Map<String, Object> hisChangeSinSurFileBases(List<Map<String, Object>> params) {
        List<Map<String, Object>> failed = new ArrayList<>();
        for (Map<String, Object> p : params) {
            @SuppressWarnings("unchecked")
            Map<String, Object> base = (Map<String, Object>) p.get("sinSurFileBase");
            String message = base == null ? null : changeBase(base);
            if (message != null) {
                Map<String, Object> fail = new HashMap<>(4);
                fail.put("uniqueCode", p.get("uniqueCode"));
                fail.put("message", message);
                failed.add(fail);
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("status", 200);
        result.put("data", failed);
        return result;
    }

    private static synchronized String changeBase(Map<String, Object> base) {
        Long fileId = (Long) base.get("sinSurFileId");
        Long typeId = (Long) base.get("welfareTypeId");
        Date bsed = (Date) base.get("bsed");
        if (fileId == null || typeId == null || bsed == null) {
            return "The base lacks its file, insurance type or start date.";
        }
        QFilter fileFilter = new QFilter("id", "=", fileId);
        fileFilter.or("boid", "=", fileId);
        if (EntityStore.count("hcsi_sinsurfile", fileFilter.toArray()) == 0) {
            return "Insurance file " + fileId + " does not exist.";
        }
        QFilter filter = new QFilter("sinsurfile", "=", fileId);
        filter.and("welfaretype", "=", typeId);
        BaseDataHisHelper.addHisVerFilter(filter);
        DynamicObject[] versions = EntityStore.load("hcsi_sinsurbase", filter.toArray(), "bsed");
        DynamicObject current = null;
        Date end = OPEN_END;
        for (DynamicObject v : versions) {
            if (covers(v, bsed)) {
                current = v;
            } else if (v.getDate("bsed").after(bsed) && v.getDate("bsed").before(end)) {
                end = dayBefore(v.getDate("bsed"));
            }
        }
        DynamicObject row;
        if (current != null && !current.getDate("bsed").before(bsed)) {
            row = current;
            row.getDynamicObjectCollection("entryentity").clear();
        } else {
            row = EntityStore.newRow("hcsi_sinsurbase");
            if (current != null) {
                row.set("boid", current.getLong("boid"));
                end = current.getDate("bsled");
                current.set("bsled", dayBefore(bsed));
                EntityStore.save(new DynamicObject[]{current});
            }
            row.set("bsed", bsed);
            row.set("bsled", end);
        }
        row.set("sinsurfile", fileId);
        row.set("welfaretype", typeId);
        row.set("insured", !Boolean.FALSE.equals(base.get("insured")));
        row.set("iscurrentversion", Boolean.FALSE);
        row.set("datastatus", "1");
        DynamicObjectCollection entries = row.getDynamicObjectCollection("entryentity");
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> items = (List<Map<String, Object>>) base.get("insuranceItem");
        for (Map<String, Object> item : items == null ? List.<Map<String, Object>>of() : items) {
            Long propId = (Long) item.get("insurancePropId");
            QFilter itemFilter = new QFilter("group", "=", typeId);
            itemFilter.and("insurancetypeattr", "=", propId);
            DynamicObjectCollection found = EntityStore.query("sitbs_insuranceitem", "id", itemFilter.toArray(), "id");
            DynamicObject entry = entries.addNew();
            entry.set("insuranceitem", found.isEmpty() ? null : found.get(0).getLong("id"));
            entry.set("insuranceprop", propId);
            entry.set("numvalue", (BigDecimal) item.get("insurancePropValue"));
        }
        EntityStore.save(new DynamicObject[]{row});
        if (row.getLong("boid") == 0L) {
            row.set("boid", row.getLong("id"));
            EntityStore.save(new DynamicObject[]{row});
        }
        return null;
    }

    private static boolean covers(DynamicObject version, Date at) {
        Date from = version.getDate("bsed");
        Date to = version.getDate("bsled");
        return at != null && (from == null || !from.after(at)) && (to == null || !to.before(at));
    }

    private static Date dayBefore(Date d) {
        return date(d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().minusDays(1));
    }

    private static Date date(LocalDate d) {
        return Date.from(d.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
