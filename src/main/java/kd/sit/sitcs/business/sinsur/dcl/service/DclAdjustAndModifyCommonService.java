/*
 * Sorts the declaration files that are normal in the current period into two groups and loads the
 * data each group is compared against. filterDoublePeriodFileBoId must run first. It fills
 * doublePeriodNormalFileBoIds with files normal in both periods and onlyCurrPeriodNormalFileBoIds
 * with files normal now but not last period. getDoublePeriodBaseInfo reads both lists. It loads
 * current-period base info for every file, last-period base info for the first group, and the
 * declared type "A" person records for the second group. Each result is grouped by file and then
 * by insurance type group, so subclasses can look up both periods with the same keys.
 */
package kd.sit.sitcs.business.sinsur.dcl.service;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.entity.declare.DclRecordCalDTO;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitcs.business.sinsur.dcl.entity.FileInfoDTO;

public class DclAdjustAndModifyCommonService extends DclService {

    /**
     * 复申人对应的dclfileboid， 当前和上期都是正常, 这类人相较于其他分类而言增加了比较过程.
     */
    protected List<Long> doublePeriodNormalFileBoIds;
    /**
     * 上期不正常, 只有当前期正常的申报人 dclfileboid, 相较于不进行比较的那类人而言, 这类人需要根据当前期减去上期有的险种集合 来获取
     * 本期的申报人  并且 需要与doublePeriodNormalFileBoIds 的结构一致.
     */
    protected List<Long> onlyCurrPeriodNormalFileBoIds;
    /**
     * dclfileboId 以及对应的险种组下的上期基础信息(对应复申人场景).
     */
    protected Map<Long, Map<Long, List<DynamicObject>>> lastPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId;
    /**
     * key1: dclfileboId
     * key2: insurTypeId
     * 上期不正常场景下, 上期对应险种组的 申报人信息
     * 对应 onlyCurrPeriodNormalFileBoIds 场景下的补申请类人员
     */
    protected Map<Long, Map<Long, List<DynamicObject>>> dclPersonDysGroupByFileBoIdAndInsurType;

    public DclAdjustAndModifyCommonService(String cacheKey, String batchId, DclRecordCalDTO dclRecordCalDTO, List<Long> fileBoIds, Table<Long, Long, Long> insurTypeIdPropIdAndItemIdTable) {
        super(cacheKey, batchId, dclRecordCalDTO, fileBoIds, insurTypeIdPropIdAndItemIdTable);
    }


    /**
     * A file whose current status is not "normal" lands in neither list. Files normal in both
     * periods have their type "B" person records checked and are kept only when
     * checkInsurTypesSame returns false. The others have their type "A" records checked and are
     * kept only when it returns true. A file with no records of that type is checked against an
     * empty list, because both map lookups fall back to empty defaults.
     */
    protected void filterDoublePeriodFileBoId() {
        doublePeriodNormalFileBoIds = new ArrayList<>(fileBoIds.size());
        onlyCurrPeriodNormalFileBoIds = new ArrayList<>(fileBoIds.size());
        for (FileInfoDTO dto : fileInfoDTOMap.values()) {
            String currFileStatus = dto.getCurrFileStatus();
            String lastFileStatus = dto.getLastFileStatus();
            if (SITStringUtils.equals(currFileStatus, "normal")) {
                if (SITStringUtils.equals(lastFileStatus, "normal")) {
                    List<DynamicObject> dclPersonDys = dclPersonDysGroupByFileBoIdAndModifyType.getOrDefault(dto.getBoId(), Collections.emptyMap()).getOrDefault("B", Collections.emptyList());
                    if (!checkInsurTypesSame(dclPersonDys)) {
                        doublePeriodNormalFileBoIds.add(dto.getBoId());
                    }
                } else {
                    List<DynamicObject> dclPersonDys = dclPersonDysGroupByFileBoIdAndModifyType.getOrDefault(dto.getBoId(), Collections.emptyMap()).getOrDefault("A", Collections.emptyList());
                    if (checkInsurTypesSame(dclPersonDys)) {
                        onlyCurrPeriodNormalFileBoIds.add(dto.getBoId());
                    }
                }
            }
        }
    }


    /**
     * Must run after filterDoublePeriodFileBoId, because it reads both lists that method creates.
     * An empty group gets an immutable empty map instead of a query, so later getOrDefault lookups
     * still work.
     */
    protected void getDoublePeriodBaseInfo() {
        // Current-period base info is loaded for every file in fileBoIds, not only the two groups,
        // and it replaces whatever the inherited field held.
        this.currPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId = queryBaseInfo(fileBoIds, dclRecordCalDTO.getPeriodEndDate());
        if (doublePeriodNormalFileBoIds.size() > 0) {
            this.lastPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId = queryBaseInfo(doublePeriodNormalFileBoIds, dclRecordCalDTO.getLastPeriodEndDate());
        } else {
            this.lastPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId = Collections.emptyMap();
        }

        if (onlyCurrPeriodNormalFileBoIds.size() > 0) {
            String selectProps = "id,sinsurfile.id,entryentityitem.numvalue,entryentityitem.insuranceitem.group.id,entryentityitem.insuranceitem.insurancetypeattr.id";
            List<DynamicObject> dclPersonDys = getDclPersonDys(onlyCurrPeriodNormalFileBoIds, Optional.of("A"), selectProps);
            // Grouping by sinsurfile.id and then by the insurance item's group id gives the same
            // file then group shape as the base-info maps.
            this.dclPersonDysGroupByFileBoIdAndInsurType = dclPersonDys.stream().collect(Collectors.groupingBy(
                    dclPersonDy -> dclPersonDy.getLong("sinsurfile.id"),
                    Collectors.groupingBy(dclPersonDy -> dclPersonDy.getLong("entryentityitem.insuranceitem.group.id"))
            ));
        } else {
            this.dclPersonDysGroupByFileBoIdAndInsurType = Collections.emptyMap();
        }
    }

}
