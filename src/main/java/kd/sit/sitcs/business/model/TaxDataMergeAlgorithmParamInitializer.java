/*
 * Supplies the pieces a merge algorithm needs for DynamicObject rows. A value handler reads
 * "calvalue" and writes the merged value to both "itemvalue" and "calvalue", rounding numbers when
 * asked to. A latest-by strategy takes the parent row's "modifytime" and compares it with the
 * latest time recorded per tax item in the shared param map. Appended values are joined with ",".
 * The handler and the strategy hold no fields; per-merge state lives only in the param map passed
 * to each call.
 */
package kd.sit.sitcs.business.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.sit.sitbp.common.api.MergeAlgorithmParamInitializer;
import kd.sit.sitbp.common.api.MergeLatestBy;
import kd.sit.sitbp.common.api.MergeValueHandler;
import kd.sit.sitbp.common.util.dataround.BaseDataRoundHandler;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

public class TaxDataMergeAlgorithmParamInitializer implements MergeAlgorithmParamInitializer<DynamicObject> {

    public static final TaxDataMergeAlgorithmParamInitializer INSTANCE = new TaxDataMergeAlgorithmParamInitializer();

    public MergeValueHandler<DynamicObject, Object> mergeValueHandler() {
        return TaxDataMergeValueHandler.INSTANCE;
    }

    public MergeLatestBy<DynamicObject, Date> mergeLatestBy() {
        return TaxDataMergeLatestBy.INSTANCE;
    }

    public String mergeAppendSplit() {
        return ",";
    }


    static class TaxDataMergeValueHandler implements MergeValueHandler<DynamicObject, Object> {

        public static final TaxDataMergeValueHandler INSTANCE = new TaxDataMergeValueHandler();

        @Override
        public Object get(DynamicObject targetData) {
            return targetData.get("calvalue");
        }

        @Override
        public void set(DynamicObject targetData, Object value, Map<String, Object> param) {
            // Rounding applies only to numbers, and only when a non-empty "dataRound" or a "scale"
            // is supplied in param. Non-numeric values are written unchanged.
            if (value instanceof Number) {
                Number result = (Number) value;
                String dataRound = BaseDataConverter.toString(param.get("dataRound"));
                Integer scale = BaseDataConverter.convert(param.get("scale"), Integer.class);
                if (!StringUtils.isEmpty(dataRound) || scale != null) {
                    value = BaseDataRoundHandler.handle(result, dataRound, scale);
                }
            }
            // Both fields receive the same value, so a later get through this handler reads back
            // the merged result.
            targetData.set("itemvalue", value);
            targetData.set("calvalue", value);
        }
    }

    static class TaxDataMergeLatestBy implements MergeLatestBy<DynamicObject, Date> {

        public static final TaxDataMergeLatestBy INSTANCE = new TaxDataMergeLatestBy();

        @Override
        public Date getSrc(DynamicObject targetData, Map<String, Object> param) {
            // The source time is the parent row's "modifytime". A row with no DynamicObject parent
            // yields null.
            Object parent = targetData.getParent();
            if (parent instanceof DynamicObject)
                return ((DynamicObject) parent).getDate("modifytime");
            return null;
        }

        @Override
        public Date getTarget(DynamicObject targetData, Map<String, Object> param) {
            // The "latestTime" map is created lazily inside param and keyed by tax item id. For an
            // item not yet recorded this returns null.
            Map<Long, Date> latestTime = (Map<Long, Date>) param.computeIfAbsent("latestTime", k -> new HashMap<>(16));
            long itemId = targetData.getLong("taxitem.id");
            return latestTime.get(itemId);
        }

        @Override
        public void setTarget(DynamicObject targetData, Date value, Map<String, Object> param) {
            // Overwrites the recorded time without comparing it. Because getTarget reads the same
            // map, a later row for the same tax item sees the time stored here.
            Map<Long, Date> latestTime = (Map<Long, Date>) param.computeIfAbsent("latestTime", k -> new HashMap<>(16));
            long itemId = targetData.getLong("taxitem.id");
            latestTime.put(itemId, value);
        }
    }
}
