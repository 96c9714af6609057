/*
 * Cancel counterpart of TaxImportTaxCalTask: it inherits all of that task's data handling and only
 * supplies its own logger.
 */
package kd.sit.sitcs.business.task;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitcs.business.api.TaxCalCancelTaskSupplier;

public class TaxImportCancelTaxCalTask extends TaxImportTaxCalTask {


    private static final Log LOGGER = LogFactory.getLog(TaxImportCancelTaxCalTask.class);
    public TaxImportCancelTaxCalTask(TaxTaskEntity taxTaskEntity, TaxCalContext taxCalContext) {
        super(taxTaskEntity, taxCalContext, LOGGER);
    }

    /**
     * Exposed through TaxCalCancelTaskSupplier; like the other suppliers, it passes 500 with the
     * keys to addData.
     */
    public static class Supplier implements TaxCalCancelTaskSupplier {
        @Override
        public BaseTaxCalTask supply(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, List<?> keys) {
            TaxImportCancelTaxCalTask taxCalTask = new TaxImportCancelTaxCalTask(taskEntity, taxCalContext);
            taxCalTask.addData(500, keys);
            return taxCalTask;
        }

    }
}
