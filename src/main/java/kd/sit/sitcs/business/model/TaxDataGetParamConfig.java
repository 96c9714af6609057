/*
 * Declares the parameters accepted by the tax data get request as a tree of ParamConfig entries.
 * The top level holds a persisted date "payDate", a persisted string "queryMedia" and a required
 * list "data", whose items carry one required child. TaxDataGetHandler reads "queryMedia" in
 * prepareHead and "srcDataKey" from the "data" items in prepareBody.
 */
package kd.sit.sitcs.business.model;

import java.util.List;
import java.util.Map;

import kd.sit.sitbp.common.model.ParamConfig;
import kd.sit.sitbp.common.model.TaxDataGetContext;
import kd.sit.sitbp.common.util.datatype.DataTypeEnum;

/**
 * 获取数据请求参数配置
 *
 */
public class TaxDataGetParamConfig extends CountryAndSrcTypeConfig<Map<String, Object>, TaxDataGetContext> {

	private static final long serialVersionUID = 1878129267633367490L;

	private static final TaxDataGetParamConfig INSTANCE = new TaxDataGetParamConfig();

	public static TaxDataGetParamConfig getInstance() {
		return INSTANCE;
	}

	/**
	 * Protected so that TaxDataStatusUptParamConfig can run this setup and then append its own
	 * entries.
	 */
	protected TaxDataGetParamConfig() {
		super(false);
		List<ParamConfig<?>> paramConfigs = this.computeChildrenIfAbsent(16);

		// 支付日期
		ParamConfig<?> payDate = new ParamConfig<>();
		paramConfigs.add(payDate);
		payDate.setDataType(DataTypeEnum.DATE.name());
		payDate.setName("payDate");
		payDate.setPersist(true);

		// 查询介质
		ParamConfig<?> queryMedia = new ParamConfig<>();
		paramConfigs.add(queryMedia);
		queryMedia.setDataType(DataTypeEnum.STRING.name());
		queryMedia.setName("queryMedia");
		queryMedia.setPersist(true);

		// 数据
		ParamConfig<?> data = new ParamConfig<>();
		paramConfigs.add(data);
		data.setDataType("list");
		data.setName("data");
		data.setRequired(true);

		// 数据子项
		List<ParamConfig<?>> dataChildren = data.computeChildrenIfAbsent(2);
		// This child entry is only marked required; no name or data type is set on it.
		ParamConfig<?> srcDataKey = new ParamConfig<>();
		dataChildren.add(srcDataKey);
		// datakey
		srcDataKey.setRequired(true);
	}
}
