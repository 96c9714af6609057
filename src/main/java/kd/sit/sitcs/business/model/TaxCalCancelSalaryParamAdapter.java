/*
 * Cancel-side salary parameter adapter, exposed as a TaxCalCancelParamAdapter, that reuses the
 * base salary conversion of country, operator and currency unchanged.
 */
package kd.sit.sitcs.business.model;

import java.util.Map;

import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitcs.business.api.adapter.TaxCalCancelParamAdapter;

/**
 * 外部HR系统取消计算代缴个税参数解析端
 */
public class TaxCalCancelSalaryParamAdapter extends BaseTaxCalSalaryParamAdapter implements TaxCalCancelParamAdapter {

    @Override
    protected void decorateParamContext(TaxCalContext taxCalContext, Map<String, Object> rawParams) {
        super.decorateParamContext(taxCalContext, rawParams);
    }
}
