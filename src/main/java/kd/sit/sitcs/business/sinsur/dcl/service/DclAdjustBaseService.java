/*
 * Finds the declaration files whose insurance base changed between periods and records, per file,
 * which insurance type groups need a base-adjust entry. The shared parent sorts files into the two
 * normal groups and loads their data. Each both-periods-normal file then has its current base info
 * compared with last period's. Each current-only-normal file has its current base info compared
 * with its declared type "A" person values. A file with any differing value is added to
 * modifyFileBoIds, and its changed groups go into adjustBaseMap, which genTypeEntryColl later
 * reads to write type "B" entries.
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
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.common.entity.declare.DclRecordCalDTO;

import org.apache.commons.collections.CollectionUtils;

/**
 * 调基场景, 对比当前期与上期的基数信息
 */
public class DclAdjustBaseService extends DclAdjustAndModifyCommonService{

    private static final Log log = LogFactory.getLog(DclAdjustBaseService.class);

    /**
     * 涉及调基的 人员信息对应的 险种组数据
     * key: dclFileBoId
     * value: 本次需要申报的调基险种组
     */
    private Map<Long, Set<Long>> adjustBaseMap;


    public DclAdjustBaseService(String cacheKey, String batchId, DclRecordCalDTO dclRecordCalDTO, List<Long> fileBoIds, Table<Long, Long, Long> insurTypeIdPropIdAndItemIdTable) {
        super(cacheKey, batchId, dclRecordCalDTO, fileBoIds, insurTypeIdPropIdAndItemIdTable);
    }


    @Override
    public void filterFileBoIds() {
        // The split into the two groups must exist before getDoublePeriodBaseInfo runs, since that
        // method sizes its queries from those lists.
        filterDoublePeriodFileBoId();
        // Recreated on each call, so changed groups found by an earlier call do not carry over
        // into this one.
        this.adjustBaseMap = new HashMap<>(fileBoIds.size());
        getDoublePeriodBaseInfo();

        if (doublePeriodNormalFileBoIds.size() > 0) {
            for (Long fileBoId : doublePeriodNormalFileBoIds) {
                Map<Long, List<DynamicObject>> baseInfoVDyGroupByInsurTypeId = currPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId.getOrDefault(fileBoId, Collections.emptyMap());
                // The key sets are the insurance type groups the file has base info for in each
                // period, and only their overlap is compared later.
                Set<Long> currPeriodInsurTypes = baseInfoVDyGroupByInsurTypeId.keySet();
                Map<Long, List<DynamicObject>> lastWelfaretypeBaseMap = lastPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId.getOrDefault(fileBoId, Collections.emptyMap());
                Set<Long> lastPeriodInsurTypes = lastWelfaretypeBaseMap.keySet();
                filterValidBoId(fileBoId, currPeriodInsurTypes, lastPeriodInsurTypes);
            }
        }


        if (onlyCurrPeriodNormalFileBoIds.size() > 0) {
            for (Long fileBoId : onlyCurrPeriodNormalFileBoIds) {
                Set<Long> currPeriodInsurTypes = currPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId.getOrDefault(fileBoId, Collections.emptyMap()).keySet();
                // For these files the reference side is the declared type "A" person records,
                // since their last period was not normal.
                Map<Long, List<DynamicObject>> lastPeriodInsurTypes = dclPersonDysGroupByFileBoIdAndInsurType.getOrDefault(fileBoId, Collections.emptyMap());
                filterValidBoIdForIncreaseDclRecord(fileBoId, currPeriodInsurTypes, lastPeriodInsurTypes.keySet());
            }
        }



        // When groups are selected, a file stays only if at least one of its changed groups is
        // selected. For example, changed {5, 7} with selected {7} keeps the file, while changed
        // {5} removes it. A file in modifyFileBoIds with no adjustBaseMap entry counts as having
        // no changed groups and is removed. When no groups are selected, nothing is removed.
        if (!dclRecordCalDTO.getInsurTypes().isEmpty()) {
            Iterator<Long> iterator = modifyFileBoIds.iterator();
            while (iterator.hasNext()) {
                Long fileBoId = iterator.next();
                Set<Long> adjustInsurTypes = adjustBaseMap.getOrDefault(fileBoId, Collections.emptySet());
                boolean disjoint = Collections.disjoint(adjustInsurTypes, dclRecordCalDTO.getInsurTypes());
                if (!disjoint) {
                    continue;
                }
                iterator.remove();
            }
        }

    }


