/*
 * Same ApiAdapter shape as the query adapter, with its own fixed header keys.
 */
package kd.sit.sitcs.business.api.adapter;

import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.sit.sitbp.common.api.ApiAdapter;
import kd.sit.sitbp.common.model.ApiParam;

public interface TaxRawDataUpdateAdapter extends ApiAdapter<ApiParam, Map<String, Object>> {

    /**
     * The query adapter's three keys plus status.
     */
    Set<String> FIXED_HEAD_KEY = Sets.newHashSet("country", "langCode", "data", "status");
}
