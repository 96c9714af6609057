/*
 * Base for tax calculation parameter adapters that use the sitcs application cache and key cached
 * entries by the request's operate key.
 */
package kd.sit.sitcs.business.model;

import java.util.Map;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.sit.sitbp.common.model.CacheParamAdapter;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.TaxCalUnit;

import org.apache.commons.collections.MapUtils;

/**
 * 计算（取消）代缴个税参数解析服务基类
 */
public abstract class BaseTaxCalParamAdapter extends CacheParamAdapter<TaxCalUnit, Map<String, Object>, TaxCalContext> {

    protected IAppCache cache() {
        return AppCache.get("sitcs");
    }

    @Override
    protected String cacheKey(Map<String, Object> rawParam) {
        // MapUtils.getString yields null when the map is null or has no operateKey entry.
        return MapUtils.getString(rawParam, "operateKey");
    }
}