    /**
     * Same comparison as filterValidBoId, but the reference values are the declared type "A"
     * person records loaded by getDoublePeriodBaseInfo. They are matched on the insurance item's
     * type attribute id, not on the base info's insurance property id.
     */
    private void filterValidBoIdForIncreaseDclRecord(Long fileBoId, Set<Long> currPeriodInsurTypes, Set<Long> lastPeriodInsurTypes) {
        // Created here if filterFileBoIds has not set it yet, so the computeIfAbsent below always
        // has a map.
        if (adjustBaseMap == null) {
            adjustBaseMap = new HashMap<>(doublePeriodNormalFileBoIds.size());
        }
        // Only groups present on both sides are compared. For example, current {1, 2, 3} and
        // declared {2, 3, 4} compare groups 2 and 3, and a group on just one side is never
        // recorded here.
        Set<Long> retainInsurTypes = new HashSet<>(currPeriodInsurTypes) ;
        retainInsurTypes.retainAll(lastPeriodInsurTypes);
        boolean isChanged = false;
        if (retainInsurTypes.size() > 0) {
            for (Long insurType : retainInsurTypes) {
                // 当前期基础信息
                List<DynamicObject> currPeriodBaseInfoVDys = currPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId.getOrDefault(fileBoId, Collections.emptyMap()).get(insurType);
                // 申报人员信息
                List<DynamicObject> dclPersonDys = dclPersonDysGroupByFileBoIdAndInsurType.getOrDefault(fileBoId, Collections.emptyMap()).get(insurType);
                // A group missing data on either side is skipped, not treated as a change.
                if (CollectionUtils.isEmpty(currPeriodBaseInfoVDys) || CollectionUtils.isEmpty(dclPersonDys)) {
                    continue;
                }
                // 按险种属性分组的当前期基础信息
                Map<Long, List<DynamicObject>> currPeriodBaseInfoGroupByInsurProp = currPeriodBaseInfoVDys.stream().collect(Collectors.groupingBy(baseInfoDy -> baseInfoDy.getLong("entryentity.insuranceprop.id")));
                Map<Long, List<DynamicObject>> dclPersonDyGroupByInsurProp = dclPersonDys.stream().collect(Collectors.groupingBy(baseInfoDy -> baseInfoDy.getLong("entryentityitem.insuranceitem.insurancetypeattr.id")));
                // Only properties present in the current base info are checked. For each property,
                // only the first record on each side is compared.
                for (Map.Entry<Long, List<DynamicObject>> entry : currPeriodBaseInfoGroupByInsurProp.entrySet()) {
                    Long insurPropId = entry.getKey();
                    List<DynamicObject> dclPersonInfos = dclPersonDyGroupByInsurProp.get(insurPropId);
                    if (CollectionUtils.isEmpty(entry.getValue()) || CollectionUtils.isEmpty(dclPersonInfos)) {
                        continue;
                    }
                    // 单独判断一个险种
                    String currPeriodInsurItemVal = entry.getValue().get(0).getString("entryentity.numvalue");
                    String dclPersonItemVal = dclPersonInfos.get(0).getString("entryentityitem.numvalue");

                    // The values are compared as strings. For example, current "5000" against
                    // declared "4800" records this group for the file.
                    if (!HRStringUtils.equals(currPeriodInsurItemVal, dclPersonItemVal)) {
                        this.adjustBaseMap.computeIfAbsent(fileBoId, key -> new HashSet<>(retainInsurTypes.size())).add(insurType);
                        isChanged = true;
                        // One differing property is enough to mark the group. The break only
                        // leaves the property loop, so the remaining groups are still checked.
                        break;
                    }
                }
            }
        }
        // The file is added only when at least one group was recorded for it in this call.
        if (isChanged) {
            modifyFileBoIds.add(fileBoId);
        }
    }

