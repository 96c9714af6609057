// Stand-in for the suite's history-version filter helper.
package kd.sit.sitbp.business.history;

import kd.bos.orm.query.QFilter;

/**
 * Versioned base data keeps one current row (iscurrentversion true) and dated history versions
 * (iscurrentversion false, bsed..bsled). Both methods extend the given filter in place.
 */
public final class BaseDataHisHelper {

    private BaseDataHisHelper() {
    }

    /** Restricts to the dated history versions. */
    public static void addHisVerFilter(QFilter filter) {
        filter.and("iscurrentversion", "=", Boolean.FALSE);
    }

    /** Restricts to the current version. */
    public static void addHisCurrFilter(QFilter filter) {
        filter.and("iscurrentversion", "=", Boolean.TRUE);
    }
}
