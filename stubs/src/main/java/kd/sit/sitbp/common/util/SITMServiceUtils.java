// Stand-in for the suite's calls to other apps' services.
package kd.sit.sitbp.common.util;

import kd.bos.servicehelper.DispatchServiceHelper;

/** Calls a named service of another app of the suite; failures propagate. */
public final class SITMServiceUtils {

    private SITMServiceUtils() {
    }

    public static Object invokeSITService(String appId, String serviceName, String methodName, Object... args) {
        return DispatchServiceHelper.invokeBizService("sit", appId, serviceName, methodName, args);
    }
}
