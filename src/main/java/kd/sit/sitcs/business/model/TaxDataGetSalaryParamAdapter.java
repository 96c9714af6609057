/*
 * Adapts a raw request map into a TaxDataGetContext through the cache-backed base adapter. Cached
 * entries live in the "iit" application cache and are keyed by the request's "operateKey" value.
 */
package kd.sit.sitcs.business.model;

import java.util.Map;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.sit.sitbp.common.model.CacheParamAdapter;
import kd.sit.sitbp.common.model.TaxDataGetContext;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;
import kd.sit.sitcs.business.api.adapter.TaxDataGetParamAdapter;

/**
 * 获取数据请求参数适配器
 *
 */
public class TaxDataGetSalaryParamAdapter extends CacheParamAdapter<Map<String, Object>, Map<String, Object>, TaxDataGetContext> implements TaxDataGetParamAdapter {

	/**
	 * Country and operator are taken out of the fixed parameters with removeFixParam and stored as
	 * typed Long fields on the context.
	 */
	@Override
	protected void decorateParamContext(TaxDataGetContext context, Map<String, Object> rawParam) {
		// country
		context.setCountry(BaseDataConverter.convert(context.removeFixParam("country"), Long.class));

		// 操作人
		context.setOperator(BaseDataConverter.convert(context.removeFixParam("operator"), Long.class));

	}

	protected IAppCache cache() {
		return AppCache.get("iit");
	}

	@Override
	protected String cacheKey(Map<String, Object> rawParam) {
		// Requests that carry the same "operateKey" map to the same cache key.
		return BaseDataConverter.toString(rawParam.get("operateKey"));
	}
}
