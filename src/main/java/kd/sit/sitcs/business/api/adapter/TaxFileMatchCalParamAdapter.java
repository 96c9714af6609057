package kd.sit.sitcs.business.api.adapter;

/**
 * 文件-匹配算税的参数适配器
 *
 */
public interface TaxFileMatchCalParamAdapter extends TaxDataGetParamAdapter {
}
