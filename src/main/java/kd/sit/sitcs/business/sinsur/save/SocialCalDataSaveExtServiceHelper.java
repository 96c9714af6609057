/*
 * Runs the two extension points around saving social-insurance calculation results. Each entry
 * point builds an SDK event, wraps a default service instance in an HR plugin proxy keyed by the
 * extension point's full method name, and passes a callback to callReplaceIfPresent that fires the
 * event on the target. The two methods share no state and can be called in any order. Any
 * exception raised inside either one is logged rather than thrown.
 */
package kd.sit.sitcs.business.sinsur.save;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.sit.sitcs.business.extpoint.sinsurcal.IBeforeSocialCalDataSaveExtService;
import kd.sdk.sit.sitcs.business.extpoint.sinsurcal.ISocialCalDataSave;
import kd.sdk.sit.sitcs.common.events.sinsurcal.AfterSocialCalDataSaveEvent;
import kd.sdk.sit.sitcs.common.events.sinsurcal.BeforeSocialCalDataSaveEvent;

/**
 * 社保计算结果数据保存扩展服务助手。
 * 提供在社保计算结果数据保存前后的扩展事件处理方法。
 * <p>此类无法实例化。</p>
 */
class SocialCalDataSaveExtServiceHelper {

    private static final Log log = LogFactory.getLog(SocialCalDataSaveExtServiceHelper.class);

    private SocialCalDataSaveExtServiceHelper() {
    }

    /**
     * 社保计算结果数据保存前的扩展事件处理方法。
     *
     * @param calPersonDys 本次保存的人员社保计算结果数据
     */
    public static void invokeWhenSocialCalDataSave(List<DynamicObject> calPersonDys) {
        // A null or empty list returns before any event or proxy is built, so the pre-save
        // extension only runs when there is at least one row.
        if (CollectionUtils.isEmpty(calPersonDys)) {
            return;
        }

        try {
            // 保存事件
            BeforeSocialCalDataSaveEvent event = new BeforeSocialCalDataSaveEvent(calPersonDys);

            IBeforeSocialCalDataSaveExtService extService = new BeforeSocialCalDataSaveExtService();

            // The key string is the interface's full class name joined to the method name
            // beforeSocialCalDataSave with '#'.
            HRPluginProxy<IBeforeSocialCalDataSaveExtService> hrPluginProxy = HRPlugInProxyFactory.create(
                    extService,
                    IBeforeSocialCalDataSaveExtService.class,
                    "kd.sdk.sit.sitcs.business.extpoint.sinsurcal.IBeforeSocialCalDataSaveExtService#beforeSocialCalDataSave",
                    null);

            // The lambda returns null to fit the function shape that callReplaceIfPresent takes,
            // and that result is not read here.
            hrPluginProxy.callReplaceIfPresent(target -> {
                target.beforeSocialCalDataSave(event);
                return null;
            });


        } catch (Exception exception) {
            // Failures in event creation, proxy creation or the extension itself are logged and
            // swallowed, so the exception never reaches the caller.
            log.error("SocialCalDataSaveExtServiceHelper.saveSocialDetail: ", exception);
        }
    }

    /**
     * 社保计算结果数据保存后的扩展事件处理方法。
     *
     * @param recordId 用于获取缓存的记录标识
     * @param taskId   任务主键
     */
    public static void invokeAfterSocialCalDataSave(String recordId, Long taskId) {
        // Unlike the pre-save hook there is no input guard. recordId selects the app cache, and
        // the extendParams map stored under that key travels with taskId into the event.
        try {
            // 获取 AppCache
            IAppCache appCache = AppCache.get(recordId);
            // 提取缓存中的扩展参数
            Map<String, Object> extendParams = appCache.get("extendParams", Map.class);
            // 构造保存后的事件
            AfterSocialCalDataSaveEvent event = new AfterSocialCalDataSaveEvent(taskId, extendParams);

            ISocialCalDataSave extService = new AfterSocialCalDataSaveExtService();


            HRPluginProxy<ISocialCalDataSave> hrPluginProxy = HRPlugInProxyFactory.create(
                    extService,
                    ISocialCalDataSave.class,
                    "kd.sdk.sit.sitcs.business.extpoint.sinsurcal.ISocialCalDataSave#afterSocialCalDataSave",
                    null);

            hrPluginProxy.callReplaceIfPresent(target -> {
                target.afterSocialCalDataSave(event);
                return null;
            });


        } catch (Exception exception) {
            // As in the pre-save hook, errors are logged and not rethrown.
            log.error("SocialCalDataSaveExtServiceHelper.updateRecordCalNum: ", exception);
        }
    }

}
