// Stand-in for the formula engine's item (variable or result) description.
package kd.hr.hbp.business.service.formula.cal.vo;

import java.math.RoundingMode;

import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;

public class CalItemVO {
    private String name;
    private String uniqueCode;
    private RoundingMode roundingMode;
    private int dataLength;
    private DataTypeEnum dataType;
    private int scale;

    public void setName(String name) {
        this.name = name;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public RoundingMode getRoundingMode() {
        return roundingMode;
    }

    public void setRoundingMode(RoundingMode roundingMode) {
        this.roundingMode = roundingMode;
    }

    public void setDataLength(int dataLength) {
        this.dataLength = dataLength;
    }

    public DataTypeEnum getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeEnum dataType) {
        this.dataType = dataType;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
