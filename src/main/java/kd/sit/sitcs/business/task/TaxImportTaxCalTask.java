/*
 * Runs one batch of the tax calculation for imported payout data. queryData turns a batch of
 * source-data keys into calculation units taken from the shared TaxCalContext, then loads their
 * calculation elements, validates them, confirms file versions and merges parameters. handleData
 * drops units the context has recorded as failed, optionally merges raw data into tax data,
 * initialises operation records and saves. Both methods stop early when the context reports
 * failure or the task has been terminated. The nested Supplier builds a task and hands it its
 * keys.
 */
package kd.sit.sitcs.business.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.sitbp.business.formula.builder.BaseFormulaNodeItemBuilder;
import kd.sit.sitbp.common.api.BizMessage;
import kd.sit.sitbp.common.api.DataBatch;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.TaxCalUnit;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitcs.business.api.TaxCalTaskSupplier;
import kd.sit.sitcs.business.api.app.TaxCalAppService;

/**
 * 导入发放数据任务线程<br>
 */
public class TaxImportTaxCalTask extends BaseTaxCalTask {
    /**
     * Default logger, passed to the base class by the two-argument constructor.
     */
    private static final Log LOGGER=LogFactory.getLog(TaxImportTaxCalTask.class);

    public TaxImportTaxCalTask(TaxTaskEntity taskEntity, TaxCalContext taxCalContext) {
        super(taskEntity, taxCalContext, LOGGER);
    }

    public TaxImportTaxCalTask(TaxTaskEntity taskEntity, TaxCalContext taxCalContext, Log logger) {
        super(taskEntity, taxCalContext, logger);
    }

    @Override
    protected List<TaxCalUnit> queryData(String batchKey, List<?> keys) {
        // A failed context or a terminated task yields an empty batch, so no lookups or
        // validations run.
        if(!taxCalContext.isSuccess()||isTerminated()){
            return Lists.newArrayList();
        }
        // The batch keys are read as source-data keys, which bizDataOf maps to calculation units
        // keyed by the same strings.
        List<String> srcDataKeys = (List<String>)keys;
        effectLogger.start("queryData");
        Map<String,TaxCalUnit> result = taxCalContext.bizDataOf(srcDataKeys);
        String appId = taxCalContext.getAppId();
        TaxCalAppService taxCalAppService = TaxCalAppService.lookUpTaxCalAppService(appId);
        effectLogger.start("queryItemData");
        // Every later step receives this same result map, so each step works on the units filled
        // in by the ones before it. The order matters: item elements are loaded before data
        // validation, and the file version is confirmed before file validation and the second
        // element query.
        BaseFormulaNodeItemBuilder.getInstance("TI").queryCalElements(taxCalContext,taskEntity,result,null);
        effectLogger.end("queryItemData");
        taxCalAppService.validateDataInfo(taxCalContext,taskEntity,result);
        effectLogger.start("confirmFileVersion");
        taxCalAppService.confirmFileVersion(taxCalContext,taskEntity,result);
        effectLogger.end("confirmFileVersion");
        taxCalAppService.validateFileInfo(taxCalContext,taskEntity,result);
        effectLogger.start("confirmFileVersion");
        // Unlike the first element query, which passes null, this one names its fields explicitly;
        // two of them are built from the app id, for example appId + "_employment$id".
        BaseFormulaNodeItemBuilder.getInstance("TF").queryCalElements(taxCalContext,taskEntity,result,
                Sets.newHashSet("id","boid","taxunit.id","org.id"
                        ,appId+"_employment$id"
                        ,appId+"_employment$taxpayertype.id"
                        ,"iit_person$id"
                ));
        effectLogger.end("confirmFileVersion");
        effectLogger.start("mergeParamToRawData");
        taxCalAppService.mergeParamToRawData(taxCalContext,taskEntity,result);
        effectLogger.end("mergeParamToRawData");
        effectLogger.end("queryData");
        // The returned list is a new list built from the map's values once every step has run.
        return new ArrayList<>(result.values());
    }

    @Override
    protected BatchResult<TaxCalUnit> handleData(DataBatch<TaxCalUnit> dataBatch) {
        effectLogger.start("handleData");
        List<TaxCalUnit> dataList = dataBatch.getDataList();
        // On failure or termination the whole batch is reported unsuccessful, with all of its
        // units.
        if(!taxCalContext.isSuccess()||isTerminated()){
            return new BatchResult<>(false,dataList);
        }
        // In validate mode the batch counts as successful without anything being merged or saved.
        if(taxCalContext.isValidate()){
            return new BatchResult<>(true,dataList);
        }
        TaxCalAppService taxCalAppService = TaxCalAppService.lookUpTaxCalAppService(taxCalContext.getAppId());
        // Units are keyed by source-data key, and a duplicate key keeps the first unit. dataMap is
        // a separate map, so removing entries below leaves dataList, the list returned in the
        // result, unchanged.
        Map<String,TaxCalUnit> dataMap = dataList.stream().collect(Collectors.toMap(TaxCalUnit::getSrcDataKey,e->e,(k1, k2) -> k1));
        Map<String,BizMessage> bizFailMsg = taxCalContext.bizFailMsg();
        if(!CollectionUtils.isEmpty(bizFailMsg)){
            // Units whose keys have a failure message in the context are logged and left out of
            // saving.
            for(Map.Entry<String,BizMessage> entry:bizFailMsg.entrySet()){
                effectLogger.log("remove fail record["+entry.getKey()+"] before handle data for "+entry.getValue().getMessage());
                dataMap.remove(entry.getKey());
            }
        }
        // If no units remain or the task was terminated, the batch still reports success but
        // nothing is saved.
        if(CollectionUtils.isEmpty(dataMap)||isTerminated()){
            return new BatchResult<>(true,dataList);
        }
        if(taxCalContext.isMergeRawData()){
            effectLogger.start("mergeRawDataToTaxData");
            taxCalAppService.mergeRawDataToTaxData(taxCalContext,taskEntity,dataMap);
            effectLogger.end("mergeRawDataToTaxData");
        }
        effectLogger.start("initOpRecord");
        taxCalAppService.initOpRecord(taxCalContext,taskEntity,dataMap);
        effectLogger.end("initOpRecord");
        // Termination is checked again here, so a task stopped after initOpRecord has initialised
        // operation records without saving the tax data.
        if(isTerminated()){
            return new BatchResult<>(true,dataList);
        }
        effectLogger.start("saveTaxCalData");
        taxCalAppService.saveTaxCalData(taxCalContext,taskEntity,dataMap);
        effectLogger.end("saveTaxCalData");
        effectLogger.end("handleData");
        return new BatchResult<>(true,dataList);
    }

    public static class Supplier implements TaxCalTaskSupplier {

        @Override
        public BaseTaxCalTask supply(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, List<?> keys) {
            TaxImportTaxCalTask taxCalTask = new TaxImportTaxCalTask(taskEntity,taxCalContext);
            // The task is built with the default logger, and the keys are passed to addData
            // together with 500.
            taxCalTask.addData(500,keys);
            return taxCalTask;
        }
    }
}
