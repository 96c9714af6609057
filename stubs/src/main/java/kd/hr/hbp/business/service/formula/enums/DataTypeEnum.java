// Stand-in for the formula engine's item data types.
package kd.hr.hbp.business.service.formula.enums;

/** Data type of a formula item; numeric types are rounded to the item's scale. */
public enum DataTypeEnum {
    NUM("num"), AMOUNT("amount"), TEXT("text"), DATE("date"), BOOLEAN("boolean");

    private final String code;

    DataTypeEnum(String code) {
        this.code = code;
    }

    public boolean isNumeric() {
        return this == NUM || this == AMOUNT;
    }

    /** The type with this code or name (any case), or null. */
    public static DataTypeEnum getDataType(String code) {
        for (DataTypeEnum type : values()) {
            if (type.code.equalsIgnoreCase(code) || type.name().equalsIgnoreCase(code)) {
                return type;
            }
        }
        return null;
    }
}
