/*
 * Picks the files that need a decrease declaration, considering only files whose current status is
 * "seal". Base info is read at the last period's end date, which the constructor sets, and the
 * shared flow in DclIncreaseAndDecreaseCommonService does the rest.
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

public class DclDecreaseService extends DclIncreaseAndDecreaseCommonService {

    public DclDecreaseService(String cacheKey, String batchId, DclRecordCalDTO dclRecordCalDTO, List<Long> fileBoIds, Table<Long, Long, Long> insurTypeIdPropIdAndItemIdTable) {
        super(cacheKey, batchId, dclRecordCalDTO, fileBoIds, insurTypeIdPropIdAndItemIdTable);
        setSpecificPeriodDate(dclRecordCalDTO.getLastPeriodEndDate());
    }


    @Override
    protected void filterValidFileBoId(FileInfoDTO dto, String currFileStatus, String lastFileStatus, Set<Long> tmpModifyFileBoIds) {
        // A file sealed now and normal last period goes into modifyFileBoIds, and is later dropped
        // if none of its last-period groups is selected. Otherwise its type "A" records are
        // checked, and an accepted file goes into the temporary set. The shared flow adds that set
        // after its group filter, so those files skip the filter.
        if (SITStringUtils.equals(currFileStatus, "seal")) {
            if (!SITStringUtils.equals(lastFileStatus, "normal")) {
                Map<String, List<DynamicObject>> dclPersonMap = dclPersonDysGroupByFileBoIdAndModifyType.getOrDefault(dto.getBoId(), Collections.emptyMap());
                List<DynamicObject> currDclPersonDys = dclPersonMap.getOrDefault("A", Collections.emptyList());
                if (checkInsurTypesSame(currDclPersonDys)) {
                    tmpModifyFileBoIds.add(dto.getBoId());
                }
            } else {
                modifyFileBoIds.add(dto.getBoId());
            }
        }
    }

}