    @Override
    protected void genTypeEntryColl(EntityType entityType, Long fileId, DynamicObjectCollection typeEntryEntity) {
        // Reads the groups recorded during filtering, so filterFileBoIds must run first. A file
        // with no recorded groups passes an empty set to initTypeEntry.
        Set<Long> baseInsurTypeIds = adjustBaseMap.getOrDefault(fileId, Collections.emptySet());
        initTypeEntry(entityType, typeEntryEntity, baseInsurTypeIds, "B");
    }



    /**
     * Compares current-period and last-period base info for one both-periods-normal file, group by
     * group and insurance property by property, and records each group whose value differs.
     */
    protected void filterValidBoId(Long fileBoId, Set<Long> currPeriodInsurTypes, Set<Long> lastPeriodInsurTypes) {
        if (adjustBaseMap == null) {
            adjustBaseMap = new HashMap<>(doublePeriodNormalFileBoIds.size());
        }
        Set<Long> retainInsurTypes = new HashSet<>(currPeriodInsurTypes) ;
        // Example: current {1, 2} and last {2, 3} leave only group 2 to compare, so a group that
        // appears or disappears between periods is never recorded here.
        retainInsurTypes.retainAll(lastPeriodInsurTypes);
        boolean isChanged = false;
        if (retainInsurTypes.size() > 0) {
            for (Long insurType : retainInsurTypes) {
                // 当前期基础信息
                List<DynamicObject> currPeriodBaseInfoVDys = currPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId.getOrDefault(fileBoId, Collections.emptyMap()).get(insurType);
                // 上期的基础信息
                List<DynamicObject> lastPeriodBaseInfoVDys = lastPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId.getOrDefault(fileBoId, Collections.emptyMap()).get(insurType);
                // A group whose base info list is missing or empty in either period is skipped.
                if (CollectionUtils.isEmpty(currPeriodBaseInfoVDys) || CollectionUtils.isEmpty(lastPeriodBaseInfoVDys)) {
                    continue;
                }
                // 按险种属性分组的当前期基础信息
                Map<Long, List<DynamicObject>> currPeriodBaseInfoGroupByInsurProp = currPeriodBaseInfoVDys.stream().collect(Collectors.groupingBy(baseInfoDy -> baseInfoDy.getLong("entryentity.insuranceprop.id")));
                // Both sides are grouped by the same insurance property id, so matching properties
                // line up by key.
                Map<Long, List<DynamicObject>> lastPeriodBaseInfoGroupByInsurProp = lastPeriodBaseInfoVDys.stream().collect(Collectors.groupingBy(baseInfoDy -> baseInfoDy.getLong("entryentity.insuranceprop.id")));
                for (Map.Entry<Long, List<DynamicObject>> entry : currPeriodBaseInfoGroupByInsurProp.entrySet()) {
                    Long insurPropId = entry.getKey();
                    List<DynamicObject> lastBaseInfos = lastPeriodBaseInfoGroupByInsurProp.get(insurPropId);
                    if (CollectionUtils.isEmpty(entry.getValue()) || CollectionUtils.isEmpty(lastBaseInfos)) {
                        continue;
                    }
                    // 单独判断一个险种
                    String currPeriodInsurItemVal = entry.getValue().get(0).getString("entryentity.numvalue");
                    String lastPeriodInsurItemVal = lastBaseInfos.get(0).getString("entryentity.numvalue");

                    // Example: property value "3000" now and "2800" last period records this group
                    // and marks the file as changed.
                    if (!HRStringUtils.equals(currPeriodInsurItemVal, lastPeriodInsurItemVal)) {
                        this.adjustBaseMap.computeIfAbsent(fileBoId, key -> new HashSet<>(retainInsurTypes.size())).add(insurType);
                        isChanged = true;
                        break;
                    }
                }
            }
        }
        if (isChanged) {
            modifyFileBoIds.add(fileBoId);
        }
    }
}
