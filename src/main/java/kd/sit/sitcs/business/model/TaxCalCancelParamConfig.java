/*
 * Declares the cancel-calculation parameter mapping on top of the required srcType and country. It
 * adds an optional validate flag, a required task number, an optional task name, a required pay
 * date and a required data list, with operation logging enabled.
 */
package kd.sit.sitcs.business.model;

import java.util.List;

import kd.sit.sitbp.common.model.ParamConfig;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.TaxCalUnit;
import kd.sit.sitbp.common.util.datatype.DataTypeEnum;

/**
 * 外部HR系统（薪酬档案）取消计算传参映射
 */
public class TaxCalCancelParamConfig extends CountryAndSrcTypeConfig<TaxCalUnit, TaxCalContext> {

    private static final long serialVersionUID = 1878129267633367490L;
    /**
     * Eagerly built singleton. The private constructor leaves getInstance as the only way to
     * obtain it.
     */
    private static final TaxCalCancelParamConfig INSTANCE = new TaxCalCancelParamConfig();

    public static TaxCalCancelParamConfig getInstance() {
        return INSTANCE;
    }

    private TaxCalCancelParamConfig() {
        // true turns on the operation log requirement passed to the base config.
        super(true);
        List<ParamConfig<?>> paramConfigs = computeChildrenIfAbsent(16);
        // 是否校验
        ParamConfig<?> validate = new ParamConfig();
        paramConfigs.add(validate);
        validate.setDataType(DataTypeEnum.BOOLEAN.name());
        validate.setName("validate");
        validate.setRequired(false);
        validate.setPersist(true);
        // 计算任务编号
        ParamConfig<?> calTaskNumber = new ParamConfig();
        paramConfigs.add(calTaskNumber);
        calTaskNumber.setDataType(DataTypeEnum.STRING.name());
        calTaskNumber.setName("calTaskNumber");
        calTaskNumber.setRequired(true);
        calTaskNumber.setPersist(true);
        // 计算任务描述
        ParamConfig<?> calTaskName = new ParamConfig();
        paramConfigs.add(calTaskName);
        calTaskName.setDataType(DataTypeEnum.STRING.name());
        calTaskName.setName("calTaskName");
        calTaskName.setPersist(true);
        // 支付日期
        ParamConfig<?> payDate = new ParamConfig();
        paramConfigs.add(payDate);
        payDate.setDataType(DataTypeEnum.DATE.name());
        payDate.setName("payDate");
        payDate.setRequired(true);
        payDate.setPersist(true);
        // 数据
        ParamConfig<?> data = new ParamConfig();
        paramConfigs.add(data);
        data.setDataType("list");
        data.setName("data");
        data.setRequired(true);
    }

    @Override
    protected void standardValidate(TaxCalContext apiParam) {
        super.standardValidate(apiParam);
    }
}
