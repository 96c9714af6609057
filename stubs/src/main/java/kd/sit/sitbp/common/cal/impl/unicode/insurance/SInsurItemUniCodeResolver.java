// Stand-in for the suite's unique-code builder of social-insurance items ("II_<item id>").
package kd.sit.sitbp.common.cal.impl.unicode.insurance;

import kd.sit.sitbp.common.api.TaxCalItemUniCodeResolver;

public class SInsurItemUniCodeResolver {

    public static final String GROUP = "II";

    /** The unique code under which the formula engine knows the insurance item. */
    public String uniCode(String itemId) {
        return TaxCalItemUniCodeResolver.uniCode(GROUP, itemId);
    }
}
