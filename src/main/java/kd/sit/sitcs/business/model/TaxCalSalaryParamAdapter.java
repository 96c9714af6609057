/*
 * Rewrites the raw "data" rows after the parent decoration into the form the calculation handler
 * reads. Row fields taxFile and taxUnit become Long taxFileId and taxUnitId, and each item's
 * taxCategory and taxItem become taxCategoryId and taxItemId. Category ids are gathered per row
 * and across the run, and an encrypted item value is decrypted when no plain value exists.
 */
package kd.sit.sitcs.business.model;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypter;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;
import kd.sit.sitcs.business.api.adapter.TaxCalParamAdapter;

public class TaxCalSalaryParamAdapter extends BaseTaxCalSalaryParamAdapter implements TaxCalParamAdapter {


    @Override
    @SuppressWarnings("unchecked")
    protected void decorateParamContext(TaxCalContext taxCalContext, Map<String, Object> rawParams) {
        super.decorateParamContext(taxCalContext, rawParams);

        // The list is read, not removed, so it stays in the temp params for prepareBody to take
        // later.
        List<Map<String, Object>> data = taxCalContext.getTempParam("data");

        taxCalContext.logInfo("TaxCalSalaryParamAdapter.decorateParamContext data size is " + data.size());

        // The run-wide category set is kept in the temp params; if one already exists it is
        // reused, so ids from every row accumulate in it.
        HashSet<Object> taxCategoryIdsAll = (HashSet<Object>) taxCalContext.computeTempParamIfAbsent("taxCategoryIds", k -> Sets.newHashSetWithExpectedSize(16));
        for (Map<String, Object> datum : data) {
            // The old keys are removed and replaced by converted ids, with 0L passed to the
            // converter as the fallback value.
            datum.put("taxFileId", BaseDataConverter.convert(datum.remove("taxFile"), Long.class, 0L));
            datum.put("taxUnitId", BaseDataConverter.convert(datum.remove("taxUnit"), Long.class, 0L));
            List<Map<String, Object>> items = (List<Map<String, Object>>) datum.get("items");
            // A row without items gets no taxCategoryIds entry.
            if (CollectionUtils.isEmpty(items)) {
                continue;
            }

            Set<Long> taxCategoryIds = Sets.newHashSetWithExpectedSize(8);
            datum.put("taxCategoryIds", taxCategoryIds);
            for (Map<String, Object> item : items) {
                Long taxCategoryId = BaseDataConverter.convert(item.remove("taxCategory"), Long.class, 0L);
                Long taxItemId = BaseDataConverter.convert(item.remove("taxItem"), Long.class, 0L);
                taxCategoryIds.add(taxCategoryId);
                taxCategoryIdsAll.add(taxCategoryId);

                item.put("taxCategoryId", taxCategoryId);
                item.put("taxItemId", taxItemId);

                // The encrypted value is always removed from the item, but it is decoded only when
                // the plain value is null and the encrypted text is not empty; a given plain value
                // wins.
                String itemValue = BaseDataConverter.toString(item.get("itemValue"));
                String itemValueEnc = BaseDataConverter.toString(item.remove("itemValueEnc"));
                if (itemValue == null && !StringUtils.isEmpty(itemValueEnc)) {
                    Encrypter encrypter = EncrypterFactory.getEncrypter();
                    itemValue = encrypter.decode(itemValueEnc);

                    item.put("itemValue", itemValue);
                }

            }
        }
    }
}
