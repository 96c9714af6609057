package kd.sit.sitcs.business.api.adapter;

import java.util.Map;

import kd.sit.sitbp.common.api.ParamAdapter;
import kd.sit.sitbp.common.model.TaxDataGetContext;

/**
 * 基础-取数子类参数适配器
 *
 */
public interface TaxDataGetParamAdapter extends ParamAdapter<Map<String, Object>, Map<String, Object>, TaxDataGetContext> {
}
