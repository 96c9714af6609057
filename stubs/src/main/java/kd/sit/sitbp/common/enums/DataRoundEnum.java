// Stand-in for the suite's rounding rules (dataround base data).
package kd.sit.sitbp.common.enums;

import java.math.RoundingMode;
import java.util.Objects;

/** Rounding rules by the id of their dataround base data row. */
public enum DataRoundEnum {
    HALF_UP(1010L, RoundingMode.HALF_UP), UP(1020L, RoundingMode.UP), DOWN(1030L, RoundingMode.DOWN),
    HALF_EVEN(1040L, RoundingMode.HALF_EVEN);

    private final Long id;
    private final RoundingMode mode;

    DataRoundEnum(Long id, RoundingMode mode) {
        this.id = id;
        this.mode = mode;
    }

    /** The rounding name for BaseDataRoundHandler, or null for an unknown id. */
    public static String nameById(Long id) {
        for (DataRoundEnum e : values()) {
            if (Objects.equals(e.id, id)) {
                return e.mode.name();
            }
        }
        return null;
    }

    /** The RoundingMode name of the rule; HALF_UP for an unknown id. */
    public static String roundById(Long id) {
        String name = nameById(id);
        return name == null ? RoundingMode.HALF_UP.name() : name;
    }
}
