// Stand-in for the suite's request handler contract (context creation, preparation, processing).
package kd.sit.sitbp.common.api;

import java.util.Map;

/** R: business unit, S: raw request type, T: context. Driven by ParamAdapter.adapt, then dealData. */
public interface BizHandler<R, S, T> {

    T newParam(Map<String, Object> rawParam);

    Class<? extends T> paramClass();

    void recoveryFromCache(T context, Map<String, Object> rawParam);

    void prepareHead(T context);

    void prepareBody(T context);

    void dealData(T context);
}
