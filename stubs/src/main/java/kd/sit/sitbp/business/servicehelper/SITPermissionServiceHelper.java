// Stand-in for the suite's permission service: every user may see everything.
package kd.sit.sitbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public final class SITPermissionServiceHelper {

    private SITPermissionServiceHelper() {
    }

    /** No organisation restriction: null. */
    public static QFilter getBaseDataFilter(String entityName, long orgId) {
        return null;
    }

    /** No data rule restricts the user: an empty rule list (null would mean nothing is visible). */
    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entityName, String permItemId) {
        return new ArrayList<>(0);
    }
}
