/*
 * Extends the status query so that each matched record's result map also carries its currency and
 * a list of item values. The parent's accept builds the base map for the record's key, and this
 * override adds currency and an items list of category id, item id and value. Its filters add a
 * condition on the entry direction code RETURN to the parent's filters.
 */
package kd.sit.sitcs.business.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.common.api.BizMessage;
import kd.sit.sitbp.common.enums.CalFailTypeEnum;
import kd.sit.sitbp.common.enums.CalTaxTypeEnum;
import kd.sit.sitbp.common.model.TaxDataGetContext;

import org.apache.commons.collections.CollectionUtils;

/**
 * <p>Description: 基于外部数据状态、外部退补标准字段和value</p>
 */
public class TaxRawValueQueryMedia extends TaxRawStatusQueryMedia {

    @Override
    public String name() {
        return "taxRawValueQueryMedia";
    }

    @Override
    public Map<String,Object> accept(DynamicObject taxRawData, TaxDataGetContext taxDataGetContext) {
        Map<String,Object> item = super.accept(taxRawData, taxDataGetContext);
        item.put("currency", taxRawData.getString("taxdatabasic.currency.id"));
        item.put("success", Boolean.TRUE);
        DynamicObjectCollection entryEntity = taxRawData.getDynamicObjectCollection("entryentity");
        // Records with no entries add no items list but still carry currency and success.
        if (!CollectionUtils.isEmpty(entryEntity)) {
            // The items list is created once per result map, so a second record with the same key
            // appends to the same list.
            List<Map<String, Object>> entList = (List<Map<String, Object>>)
                    item.computeIfAbsent("items", k -> new ArrayList<>(entryEntity.size()));
            Map<String,Object> ent;
            for (DynamicObject i : entryEntity) {
                // The query filters on entry direction, but every entry is checked again here, and
                // entries rejected by fromTaxByCode are left out.
                if (!CalTaxTypeEnum.fromTaxByCode(i.getString("datadirect"))) {
                    continue;
                }
                ent = new HashMap<>(8);
                // Ids are stored as strings built by concatenation, so a category id 1001 becomes
                // "1001".
                ent.put("taxCategoryId", taxRawData.getLong("taxcategory.id") + "");
                ent.put("taxItemId", i.getLong("taxitem.id") + "");
                ent.put("itemValue", i.getString("itemvalue"));
                entList.add(ent);
            }
        }
        return item;
    }

    @Override
    public List<QFilter> getFilters(TaxDataGetContext taxDataGetContext) {
        // The RETURN condition is appended to the list the parent returned.
        List<QFilter> result = super.getFilters(taxDataGetContext);
        result.add(new QFilter("entryentity.datadirect", "=", CalTaxTypeEnum.RETURN.getCode()));
        return result;
    }

    @Override
    public String getOrderBy(TaxDataGetContext taxDataGetContext) {
        return null;
    }

    @Override
    public BizMessage messageNotHint() {
        return CalFailTypeEnum.DATA_NOT_FOUND.of("data not found");
    }

}
