package kd.sit.sitcs.business.api.app;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.service.formula.cal.vo.AddSumVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultVO;
import kd.sit.sitbp.common.api.BizService;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.TaxCalUnit;
import kd.sit.sitbp.common.model.TaxDataWrapper;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.BizServiceFactory;

public interface TaxCalAppService extends BizService {


    /**
     * The service is registered under the app id followed by "TaxCalAppService", so each app
     * supplies its own implementation.
     */
    static TaxCalAppService lookUpTaxCalAppService(String appId) {
        return BizServiceFactory.lookup(appId + "TaxCalAppService");
    }

    /**
     * 算税任务记录锁定文件版本号
     *
     * @param taxCalContext 上下文
     * @param taxTask       算税任务
     * @param taxCalUnitMap 算税单元
     */
    void confirmFileVersion(TaxCalContext taxCalContext, TaxTaskEntity taxTask, Map<String, TaxCalUnit> taxCalUnitMap);

    /**
     * 参数覆盖至原始数据
     *
     * @param taxCalContext 上下文
     * @param taxTask       算税任务
     * @param taxCalUnitMap 算税单元
     */
    void mergeParamToRawData(TaxCalContext taxCalContext, TaxTaskEntity taxTask, Map<String, TaxCalUnit> taxCalUnitMap);

    /**
     * 原始数据合并至算税数据
     *
     * @param taxCalContext 上下文
     * @param taxTask       算税任务
     * @param taxCalUnitMap 算税单元
     */
    void mergeRawDataToTaxData(TaxCalContext taxCalContext, TaxTaskEntity taxTask, Map<String, TaxCalUnit> taxCalUnitMap);

    /**
     * 算税数据拆分回写至源数据
     *
     * @param taxCalContext 上下文
     * @param taxTask       算税任务
     * @param cacheBatchWrapper       算税单元
     */
    void splitTaxDataToSrc(TaxCalContext taxCalContext, TaxTaskEntity taxTask, BatchResult<TaxCalUnit> cacheBatchWrapper);


    /**
     * 初始化操作记录
     * @param taxCalContext 上下文
     * @param taxTask       算税任务
     * @param taxCalUnitMap 算税单元
     */
    void initOpRecord(TaxCalContext taxCalContext, TaxTaskEntity taxTask,
                      Map<String, TaxCalUnit> taxCalUnitMap);

    /**
     * 保存临时数据到算税结果表
     * @param taxCalContext 上下文
     * @param taxTask       算税任务
     * @param taxCalUnitMap 算税单元
     */
    void saveTaxCalData(TaxCalContext taxCalContext, TaxTaskEntity taxTask, Map<String, TaxCalUnit> taxCalUnitMap);

    /**
     * Looks up the basic raw tax data records for the given source data keys.
     */
    List<DynamicObject> queryTaxRawDataBasicBySrcDataKey(TaxCalContext taxCalContext, List<String> srcDataKeys);

    /**
     * Rebuilds state in the given context from cached data.
     */
    void recoveryFromCache(TaxCalContext taxCalContext);


    /**
     * Assembles the calculation formulas into the given context.
     */
    void assembleCalFormula(TaxCalContext taxCalContext);

    /**
     * Merges the accumulation results into the accumulator records held in the two maps.
     */
    void mergeResultToAcc(Map<String, AddSumVO> addSumVoMap, Map<String, DynamicObject> taxCalAccMap, Map<String, DynamicObject> taxAccMap);

    /**
     * Writes each entity's calculation result into the wrapped tax data for the given algorithm
     * id.
     */
    void mergeResultToTaxData(TaxCalContext taxCalContext, Map<String, CalResultVO> entityCalResultMap, TaxDataWrapper taxDataWrapper, Long calAlgoId);

    /**
     * Checks file information for every calculation unit of the task.
     */
    void validateFileInfo(TaxCalContext taxCalContext, TaxTaskEntity taxTask, Map<String, TaxCalUnit> calUnitMap);

    /**
     * Checks data information for every calculation unit of the task.
     */
    void validateDataInfo(TaxCalContext taxCalContext, TaxTaskEntity taxTask, Map<String, TaxCalUnit> calUnitMap);

    /**
     * Updates the task reference counts held in the context.
     */
    void updateTaskRefNum(TaxCalContext taxCalContext);
}
