// Stand-in for the suite's split algorithm: shares calculated tax data item values out to the source data.
package kd.sit.sitbp.business.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.api.algo.SplitAlgoParamInitializer;
import kd.sit.sitbp.common.api.algo.SplitValueHandler;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.CalTaxTypeEnum;
import kd.sit.sitbp.common.model.algo.SplitInfo;
import kd.sit.sitbp.common.model.algo.TaxDataDynObjWrapper;
import kd.sit.sitbp.common.util.BatchResult;

/**
 * For each tax data category row with source rows: the sources are split into valid and invalid
 * ones; the row gets its task's net-tax expression for its category; each valid item (hook) whose
 * value is not null (hook) is shared out to the valid sources with the split info (hook):
 * share = total * numerator(source id) / denominator at the info's scale and rounding, the rounding
 * remainder going to the last source with a share. Sources lacking the item get an item row for it.
 * A row whose split throws fails alone with the message.
 */
public abstract class TaxDataSplitAlgoHandler extends TaxDataBaseAlgoHandler {

    protected abstract Map<Long, TaxItemEntity> getTaxItemMap(Map<String, Object> param, TaxTaskEntity taxTaskEntity);

    protected abstract boolean isValidSrcData(TaxDataDynObjWrapper srcDataWrapper);

    protected abstract boolean isValidDataItem(DynamicObject taxDataItem, TaxItemEntity taxItem);

    protected abstract boolean isValueNull(DynamicObject taxDataItem);

    protected abstract void afterValueIsNull(DynamicObject taxDataItem, List<DynamicObject> validSrcDataItems,
                                             TaxItemEntity taxItem);

    protected abstract SplitInfo buildSplitInfo(TaxItemEntity taxItem, TaxDataDynObjWrapper taxDataWrapper,
                                                List<TaxDataDynObjWrapper> validSrcDataWrappers,
                                                List<TaxDataDynObjWrapper> invalidSrcDataWrappers);

    protected abstract SplitAlgoParamInitializer getAlgoParamInitializer();

    @Override
    public BatchResult<DynamicObject> handleData(List<TaxDataDynObjWrapper> taxData,
                                                 Map<Long, List<TaxDataDynObjWrapper>> srcByTaxDataId,
                                                 Map<String, Object> param) {
        TaxTaskEntity task = (TaxTaskEntity) param.get(PARA_TAXTASK);
        Map<Long, TaxItemEntity> items = getTaxItemMap(param, task);
        BatchResult<DynamicObject> result = new BatchResult<>(true,
            taxData.stream().map(TaxDataDynObjWrapper::getData).collect(Collectors.toList()));
        for (TaxDataDynObjWrapper target : taxData) {
            DynamicObject data = target.getData();
            List<TaxDataDynObjWrapper> sources = srcByTaxDataId.getOrDefault(data.getLong("id"), Collections.emptyList());
            try {
                split(target, sources, items, task);
            } catch (RuntimeException e) {
                result.successItemToFail(data, e.getMessage() == null ? e.toString() : e.getMessage());
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private void split(TaxDataDynObjWrapper target, List<TaxDataDynObjWrapper> sources, Map<Long, TaxItemEntity> items,
                       TaxTaskEntity task) {
        List<TaxDataDynObjWrapper> valid = new ArrayList<>(sources.size());
        List<TaxDataDynObjWrapper> invalid = new ArrayList<>(sources.size());
        sources.forEach(s -> (isValidSrcData(s) ? valid : invalid).add(s));
        if (valid.isEmpty() || items == null) {
            return;
        }
        target.setNetTaxAlgo(task == null ? null : task.getNetTaxAlgo(refId(target.getData(), "taxcategory")));
        SplitValueHandler<DynamicObject, Object> values = getAlgoParamInitializer().splitValueHandler();
        for (Map.Entry<Long, DynamicObject> entry : new ArrayList<>(target.getEntryMap().entrySet())) {
            TaxItemEntity item = items.get(entry.getKey());
            DynamicObject dataItem = entry.getValue();
            if (item == null || !isValidDataItem(dataItem, item)) {
                continue;
            }
            if (isValueNull(dataItem)) {
                afterValueIsNull(dataItem, valid.stream().map(s -> s.getEntry(entry.getKey())).filter(Objects::nonNull)
                    .collect(Collectors.toList()), item);
                continue;
            }
            if (isEmpty(dataItem.getString("datadirect"))) {
                dataItem.set("datadirect", direction(item));
            }
            List<DynamicObject> srcItems = valid.stream().map(s -> srcItem(s, entry.getKey(), dataItem))
                .collect(Collectors.toList());
            // The split info is per item: any one left from the previous item is dropped.
            target.setSplitInfo(null);
            SplitInfo info = buildSplitInfo(item, target, valid, invalid);
            BigDecimal rest = info.getTotalValue();
            DynamicObject last = null;
            for (DynamicObject srcItem : srcItems) {
                BigDecimal share = info.share(values.getKey(srcItem));
                values.setValue(srcItem, share);
                if (share != null && rest != null) {
                    rest = rest.subtract(share);
                    last = srcItem;
                }
            }
            if (last != null && rest.signum() != 0) {
                values.setValue(last, ((BigDecimal) values.getValue(last)).add(rest));
            }
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** The data direction whose tax-derived flag is the item's. */
    private static String direction(TaxItemEntity item) {
        boolean fromTax = CalTaxTypeEnum.fromTaxById(item.getCaltaxtypeId());
        for (CalTaxTypeEnum type : CalTaxTypeEnum.values()) {
            if (CalTaxTypeEnum.fromTaxByCode(type.getCode()) == fromTax) {
                return type.getCode();
            }
        }
        return null;
    }

    /** The source's row of the item, added (direction and year-month of the tax data item) when missing. */
    private static DynamicObject srcItem(TaxDataDynObjWrapper source, Long itemId, DynamicObject dataItem) {
        DynamicObject row = source.getEntry(itemId);
        if (row == null) {
            row = source.getData().getDynamicObjectCollection("entryentity").addNew();
            row.set("taxitem", itemId);
            row.set("datadirect", dataItem.get("datadirect"));
            row.set("entryyearmonth", source.getData().get("yearmonth"));
            source.getEntryMap().put(itemId, row);
        }
        return row;
    }
}
