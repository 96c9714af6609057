package kd.sit.sitcs.business.api.adapter;

import java.util.Map;

import kd.sit.sitbp.common.api.ParamAdapter;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.TaxCalUnit;

/**
 * 算税-撤回算税参数适配器
 */
public interface TaxCalCancelParamAdapter extends ParamAdapter<TaxCalUnit, Map<String, Object>, TaxCalContext> {
}
