/*
 * Holds the flow shared by increase and decrease declarations: choosing the files to declare and,
 * for each, the insurance type groups to write. Files normal in both periods, when exactly one
 * group is selected, are decided by two base-info queries, one per period. Every other file is
 * judged by the subclass's filterValidFileBoId. Base info is then loaded at the subclass's
 * specific period date, and it drives both the selected-group filter and the groups
 * genTypeEntryColl writes. Subclasses therefore set that date in their constructor, before
 * filterFileBoIds runs.
 */
package kd.sit.sitcs.business.sinsur.dcl.service;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.sit.sitbp.common.entity.declare.DclRecordCalDTO;
import kd.sit.sitcs.business.sinsur.dcl.entity.FileInfoDTO;

/**
 * 增员和减员的公共部分
 */
public abstract class DclIncreaseAndDecreaseCommonService extends DclService {



    /**
     * 查询基础信息所用的日期
     * （增员使用本期结束日期， 减员使用上期结束日期）
     */
    private Date specificPeriodDate;

    // 指定周期（增员本期、减员上期）的基础信息, 按档案和险种组分组
    private Map<Long, Map<Long, List<DynamicObject>>> specificPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId;

    public DclIncreaseAndDecreaseCommonService(String cacheKey, String batchId, DclRecordCalDTO dclRecordCalDTO, List<Long> fileBoIds, Table<Long, Long, Long> insurTypeIdPropIdAndItemIdTable) {
        super(cacheKey, batchId, dclRecordCalDTO, fileBoIds, insurTypeIdPropIdAndItemIdTable);
    }


    /**
     * 过滤fileboId, 找出需要申报的fileBoId.
     */
    @Override
    public void filterFileBoIds() {
        // 当前期状态和上期都正常并且只选择一个险种组的场景
        Collection<Long> pointedOneInsurTypeFileBoIds = filterFileBoIdForOneInsurType();
        // 处理其余场景
        filterFileBoIdForOtherScene(pointedOneInsurTypeFileBoIds);
    }


    /**
     * 过滤出当前期和上期都正常并且同时只选择一个险种组时对应的fileBoId集合，
     * 因为只有一个险种组, 因此按当前期和上期分别查询这个险种组即可.
     * @return 当前期和上期都正常并且只选择一个险种组时, 两期查询结果都符合条件的file_boId集合
     */
    protected Collection<Long> filterFileBoIdForOneInsurType() {
        // When the selection does not hold exactly one group, no file passes the test below and
        // this list stays empty.
        List<Long> fileBoIdsPointedOneInsurType = new ArrayList<>(fileInfoDTOMap.size());
        for (FileInfoDTO dto : fileInfoDTOMap.values()) {
            boolean isAllNormalAndHasOneInsurType = isAllNormalAndHasOneInsurType(dto);
            if (isAllNormalAndHasOneInsurType) {
                fileBoIdsPointedOneInsurType.add(dto.getBoId());
            }
        }
        // The flag is flipped between the two periods and between subclasses. Increase queries the
        // current period with true and the last period with false, and decrease does the opposite.
        Boolean insured = this instanceof DclIncreaseService;
        // 当前期的符合条件的 file boId 集合
        Set<Long> currPeriodValidFileBoId = queryFileBoIdFromBase(fileBoIdsPointedOneInsurType, dclRecordCalDTO.getInsurTypes(), dclRecordCalDTO.getPeriodEndDate(), insured);
        // No file matched in the current period, so the intersection must be empty and the
        // last-period query is skipped.
        if (currPeriodValidFileBoId.isEmpty()) {
            return Collections.emptyList();
        }
        // 上期的符合条件的 file boId 集合
        Set<Long> lastPeriodValidFileBoId = queryFileBoIdFromBase(fileBoIdsPointedOneInsurType, dclRecordCalDTO.getInsurTypes(), dclRecordCalDTO.getLastPeriodEndDate(), !insured);
        // Keeps only the files that matched in both periods.
        lastPeriodValidFileBoId.retainAll(currPeriodValidFileBoId);
        return lastPeriodValidFileBoId;
    }


    /**
     * The status checks use String.equals on a literal, so a null status gives false. Both filter
     * methods use this test, so each file follows exactly one of the two paths.
     */
    private boolean isAllNormalAndHasOneInsurType(FileInfoDTO dto) {
        return "normal".equals(dto.getCurrFileStatus()) && "normal".equals(dto.getLastFileStatus()) && 1 == dclRecordCalDTO.getInsurTypes().size();
    }


