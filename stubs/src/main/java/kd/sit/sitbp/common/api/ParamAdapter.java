// Stand-in for the suite's request-to-context adapter contract.
package kd.sit.sitbp.common.api;

import java.util.Map;

import kd.sit.sitbp.common.model.BaseMapRootConfig;

public interface ParamAdapter<R, S, T> {

    /** The context built from the request, validated against config and prepared by handler. */
    T adapt(BaseMapRootConfig<T> config, Map<String, Object> rawParam, BizHandler<R, S, T> handler);
}
