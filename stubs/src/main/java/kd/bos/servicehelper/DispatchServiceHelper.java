// Stand-in for the platform's remote service call: the service registered as "service.<appId>.<name>".
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDBizException;
import kd.bos.extension.Registry;

public final class DispatchServiceHelper {

    private DispatchServiceHelper() {
    }

    /** Calls the registered service's public method of that name and arity with the params. */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        Object service = Registry.instance("service." + appId + "." + serviceName);
        if (service == null) {
            throw new KDBizException("unknown service " + cloudId + "/" + appId + "/" + serviceName);
        }
        Object[] args = params == null ? new Object[0] : params;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                try {
                    return m.invoke(service, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                    throw new KDBizException(cause.toString());
                } catch (IllegalAccessException e) {
                    throw new KDBizException(e.toString());
                }
            }
        }
        throw new KDBizException("no method " + methodName + "/" + args.length + " on service " + serviceName);
    }
}
