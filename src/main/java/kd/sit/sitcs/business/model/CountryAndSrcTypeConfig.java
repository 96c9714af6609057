/*
 * Root mapping config that declares srcType and country as required, persisted entry parameters
 * for integration APIs, so every subclass starts from these two.
 */
package kd.sit.sitcs.business.model;

import java.util.List;

import kd.sit.sitbp.common.model.ApiParam;
import kd.sit.sitbp.common.model.BaseMapRootConfig;
import kd.sit.sitbp.common.model.ParamConfig;
import kd.sit.sitbp.common.util.datatype.DataTypeEnum;

/**外部HR系统集成接口参数--入口数据映射根节点，包含国家和数据来源类型*/
public class CountryAndSrcTypeConfig<R, T extends ApiParam<R>> extends BaseMapRootConfig<T> {

	private static final long serialVersionUID = -352675881917000387L;

	/**
	 * requireOpLog is passed straight to the base config.
	 */
	protected CountryAndSrcTypeConfig(boolean requireOpLog) {
		super(requireOpLog);
		List<ParamConfig<?>> paramConfigs = computeChildrenIfAbsent(16);
		ParamConfig<?> srcType = new ParamConfig();
        paramConfigs.add(srcType);
        srcType.setDataType(DataTypeEnum.STRING.name());
        srcType.setName("srcType");
		srcType.setPersist(true);
		srcType.setRequired(true);
		
		// Unlike srcType, country is given no data type in this config.
		ParamConfig<?> country = new ParamConfig();
        paramConfigs.add(country);
        country.setName("country");
        country.setPersist(true);
        country.setRequired(true);
	}
	
}
