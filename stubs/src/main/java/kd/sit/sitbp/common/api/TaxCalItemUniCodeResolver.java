// Stand-in for the suite's parser of formula item unique codes ("<group>_<code>", e.g. "TI_1001").
package kd.sit.sitbp.common.api;

import kd.sit.sitbp.common.model.Pair;

public final class TaxCalItemUniCodeResolver {

    /** Separator between the group key (TI, TF, AC, ...) and the code within the group. */
    public static final String SEPARATOR = "_";

    private TaxCalItemUniCodeResolver() {
    }

    /** Unique code of a code within a group. */
    public static String uniCode(String group, String code) {
        return group + SEPARATOR + code;
    }

    /** (group, code) of a unique code; a code without separator is its own group with an empty code. */
    public static Pair<String, String> bizCode(String uniCode) {
        int i = uniCode == null ? -1 : uniCode.indexOf(SEPARATOR);
        return i < 0 ? new Pair<>(uniCode, "") : new Pair<>(uniCode.substring(0, i), uniCode.substring(i + 1));
    }
}
