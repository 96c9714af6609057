/*
 * Declares the parameters for the status get request. It has a single required list "data" and,
 * unlike the get config, defines no child entries for the list items.
 */
package kd.sit.sitcs.business.model;

import java.util.List;
import java.util.Map;

import kd.sit.sitbp.common.model.ParamConfig;
import kd.sit.sitbp.common.model.TaxDataGetContext;

/**
 * 获取数据状态请求参数配置
 *
 */
public class TaxDataGetStatusParamConfig extends CountryAndSrcTypeConfig<Map<String, Object>, TaxDataGetContext> {

	private static final long serialVersionUID = 1878129267633367490L;

	private static final TaxDataGetStatusParamConfig INSTANCE = new TaxDataGetStatusParamConfig();

	public static TaxDataGetStatusParamConfig getInstance() {
		return INSTANCE;
	}

	/**
	 * Private, so INSTANCE is the only object of this class.
	 */
	private TaxDataGetStatusParamConfig() {
		super(false);
		List<ParamConfig<?>> paramConfigs = this.computeChildrenIfAbsent(16);

		// 数据
		ParamConfig<TaxDataGetContext> data = new ParamConfig<>();
		paramConfigs.add(data);
		data.setDataType("list");
		data.setName("data");
		data.setRequired(true);
	}
}
