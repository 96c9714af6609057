/*
 * No-op implementation of the pre-save extension interface, which DclPersonExtServiceHelper gives
 * to the plugin proxy as its built-in service.
 */
package kd.sit.sitcs.business.sinsur.dcl.extservice;

import kd.sdk.sit.sitcs.business.extpoint.sinsurdcl.IDclPersonDataSaveBeforeExtService;
import kd.sdk.sit.sitcs.common.events.sinsurdcl.DclPersonDataSaveBeforeEvent;

/**
 * 增减员计算记录保存前扩展点
 *
 */
public class DclPersonDataSaveBeforeExtService implements IDclPersonDataSaveBeforeExtService {

    @Override
    public void dclPersonDataSaveBefore(DclPersonDataSaveBeforeEvent event) {
        // 默认实现不做处理
    }
}
