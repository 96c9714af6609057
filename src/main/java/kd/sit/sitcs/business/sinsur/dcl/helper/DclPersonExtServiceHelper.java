/*
 * Gives extension plugins a chance to act on declaration person records before they are saved. It
 * wraps the records in an event and builds a plugin proxy around the no-op default service under
 * the extension point id. It then calls through callReplaceIfPresent. Any exception is logged and
 * swallowed so the caller's save continues, and the elapsed time is logged.
 */
package kd.sit.sitcs.business.sinsur.dcl.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.sit.sitcs.business.extpoint.sinsurdcl.IDclPersonDataSaveBeforeExtService;
import kd.sdk.sit.sitcs.common.events.sinsurdcl.DclPersonDataSaveBeforeEvent;
import kd.sit.sitcs.business.sinsur.dcl.extservice.DclPersonDataSaveBeforeExtService;

/**
 * 增减员计算记录保存前扩展点辅助工具类
 *
 */
public class DclPersonExtServiceHelper {

    private static final Log log = LogFactory.getLog(DclPersonExtServiceHelper.class);

    /**
     * Static-only utility; the private constructor stops instances from being created.
     */
    private DclPersonExtServiceHelper() {
    }

    public static void dclPersonDataSaveBefore(List<DynamicObject> dclPersonDys) {

        // A null or empty list returns before any logging or proxy work.
        if (CollectionUtils.isEmpty(dclPersonDys)) {
            return;
        }

        long beginTime = System.currentTimeMillis();
        log.info("DclPersonExtServiceHelper.dclPersonDataSaveBefore: begin to call ext service.");

        try {
            // 构建事件对象
            DclPersonDataSaveBeforeEvent event = new DclPersonDataSaveBeforeEvent(dclPersonDys);
            // 调用扩展点
            IDclPersonDataSaveBeforeExtService extService = new DclPersonDataSaveBeforeExtService();
            // The third argument names the extension point as interface#method; the fourth is
            // passed as null.
            HRPluginProxy<IDclPersonDataSaveBeforeExtService> hrPluginProxy =
                    HRPlugInProxyFactory.create(extService, IDclPersonDataSaveBeforeExtService.class,
                            "kd.sdk.sit.sitcs.business.extpoint.sinsurdcl.IDclPersonDataSaveBeforeExtService#dclPersonDataSaveBefore",
                            null);
            // The callback must return a value, so it returns null once the event has been handed
            // to the service.
            hrPluginProxy.callReplaceIfPresent(service -> {
                service.dclPersonDataSaveBefore(event);
                return null;
            });
        } catch (Exception exception) {
            // Failures are logged and not rethrown, so a failing extension never stops the save
            // that follows.
            log.error("DclPersonExtServiceHelper.dclPersonDataSaveBefore: ", exception);
        }

        long endTime = System.currentTimeMillis();
        log.info("DclPersonExtServiceHelper.dclPersonDataSaveBefore: end to call ext service, and it costs {} milli seconds.", endTime - beginTime);

    }
}
