/*
 * Converts raw salary parameters in the fixed parameters into typed fields on the tax calculation
 * context.
 */
package kd.sit.sitcs.business.model;

import java.util.Map;

import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * 计算（取消）代缴个税参数解析服务基类
 */
public abstract class BaseTaxCalSalaryParamAdapter extends BaseTaxCalParamAdapter {

    /**
     * Each raw key is removed as it is read. Currency is stored as rawCurrencyId so that
     * prepareHead's currencyId, which comes from the country's app, does not overwrite it.
     */
    @Override
    protected void decorateParamContext(TaxCalContext taxCalContext, Map<String, Object> rawParams) {
        // 国家
        taxCalContext.setCountry(BaseDataConverter.convert(taxCalContext.removeFixParam("country"), Long.class));
        // 操作员
        taxCalContext.setOperator(BaseDataConverter.convert(taxCalContext.removeFixParam("operator"), Long.class));
        // 币种
        taxCalContext.addFixParam("rawCurrencyId", BaseDataConverter.convert(taxCalContext.removeFixParam("currency"), Long.class));
    }
}
