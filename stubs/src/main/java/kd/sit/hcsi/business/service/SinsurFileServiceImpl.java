// Stand-in for the social-insurance file app's service (ISinsurFileService), over the entity store.
package kd.sit.hcsi.business.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.sdk.sit.hcsi.service.sinsurfilebase.SinSurFileBaseHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;

/**
 * Files (hcsi_sinsurfile), insured persons (hcsi_sinsurperson) and file bases (hcsi_sinsurbase) are
 * history versions: boid, bsed..bsled, iscurrentversion false.
 */
public class SinsurFileServiceImpl {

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
     * bsed, insured, insuranceItem: [{insurancePropId, insurancePropValue}]}}, as the file base helper
     * writes confirmed files' bases; answers {status, data: [{uniqueCode, message}] of the failed ones}.
     */
    public Map<String, Object> hisChangeSinSurFileBases(List<Map<String, Object>> params) {
        return new SinSurFileBaseHelper().hisChangeSinSurFileStdAndBases(params);
    }

    private static boolean covers(DynamicObject version, Date at) {
        Date from = version.getDate("bsed");
        Date to = version.getDate("bsled");
        return at != null && (from == null || !from.after(at)) && (to == null || !to.before(at));
    }
}
