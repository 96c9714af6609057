// Stand-in for the suite's language helper.
package kd.sit.sitbp.business.util;

import java.util.Locale;

public final class MultiLangHelper {

    private MultiLangHelper() {
    }

    /** The list delimiter of the current locale. */
    public static String getMultiLangCommaDelimiter() {
        return "zh".equals(Locale.getDefault().getLanguage()) ? "、" : ", ";
    }
}
