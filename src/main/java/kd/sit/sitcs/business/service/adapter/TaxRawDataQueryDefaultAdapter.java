/*
 * Default query adapter that accepts the request head and body rows unchanged and names srcDataKey
 * as the key of each body row.
 */
package kd.sit.sitcs.business.service.adapter;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.sit.sitbp.common.model.ApiParam;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitcs.business.api.adapter.TaxRawDataQueryAdapter;

public class TaxRawDataQueryDefaultAdapter implements TaxRawDataQueryAdapter {
    @Override
    public BaseResult<ApiParam> validateAndConvertHead(ApiParam apiParam, Map<String, Object> originParam) {
        return BaseResult.success(apiParam);
    }

    @Override
    public BatchResult<Map<String, Object>> validateAndConvertBody(ApiParam apiParam, List<Map<String, Object>> maps) {
        // All body rows pass through as one successful batch, with no check on any row.
        return new BatchResult<>(true, maps);
    }

    @Override
    public Set<String> fixKeys() {
        // Head and temp keys are the shared sets defined on the adapter interface.
        return FIXED_HEAD_KEY;
    }

    @Override
    public Set<String> tempKeys() {
        return TEMP_PARAM_KEY;
    }

    @Override
    public Set<String> bodyFixKeys() {
        // Each call returns a new set holding only srcDataKey, so changing it does not affect
        // later calls.
        return Sets.newHashSet("srcDataKey");
    }

    @Override
    public String bodyKeyName() {
        return "srcDataKey";
    }

    @Override
    public ApiParam createParam(Map<String, Object> originParam) {
        return new ApiParam();
    }
}
