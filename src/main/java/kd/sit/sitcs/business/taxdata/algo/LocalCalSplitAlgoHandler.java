/*
 * Splits a tax item's value on a tax data record among that record's source data for locally
 * calculated tax. Through its overrides it picks which source rows and tax items take part and
 * clears values when the total is empty. It builds a SplitInfo whose ratios come from evaluating
 * the record's net-tax formula once for each valid source. The item definitions come from the
 * TaxCalContext stored in the parameter map under PARA_DATA_BATCH. Values are read and written
 * through LocalCalSplitAlgoParamInitializer.
 */
package kd.sit.sitcs.business.taxdata.algo;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.sitbp.business.algo.TaxDataSplitAlgoHandler;
import kd.sit.sitbp.common.api.algo.SplitAlgoParamInitializer;
import kd.sit.sitbp.common.cal.api.CalNode;
import kd.sit.sitbp.common.cal.factory.CalResolverFactory;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.CalTaxTypeEnum;
import kd.sit.sitbp.common.enums.DataRoundEnum;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.algo.SplitInfo;
import kd.sit.sitbp.common.model.algo.TaxDataDynObjWrapper;
import kd.sit.sitbp.common.util.SitMathUtil;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;
import kd.sit.sitcs.business.enums.SplitResultEnum;
import kd.sit.sitcs.business.enums.SrcStatusEnum;

public class LocalCalSplitAlgoHandler extends TaxDataSplitAlgoHandler {
    /**
     * The value stored under this key in the parameter map is read as a TaxCalContext.
     */
    public static final String PARA_DATA_BATCH = "para_dataBatch";
    @Override
    protected Map<Long, TaxItemEntity> getTaxItemMap(Map<String, Object> param,
                                                     TaxTaskEntity taxTaskEntity) {
        TaxCalContext taxCalContext = (TaxCalContext) param.get(PARA_DATA_BATCH);

        return taxCalContext.getItemEntityMap();
    }

    @Override
    protected boolean isValidSrcData(TaxDataDynObjWrapper srcDataWrapper) {
        DynamicObject srcData = srcDataWrapper.getData();
        return SrcStatusEnum.RECEIVED.isGreaterThan(srcData.getString("taxdatabasic.srcstatus"));
    }

    @Override
    protected boolean isValidDataItem(DynamicObject taxDataItem, TaxItemEntity taxItem) {
        Long taxItemId = taxItem.getId();
        // the tax item with this fixed id is always split
        return (CalTaxTypeEnum.fromTaxById(taxItem.getCaltaxtypeId()) && !taxItem.isIncomeItem()) ||
                (taxItemId != null && taxItemId.equals(1123912110850466816L));
    }

    @Override
    protected boolean isValueNull(DynamicObject taxDataItem) {
        return StringUtils.isEmpty(taxDataItem.getString("calvalue"));
    }

    @Override
    protected void afterValueIsNull(DynamicObject taxDataItem, List<DynamicObject> validSrcDataItems, TaxItemEntity taxItem) {
        taxDataItem.set("calvalue",null);
        validSrcDataItems.forEach(obj -> {
            obj.set("calvalue",null);
        });
    }

