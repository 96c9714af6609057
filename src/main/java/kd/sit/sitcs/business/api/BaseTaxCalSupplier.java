/*
 * Resolves a tax calculation task through a pluggable supplier: the static supply finds an
 * extension of the given supplier interface for the task's type and delegates to that extension's
 * instance supply.
 */
package kd.sit.sitcs.business.api;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.extension.ExtensionFactory;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitcs.business.task.BaseTaxCalTask;

public interface BaseTaxCalSupplier {

    /**
     * 获取税算取数下一个任务
     *
     * @param clazz         父类
     * @param taskEntity    算税任务
     * @param taxCalContext 算税上下文
     * @param keyList       字段
     * @return 任务
     */
    static BaseTaxCalTask supply(Class<? extends BaseTaxCalSupplier> clazz, TaxTaskEntity taskEntity, TaxCalContext taxCalContext, List<?> keyList) {
        try {
            ExtensionFactory<? extends BaseTaxCalSupplier> extensionFactory = ExtensionFactory.getExtensionFacotry(clazz);
            // The key is the interface's simple name followed by the task type, so each task type
            // needs its own extension per supplier interface.
            BaseTaxCalSupplier supplier = extensionFactory.getExtension(clazz.getSimpleName() + taskEntity.getTaxTaskType());
            return supplier.supply(taxCalContext, taskEntity, keyList);
        } catch (Exception e) {
            // Any failure, including one thrown by the supplier itself, is logged with its cause
            // and replaced by a localized KDBizException that does not carry the cause.
            taxCalContext.logError("unsupported task type " + taskEntity.getTaxTaskType() + " - " + clazz.getSimpleName(), e);
            throw new KDBizException(ResManager.loadKDString("不支持的任务类型", "TaxCalTaskSupplier_100", "sit-sitcs-business", new Object[0]));
        }
    }

    /**
     * 创建新任务
     *
     * @param taxCalContext 算税上下文
     * @param taskEntity    算税任务
     * @param keys          字段
     * @return 任务
     */
    BaseTaxCalTask supply(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, List<?> keys);
}