    /**
     * The subclass sorts each remaining file into modifyFileBoIds or into tmpModifyFileBoIds, or
     * into neither. The selected-group filter below applies only to modifyFileBoIds. The temporary
     * set and the one-group files are added afterwards and are not filtered.
     */
    protected void filterFileBoIdForOtherScene(Collection<Long> pointedOneInsurTypeFileBoIds) {
        Set<Long> tmpModifyFileBoIds = new HashSet<>(64);
        for (FileInfoDTO dto : fileInfoDTOMap.values()) {
            boolean isAllNormalAndHasOneInsurType = isAllNormalAndHasOneInsurType(dto);
            if (isAllNormalAndHasOneInsurType) {
                continue;
            }
            String currFileStatus = dto.getCurrFileStatus();
            String lastFileStatus = dto.getLastFileStatus();
            filterValidFileBoId(dto, currFileStatus, lastFileStatus, tmpModifyFileBoIds);
        }
        // 指定周期的基础信息

        Set<Long> tmpAllFileBoIds = new HashSet<>(pointedOneInsurTypeFileBoIds);
        tmpAllFileBoIds.addAll(tmpModifyFileBoIds);
        tmpAllFileBoIds.addAll(modifyFileBoIds);
        // Base info is loaded for every candidate file, filtered or not, so genTypeEntryColl can
        // find groups for any file that ends up declared.
        specificPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId = queryBaseInfo(tmpAllFileBoIds, getSpecificPeriodDate());

        // 当前期 为了生成文件信息
        if (this instanceof DclIncreaseService) {
            // For increase the specific date is the current period end date, so the same map
            // serves as current-period data without a second query.
            this.currPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId = specificPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId;
        } else {
            this.currPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId = queryBaseInfo(tmpAllFileBoIds, dclRecordCalDTO.getPeriodEndDate());
        }


        // 过滤出需要申报的险种组
        if (!dclRecordCalDTO.getInsurTypes().isEmpty()) {
            Iterator<Long> iterator = modifyFileBoIds.iterator();
            while (iterator.hasNext()) {
                Long fileBoId = iterator.next();
                Set<Long> insurTypeIds = specificPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId.getOrDefault(fileBoId, Collections.emptyMap()).keySet();
                // Example: with selected groups {10}, a file whose base info at the specific date
                // has groups {20, 30} is dropped, while one with {10, 20} stays. A file with no
                // base info has an empty key set and is dropped.
                if (Collections.disjoint(insurTypeIds, dclRecordCalDTO.getInsurTypes())) {
                    iterator.remove();
                }
            }
        }
        // Added after the filter, so these files stay whatever groups are selected.
        modifyFileBoIds.addAll(tmpModifyFileBoIds);
        modifyFileBoIds.addAll(pointedOneInsurTypeFileBoIds);
    }


    /**
     * An implementation adds the file to modifyFileBoIds, which is filtered later by the selected
     * groups, or to tmpModifyFileBoIds, which is not filtered, or to neither.
     */
    protected abstract void filterValidFileBoId(FileInfoDTO dto, String currFileStatus, String lastFileStatus, Set<Long> tmpModifyFileBoIds);


    /**
     * 生成险种组申报信息的明细
     */
    @Override
    protected void genTypeEntryColl(EntityType entityType, Long fileBoId, DynamicObjectCollection typeEntryEntity) {
        // Increase writes the groups insured this period with type "A", decrease those insured
        // last period with type "D".
        Set<Long> baseInsurTypeIds = specificPeriodBaseInfoVDyGroupByFileBoIdAndInsurTypeId.getOrDefault(fileBoId, Collections.emptyMap()).keySet();
        // Relies on the map filled in filterFileBoIdForOtherScene, so filterFileBoIds must run
        // first. A file absent from that map gets an empty set of groups.
        initTypeEntry(entityType, typeEntryEntity, baseInsurTypeIds, this instanceof DclIncreaseService ? "A" : "D");
    }


    //region getter && setter
    public Date getSpecificPeriodDate() {
        // Null until a subclass constructor sets it.
        return specificPeriodDate;
    }

    public void setSpecificPeriodDate(Date specificPeriodDate) {
        this.specificPeriodDate = specificPeriodDate;
    }
    //endregion
}
