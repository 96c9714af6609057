// Stand-in for the suite's calc-tax types (data directions of tax items).
package kd.sit.sitbp.common.enums;

import java.util.Objects;

/**
 * The code is the item's data direction (raw data field datadirect, request key dataDirect), the id
 * that of the caltaxtype base data row of a tax item. SUBMIT: values handed in for calculation
 * (income side); RETURN: tax values the calculation gives back.
 */
public enum CalTaxTypeEnum {
    SUBMIT("1", 1010L, false), RETURN("2", 1020L, true);

    private final String code;
    private final Long id;
    private final boolean fromTax;

    CalTaxTypeEnum(String code, Long id, boolean fromTax) {
        this.code = code;
        this.id = id;
        this.fromTax = fromTax;
    }

    public String getCode() {
        return code;
    }

    /** True when the direction code is a tax-derived one. */
    public static boolean fromTaxByCode(String code) {
        for (CalTaxTypeEnum e : values()) {
            if (e.code.equals(code)) {
                return e.fromTax;
            }
        }
        return false;
    }

    /** True when the calc-tax type id is a tax-derived one. */
    public static boolean fromTaxById(Long id) {
        for (CalTaxTypeEnum e : values()) {
            if (Objects.equals(e.id, id)) {
                return e.fromTax;
            }
        }
        return false;
    }
}
