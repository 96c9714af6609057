// Stand-in for the suite's merge of source (raw) item rows into one tax data item row.
package kd.sit.sitbp.common.api;

import com.google.common.base.Splitter;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.CalTaxTypeEnum;
import kd.sit.sitbp.common.enums.DataRoundEnum;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * One source row at a time is merged into the target row: tax-derived directions keep the latest
 * source (by the initializer's time), other decimal items are summed, other items collect their
 * distinct texts joined by the initializer's separator. The per-item param map carries the item's
 * dataRound and scale and the initializer's accessors.
 */
@SuppressWarnings("unchecked")
public abstract class MergeAlgorithm {

    private static final String P = "mergeAlgorithm.";

    /** Latest source times per target row (identity keys), so "latest" spans every source of a run. */
    private static final Cache<DynamicObject, Map<Long, Date>> LATEST = CacheBuilder.newBuilder().weakKeys().build();

    private static final MergeAlgorithm SUM = new MergeAlgorithm() {
        @Override
        void fold(DynamicObject target, Object value, MergeValueHandler<DynamicObject, Object> handler, DynamicObject src,
                Map<String, Object> param) {
            BigDecimal add = BaseDataConverter.convert(value, BigDecimal.class, null);
            if (add == null) {
                throw new KDBizException(ResManager.loadKDString("项目{0}的值{1}不是数字，无法合并。", "MergeAlgorithm_1",
                        "sit-sitbp-common", param.get(P + "item"), value));
            }
            BigDecimal old = BaseDataConverter.convert(handler.get(target), BigDecimal.class);
            handler.set(target, old == null ? add : old.add(add), param);
        }
    };

    private static final MergeAlgorithm LATEST_WINS = new MergeAlgorithm() {
        @Override
        void fold(DynamicObject target, Object value, MergeValueHandler<DynamicObject, Object> handler, DynamicObject src,
                Map<String, Object> param) {
            MergeLatestBy<DynamicObject, Date> latestBy = (MergeLatestBy<DynamicObject, Date>) param.get(P + "latestBy");
            Date time = latestBy.getSrc(src, param);
            Date latest = latestBy.getTarget(target, param);
            if (latest == null || time != null && !time.before(latest)) {
                handler.set(target, value, param);
                latestBy.setTarget(target, time, param);
            }
        }
    };

    private static final MergeAlgorithm APPEND = new MergeAlgorithm() {
        @Override
        void fold(DynamicObject target, Object value, MergeValueHandler<DynamicObject, Object> handler, DynamicObject src,
                Map<String, Object> param) {
            String split = (String) param.get(P + "split");
            String text = BaseDataConverter.toString(value);
            String old = BaseDataConverter.toString(handler.get(target));
            if (old == null || old.isEmpty()) {
                handler.set(target, text, param);
            } else if (!Splitter.on(split).splitToList(old).contains(text)) {
                handler.set(target, old + split + text, param);
            }
        }
    };

    abstract void fold(DynamicObject target, Object value, MergeValueHandler<DynamicObject, Object> handler, DynamicObject src,
            Map<String, Object> param);

    private static <T> BaseResult<T> fail(String text, String id, Object... args) {
        return BaseResult.fail(ResManager.loadKDString(text, id, "sit-sitbp-common", args));
    }

    /** The algorithm of the task's item for a source row with the given data direction; fills the item's rounding into param. */
    public static BaseResult<MergeAlgorithm> genMergeAlgorithm(TaxTaskEntity task, String dataDirect, Long taxCategoryId, Long taxItemId,
            Map<String, Object> param) {
        TaxItemEntity item = task == null ? null : task.getTaxItem(taxItemId);
        if (item == null) {
            return fail("个税任务中没有项目{0}，无法合并数据。", "MergeAlgorithm_0", taxItemId);
        }
        boolean decimal = SitDataTypeEnum.isDecimal(item.getDatatypeId());
        if (decimal) {
            param.put("dataRound", DataRoundEnum.nameById(item.getDataRoundId()));
            param.put("scale", item.getDataPrecisionScale());
        }
        param.put(P + "item", taxItemId);
        param.put(P + "category", taxCategoryId);
        return BaseResult.success(CalTaxTypeEnum.fromTaxByCode(dataDirect) ? LATEST_WINS : decimal ? SUM : APPEND);
    }

    /** Puts the initializer's accessors into param, with the latest-time memory of the target row. */
    public void genParams(DynamicObject target, DynamicObject src, Map<String, Object> param,
            MergeAlgorithmParamInitializer<DynamicObject> initializer) {
        param.put(P + "valueHandler", initializer.mergeValueHandler());
        param.put(P + "latestBy", initializer.mergeLatestBy());
        param.put(P + "split", initializer.mergeAppendSplit());
        if (target != null) {
            try {
                param.put("latestTime", LATEST.get(target, () -> new HashMap<>(4)));
            } catch (ExecutionException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Merges the source row's value into the target row; an empty source value leaves the target as it is. */
    public BaseResult<DynamicObject> merge(DynamicObject target, DynamicObject src, Map<String, Object> param) {
        if (target == null) {
            return fail("项目{0}没有可合并的算税数据。", "MergeAlgorithm_2", param.get(P + "item"));
        }
        MergeValueHandler<DynamicObject, Object> handler = (MergeValueHandler<DynamicObject, Object>) param.get(P + "valueHandler");
        try {
            Object value = handler.get(src);
            if (value != null && !"".equals(value)) {
                fold(target, value, handler, src, param);
            }
            return BaseResult.success(target);
        } catch (RuntimeException e) {
            return BaseResult.fromException(e);
        }
    }
}
