// Stand-in for the suite's insurance item configuration of a standard.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;

/**
 * One insurance item of a standard: welfare type, item, type attribute, data type, rule text, name
 * and data source.
 */
public class InsuredParamConfigResultDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    public Long welfareTypeId;
    public Long insuredItemId;
    public Long insuranceProId;
    public Long dataTypeId;
    public String calRule;
    public String name;
    public String dataSrc;

    public Long getWelfareTypeId() {
        return welfareTypeId;
    }

    public Long getInsuredItemId() {
        return insuredItemId;
    }

    public Long getInsuranceProId() {
        return insuranceProId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public String getCalRule() {
        return calRule;
    }

    public String getName() {
        return name;
    }

    public String getDataSrc() {
        return dataSrc;
    }

    @Override
    public String toString() {
        return "InsuredParamConfigResultDTO{type=" + welfareTypeId + ", item=" + insuredItemId + ", attr=" + insuranceProId
                + ", dataType=" + dataTypeId + ", calRule=" + calRule + ", name=" + name + ", src=" + dataSrc + "}";
    }
}
