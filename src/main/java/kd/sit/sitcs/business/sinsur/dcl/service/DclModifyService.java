/*
 * Picks the welfare files whose insurance types changed between periods for a modify declaration,
 * then builds their type entries. filterFileBoIds relies on inherited helpers to split the files
 * by period. It compares each file's current insurance types with last period's, or with its
 * already declared types when only the current period exists. Files with any difference are
 * recorded in modifyFileBoIds. The per-file increase and reduce sets it fills are read later by
 * genTypeEntryColl, so filterFileBoIds must run first.
 */
package kd.sit.sitcs.business.sinsur.dcl.service;

import com.google.common.collect.Table;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitbp.common.entity.declare.DclRecordCalDTO;

/**
 * 变更申报
 */
public class DclModifyService extends DclAdjustAndModifyCommonService {
    private static final Log log = LogFactory.getLog(DclModifyService.class);
    // 新增申报险种
    private Map<Long, Set<Long>> increaseTypeMap;
    // 减员申报险种
    private Map<Long, Set<Long>> reduceTypeMap;

    /**
     * Passes everything to the shared adjust and modify base; the two change maps stay null until
     * filterFileBoIds runs.
     */
    public DclModifyService(String cacheKey, String batchId, DclRecordCalDTO dclRecordCalDTO, List<Long> normalFileBoIds, Table<Long, Long, Long> insurTypeIdPropIdAndItemIdTable) {
        super(cacheKey, batchId, dclRecordCalDTO, normalFileBoIds, insurTypeIdPropIdAndItemIdTable);
    }


    @Override
    public void filterFileBoIds() {
        // These inherited calls fill the file id sets and grouped maps that the loops below read,
        // so they must come before the loops.
        filterDoublePeriodFileBoId();
        // The maps are sized to the file count and rebuilt on each call, so results from an
        // earlier call are discarded.
        increaseTypeMap = new HashMap<>(fileBoIds.size());
        reduceTypeMap = new HashMap<>(fileBoIds.size());
        getDoublePeriodBaseInfo();
        if (doublePeriodNormalFileBoIds.size() > 0) {
            for (Long fileBoId : doublePeriodNormalFileBoIds) {
                Set<Long> currPeriodInsurTypes = currPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId.getOrDefault(fileBoId, Collections.emptyMap()).keySet();
                Set<Long> lastPeriodInsurTypes = lastPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId.getOrDefault(fileBoId, Collections.emptyMap()).keySet();
                getChangeTypes(fileBoId, currPeriodInsurTypes, lastPeriodInsurTypes);
            }
        }
        if (onlyCurrPeriodNormalFileBoIds.size() > 0) {
            for (Long fileBoId : onlyCurrPeriodNormalFileBoIds) {
                Set<Long> currPeriodInsurTypes = currPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId.getOrDefault(fileBoId, Collections.emptyMap()).keySet();
                // Files without a last-period record are compared with the types they were already
                // declared for, e.g. declared {2,3} and now {2} gives no increase and a reduce of
                // {3}.
                Set<Long> lastPeriodInsurTypes = dclPersonDysGroupByFileBoIdAndInsurType.getOrDefault(fileBoId, Collections.emptyMap()).keySet();
                getChangeTypes(fileBoId, currPeriodInsurTypes, lastPeriodInsurTypes);
            }
        }
        // An empty requested type set keeps every changed file; otherwise a file stays only if its
        // added or removed types share an id with the request, e.g. changes {1} and {3} against
        // request {4} drop the file.
        if (!dclRecordCalDTO.getInsurTypes().isEmpty()) {
            Iterator<Long> iterator = modifyFileBoIds.iterator();
            while (iterator.hasNext()) {
                Long fileBoId = iterator.next();
                Set<Long> increaseTypes = increaseTypeMap.getOrDefault(fileBoId, Collections.emptySet());
                Set<Long> reduceTypes = reduceTypeMap.getOrDefault(fileBoId, Collections.emptySet());
                boolean notDisjoint = !Collections.disjoint(increaseTypes, dclRecordCalDTO.getInsurTypes());
                notDisjoint = notDisjoint || !Collections.disjoint(reduceTypes, dclRecordCalDTO.getInsurTypes());
                if (!notDisjoint) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Computes both set differences on copies, leaving the inputs untouched: current {1,2} and
     * last {2,3} give increase {1} and reduce {3}. Both maps get an entry even when the sets are
     * empty, but only a file with some difference is added to modifyFileBoIds.
     */
    private void getChangeTypes(Long fileId, Set<Long> types, Set<Long> lastTypes) {
        Set<Long> increaseTypes = new HashSet<>(types);
        increaseTypes.removeAll(lastTypes);
        Set<Long> reduceTypes = new HashSet<>(lastTypes);
        reduceTypes.removeAll(types);
        increaseTypeMap.put(fileId, increaseTypes);
        reduceTypeMap.put(fileId, reduceTypes);
        if (increaseTypes.size() > 0 || reduceTypes.size() > 0) {
            // 判断有递增或者递减的id，对其进行变更申报产生
            modifyFileBoIds.add(fileId);
        }
    }


    /**
     * Added types become entries marked C and removed types entries marked D; a file missing from
     * the maps falls back to empty sets.
     */
    @Override
    protected void genTypeEntryColl(EntityType entityType, Long fileId, DynamicObjectCollection typeEntryEntity) {
        Set<Long> increaseTypeIds = increaseTypeMap.getOrDefault(fileId, Collections.emptySet());
        Set<Long> reduceTypeIds = reduceTypeMap.getOrDefault(fileId, Collections.emptySet());
        // 构建变更险种分录
        initTypeEntry(entityType, typeEntryEntity, increaseTypeIds, "C");
        initTypeEntry(entityType, typeEntryEntity, reduceTypeIds, "D");
    }
}
