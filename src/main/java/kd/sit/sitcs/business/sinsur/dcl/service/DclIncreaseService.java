/*
 * Picks the files that need an increase declaration, considering only files whose current status
 * is "normal". Base info is read at the current period's end date, which the constructor sets.
 */
package kd.sit.sitcs.business.sinsur.dcl.service;

import com.google.common.collect.Table;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.entity.declare.DclRecordCalDTO;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitcs.business.sinsur.dcl.entity.FileInfoDTO;

/**
 * 增员场景
 */
public class DclIncreaseService extends DclIncreaseAndDecreaseCommonService {



    public DclIncreaseService(String cacheKey, String batchId, DclRecordCalDTO dclRecordCalDTO, List<Long> fileBoIds, Table<Long, Long, Long> insurTypeIdPropIdAndItemIdTable) {
        super(cacheKey, batchId, dclRecordCalDTO, fileBoIds, insurTypeIdPropIdAndItemIdTable);
        setSpecificPeriodDate(dclRecordCalDTO.getPeriodEndDate());
    }


    @Override
    protected void filterValidFileBoId(FileInfoDTO dto, String currFileStatus, String lastFileStatus, Set<Long> tmpModifyFileBoIds) {
        // Both branches add to modifyFileBoIds, so every accepted file goes through the shared
        // filter, which drops files whose current-period groups include none of the selected ones.
        // Files not normal last period are accepted without a check, while files normal in both
        // periods need checkInsurTypesSame to return true.
        if (SITStringUtils.equals(currFileStatus, "normal")) {
            if (SITStringUtils.equals(lastFileStatus, "normal")) {
                // 都正常的场景, 按 B 类申报人员的险种组判断
                Map<String, List<DynamicObject>> dclPersonMap = dclPersonDysGroupByFileBoIdAndModifyType.getOrDefault(dto.getBoId(), Collections.emptyMap());
                List<DynamicObject> currDclPersonDys = dclPersonMap.getOrDefault("B", Collections.emptyList());
                if (checkInsurTypesSame(currDclPersonDys)) {
                    modifyFileBoIds.add(dto.getBoId());
                }
            } else {
                // 上期不正常, 直接加入
                modifyFileBoIds.add(dto.getBoId());
            }
        }
    }
}
