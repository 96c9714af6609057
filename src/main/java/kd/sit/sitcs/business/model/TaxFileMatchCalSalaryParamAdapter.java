/*
 * Adapts salary-side requests for tax file matching, and caches them in the "iit" app cache keyed
 * by the request's operateKey. After the base decoration, each business data entry's taxFiles is
 * turned into a set of Long ids. That set is stored on the entry as taxFileIds and registered in
 * the context under the entry's srcDataKey.
 */
package kd.sit.sitcs.business.model;

import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.sit.sitbp.common.model.TaxDataGetContext;
import kd.sit.sitbp.common.model.TaxFileMatchCalContext;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;
import kd.sit.sitcs.business.api.adapter.TaxFileMatchCalParamAdapter;

import org.apache.commons.collections.MapUtils;

/**
 * 自动匹配个税档案接口参数适配 SalaryParamAdapter
 */
public class TaxFileMatchCalSalaryParamAdapter extends TaxDataGetSalaryParamAdapter implements TaxFileMatchCalParamAdapter {

    @Override
    protected IAppCache cache() {
        return AppCache.get("iit");
    }

    @Override
    protected String cacheKey(Map<String, Object> map) {
        return MapUtils.getString(map, "operateKey");
    }

    @Override
    protected void decorateParamContext(TaxDataGetContext taxDataGetContext, Map<String, Object> paramMap) {
        // A request that already failed during validation is not decorated further.
        if (!taxDataGetContext.isSuccess()) {
            return;
        }
        super.decorateParamContext(taxDataGetContext, paramMap);
        TaxFileMatchCalContext matchCalContext = (TaxFileMatchCalContext) taxDataGetContext;
        Map<String, Map<String, Object>> bizData = taxDataGetContext.bizData();
        // The context's tax file id store is sized to the number of entries.
        matchCalContext.computeTaxFileIdsIfAbsent(bizData.size());
        for (Map.Entry<String, Map<String, Object>> entry : bizData.entrySet()) {
            String srcDataKey = (String) entry.getValue().get("srcDataKey");
            // taxFiles is removed from the entry and cast to Set, the form the param config
            // converts it into; each element is then converted to Long.
            Set taxFiles = (Set) entry.getValue().remove("taxFiles");
            Set<Long> taxFileIds = Sets.newHashSetWithExpectedSize(taxFiles.size());
            for (Object taxFile : taxFiles) {
                taxFileIds.add(BaseDataConverter.convert(taxFile, Long.class));
            }
            entry.getValue().put("taxFileIds", taxFileIds);
            matchCalContext.addTaxFileIds(srcDataKey, taxFileIds);
        }
    }

}
