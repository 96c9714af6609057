// Stand-in for the suite's head/body adapter contract of the raw-data APIs.
package kd.sit.sitbp.common.api;

import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;

/** Splits a request into head (fixed and temporary keys) and body rows keyed by bodyKeyName(). */
public interface ApiAdapter<P, R> {

    /** Head keys that only steer one request. */
    Set<String> TEMP_PARAM_KEY = ImmutableSet.of("srcType", "operateKey", "operator");

    Set<String> fixKeys();

    Set<String> tempKeys();

    Set<String> bodyFixKeys();

    String bodyKeyName();

    P createParam(Map<String, Object> originParam);

    BaseResult<P> validateAndConvertHead(P param, Map<String, Object> originParam);

    BatchResult<R> validateAndConvertBody(P param, List<R> rows);
}
