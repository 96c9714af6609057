/*
 * Base for multi-threaded tax calculation tasks over TaxCalUnit items. The constructor sets up an
 * effect logger tagged with the concrete subclass name and the task number. It also stamps the
 * task's local-calculation flag onto the calculation units that belong to this task. Subclasses
 * share the stored context and task entity and can override the process handler.
 */
package kd.sit.sitcs.business.task;

import java.util.Map;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.sitbp.common.api.ProcessHandler;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.EffectLogger;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.TaxCalUnit;
import kd.sit.sitbp.common.util.async.model.assign.AssignMultiThreadTask;

/**
 * 税务计算任务基类
 */
public abstract class BaseTaxCalTask extends AssignMultiThreadTask<TaxCalUnit> {

    protected final TaxCalContext taxCalContext;
    protected final TaxTaskEntity taskEntity;
    protected EffectLogger effectLogger;

    protected BaseTaxCalTask(TaxTaskEntity taskEntity, TaxCalContext taxCalContext, Log log) {
        super();
        this.taskEntity = taskEntity;
        this.taxCalContext = taxCalContext;
        // getClass() resolves to the subclass, so a LocalCalCancelTaxCalTask logs under that name.
        // Both taskEntity and taxCalContext are dereferenced during construction, so neither may
        // be null.
        effectLogger = new EffectLogger(getClass().getSimpleName(), taskEntity.getNumber(), log);

        Map<String, TaxCalUnit> calUnitMap = taxCalContext.bizData();
        if (!CollectionUtils.isEmpty(calUnitMap)) {
            Map<Long, Long> taskOfTaxUnitMap = taxCalContext.getTaxTaskOfTaxUnitMap();
            for (Map.Entry<String, TaxCalUnit> entry : calUnitMap.entrySet()) {
                // A unit is tagged only when its tax unit maps to this task's id. With taxUnitId 7
                // and a map entry from 7 to 100, task 100 sets isLocalCal, while task 101 leaves
                // the unit untouched; a tax unit missing from the map is never tagged.
                if (Objects.equals(taskOfTaxUnitMap.get(entry.getValue().getTaxUnitId()), taskEntity.getId())) {
                    entry.getValue().setExtraParam("isLocalCal", taskEntity.isLocalCal());
                }
            }
        }
    }

    protected boolean isTerminated() {
        // A null context counts as terminated.
        return taxCalContext == null || taxCalContext.isTerminated();
    }

    protected ProcessHandler openProcessHandler() {
        return ProcessHandler.DEFAULT;
    }

}
