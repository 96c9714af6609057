/*
 * The cancel variant of the local calculation task, together with a Supplier that builds one for a
 * given list of keys.
 */
package kd.sit.sitcs.business.task;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitcs.business.api.TaxCalCancelTaskSupplier;

/**
 * 本地计算-取消计算任务
 *
 */
public class LocalCalCancelTaxCalTask extends LocalCalTaxCalTask {

    private static final Log LOGGER = LogFactory.getLog(LocalCalCancelTaxCalTask.class);

    public LocalCalCancelTaxCalTask(TaxTaskEntity taskEntity, TaxCalContext taxCalContext) {
        // Passes this class's own log, so the inherited effect logger writes under it.
        super(taskEntity, taxCalContext, LOGGER);
    }

    public static class Supplier implements TaxCalCancelTaskSupplier {

        @Override
        public BaseTaxCalTask supply(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, List<?> keys) {
            LocalCalCancelTaxCalTask taxCalTask = new LocalCalCancelTaxCalTask(taskEntity, taxCalContext);
            // The keys are added with the constant 500 before the task is handed back to the
            // caller.
            taxCalTask.addData(500, keys);
            return taxCalTask;
        }
    }

}