    @Override
    protected SplitInfo buildSplitInfo(TaxItemEntity taxItem, TaxDataDynObjWrapper taxDataWrapper, List<TaxDataDynObjWrapper> validSrcDataWrappers, List<TaxDataDynObjWrapper> invalidSrcDataWrappers) {
        SplitInfo splitInfo = taxDataWrapper.getSplitInfo();
        if(splitInfo != null){
            return splitInfo;
        }
        DynamicObject taxData = taxDataWrapper.getData();
        String netTaxAlgo = taxDataWrapper.getNetTaxAlgo();
        if(netTaxAlgo == null){
            String msg = SplitResultEnum.NETTAX_CONFIG_FAIL.loadKDString(
                    taxData.get("taxfile.number"),taxData.get("taxfile.person.name"),taxData.getString("taxcategory.name"));
            throw new KDBizException(msg);
        }
        // Each valid source's entry map is keyed by its data id; a source with a duplicate id
        // replaces the earlier one.
        Map<Long,Map<Long,DynamicObject>> srcDataEntryMap = new HashMap<>(validSrcDataWrappers.size());
        validSrcDataWrappers.forEach(obj -> {
            srcDataEntryMap.put(obj.getData().getLong("id"),obj.getEntryMap());
        });
        Map<String,BigDecimal> proportionMap = resolveParam(srcDataEntryMap,netTaxAlgo);
        if(CollectionUtils.isEmpty(proportionMap)){
            String msg = SplitResultEnum.NETTAX_ALGO_FAIL.loadKDString(
                    taxData.get("taxfile.number"),taxData.get("taxfile.person.name"));
            throw new KDBizException(msg);
        }
        Long taxItemId = taxItem.getId();
        BigDecimal itemValue = taxDataWrapper.getEntry(taxItemId).getBigDecimal("calvalue");
        // Values already held by invalid sources are subtracted from the total, and a blank value
        // counts as zero. For example, a total of 1000 with one invalid source holding 200 and
        // another blank leaves 800 to split.
        if(!CollectionUtils.isEmpty(invalidSrcDataWrappers)){
            for(TaxDataDynObjWrapper invalidSrcDataWrapper : invalidSrcDataWrappers){
                DynamicObject srcTaxDataItem = invalidSrcDataWrapper.getEntry(taxItemId);
                if(srcTaxDataItem != null){
                    BigDecimal invalidItemValue = StringUtils.isEmpty(srcTaxDataItem.getString("calvalue"))?
                            BigDecimal.ZERO:srcTaxDataItem.getBigDecimal("calvalue");
                    itemValue = itemValue.subtract(invalidItemValue);
                }
            }
        }
        splitInfo = new SplitInfo();
        splitInfo.setTotalValue(itemValue);
        // The numerator map is the whole proportion map: a ratio for each source-id string plus
        // the "total" entry that also serves as the denominator.
        splitInfo.setRatioDenominator(proportionMap.get("total"));
        splitInfo.setRatioNumeratorMap(proportionMap);
        // Scale and rounding mode come from the tax item's own precision settings.
        splitInfo.setScale(taxItem.getDataPrecisionScale());
        splitInfo.setDataRound(DataRoundEnum.roundById(taxItem.getDataRoundId()));
        taxDataWrapper.setSplitInfo(splitInfo);
        return splitInfo;
    }

    @Override
    protected SplitAlgoParamInitializer getAlgoParamInitializer() {
        return LocalCalSplitAlgoParamInitializer.INSTANCE;
    }

    /**
     * For each source, the formula is evaluated with a map from tax item id strings to item
     * values, stored under "TP". The result is kept under the source id as a string. Only
     * non-null, non-zero results are added to "total". For example, sources 1, 2 and 3 giving 300,
     * 0 and 700 produce {"1":300, "2":0, "3":700, "total":1000}.
     */
    private Map<String,BigDecimal> resolveParam(Map<Long,Map<Long,DynamicObject>> srcDataEntryMap,String netTaxAlgo){
        Map<String,BigDecimal> totalMap = new HashMap<>(srcDataEntryMap.size());
        BigDecimal total = BigDecimal.ZERO;
        for(Map.Entry<Long,Map<Long,DynamicObject>> srcDataEntry : srcDataEntryMap.entrySet()){
            Long srcId = srcDataEntry.getKey();
            Map<Long,DynamicObject> srcDataEntrys = srcDataEntry.getValue();
            Map<Object,Object> paramMap = new HashMap<>(srcDataEntrys.size());
            for(Map.Entry<Long,DynamicObject> taxItemEntry : srcDataEntrys.entrySet()){
                DynamicObject taxItem = taxItemEntry.getValue();
                paramMap.put(taxItem.getString("taxitem.id"),taxItem.get("itemvalue"));
            }
            Map<Object,Object> params = new HashMap<>(2);
            params.put("TP",paramMap);
            // The formula text is resolved again for every source inside the loop.
            CalNode<BigDecimal> calNode = CalResolverFactory.resolve(netTaxAlgo);
            BigDecimal result = BaseDataConverter.convert(calNode.result(params), BigDecimal.class);
            totalMap.put(String.valueOf(srcId),result);
            if(result != null && result.compareTo(BigDecimal.ZERO) != 0){
                total = SitMathUtil.nullSafeAdd(total,result);
            }
        }
        totalMap.put("total",total);
        return totalMap;
    }
}
