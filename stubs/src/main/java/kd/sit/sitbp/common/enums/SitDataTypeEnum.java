// Stand-in for the suite's item data types (datatype base data).
package kd.sit.sitbp.common.enums;

import java.util.Objects;

/** Data types by the id of their datatype base data row. */
public enum SitDataTypeEnum {
    TEXT(1010L), NUMBER(1020L), AMOUNT(1030L), DATE(1040L);

    private final Long id;

    SitDataTypeEnum(Long id) {
        this.id = id;
    }

    /** The type of the id; an unknown or missing id reads as TEXT. */
    public static SitDataTypeEnum getEnumById(Long id) {
        for (SitDataTypeEnum e : values()) {
            if (Objects.equals(e.id, id)) {
                return e;
            }
        }
        return TEXT;
    }

    /** Numbers and amounts are decimals. */
    public static boolean isDecimal(Long id) {
        SitDataTypeEnum e = getEnumById(id);
        return e == NUMBER || e == AMOUNT;
    }
}
