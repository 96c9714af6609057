/*
 * Extends the get parameter config with a required, persisted string "status" for the status save
 * request.
 */
package kd.sit.sitcs.business.model;

import java.util.List;

import kd.sit.sitbp.common.model.ParamConfig;
import kd.sit.sitbp.common.util.datatype.DataTypeEnum;

/**
 * 状态保存api参数配置
 *
 */
public class TaxDataStatusUptParamConfig extends TaxDataGetParamConfig {

	private static final long serialVersionUID = 6135110849560799295L;

	private static final TaxDataStatusUptParamConfig INSTANCE = new TaxDataStatusUptParamConfig();

	public static TaxDataStatusUptParamConfig getInstance() {
		return INSTANCE;
	}

	private TaxDataStatusUptParamConfig() {
		// The implicit parent constructor has already added "payDate", "queryMedia" and "data", so
		// "status" is added after them.
		List<ParamConfig<?>> paramConfigs = this.computeChildrenIfAbsent(16);

		// 状态
		ParamConfig<?> status = new ParamConfig<>();
		paramConfigs.add(status);
		status.setDataType(DataTypeEnum.STRING.name());
		status.setName("status");
		status.setRequired(true);
		status.setPersist(true);

	}

}
