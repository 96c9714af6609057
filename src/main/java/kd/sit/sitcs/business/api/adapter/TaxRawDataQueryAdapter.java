/*
 * Declares an ApiAdapter from ApiParam to a string-keyed map, plus fixed header keys.
 */
package kd.sit.sitcs.business.api.adapter;

import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.sit.sitbp.common.api.ApiAdapter;
import kd.sit.sitbp.common.model.ApiParam;

public interface TaxRawDataQueryAdapter extends ApiAdapter<ApiParam, Map<String, Object>> {

    /**
     * Three keys; the update adapter's set adds status.
     */
    Set<String> FIXED_HEAD_KEY = Sets.newHashSet("country", "langCode", "data");
}
