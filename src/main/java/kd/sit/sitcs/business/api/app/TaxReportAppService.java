/*
 * Report service contract resolved per app id: lookUpSitAppReportService asks BizServiceFactory
 * for the app id followed by "TaxReportAppService". Both generate methods work from a calculation
 * context and a calculation mode, while cloneTaxTaskRecord builds a record from an existing one
 * and a guide operation type.
 */
package kd.sit.sitcs.business.api.app;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.common.api.BizService;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.CalOpTypeEnum;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.util.BizServiceFactory;

/**
 * 算税的报告服务
 *
 */
public interface TaxReportAppService extends BizService {

    static TaxReportAppService lookUpSitAppReportService(String appId) {
        return BizServiceFactory.lookup(appId + "TaxReportAppService");
    }

    /**
     * 生成算税记录
     *
     * @param taxReportContext 上下文
     * @param taxTasks         算税任务
     * @param originCalType    计算模式
     */
    void generateTaxCalReport(TaxCalContext taxReportContext, List<TaxTaskEntity> taxTasks, CalOpTypeEnum originCalType);

    /**
     * 生成操作记录
     *
     * @param taxReportContext 上下文
     * @param calOpType        计算模式
     */
    void generateTaxTaskRecord(TaxCalContext taxReportContext, CalOpTypeEnum calOpType);

    /**
     * Takes the old record and a TaxTaskGuideOpEnum, unlike the other methods, which work from a
     * TaxCalContext.
     */
    DynamicObject cloneTaxTaskRecord(DynamicObject oldRecord, TaxTaskGuideOpEnum opTypeEnum);
}
