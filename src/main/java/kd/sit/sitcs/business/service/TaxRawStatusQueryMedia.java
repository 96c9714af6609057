/*
 * Query media named "taxRawStatusQueryMedia", which getDataStatus selects, that folds tax raw data
 * rows into one result map per raw data key. Rows are limited to the requested keys, the request's
 * source type and a status other than "E". For each key it keeps the business status that sorts
 * highest as a string, and keys with no row are filled in afterwards with the BACK status and
 * success true.
 */
package kd.sit.sitcs.business.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.common.api.BizMessage;
import kd.sit.sitbp.common.api.QueryMedia;
import kd.sit.sitbp.common.enums.CalFailTypeEnum;
import kd.sit.sitbp.common.model.TaxDataGetContext;

public class TaxRawStatusQueryMedia implements QueryMedia<Map<String, Object>, TaxDataGetContext> {
    public String name() {
        return "taxRawStatusQueryMedia";
    }

    /**
     * Example: rows for key "k" with bizstatus "B" then "D" leave dataStatus "D"; a later "C" or a
     * null bizstatus leaves it unchanged, so the result does not depend on row order.
     */
    public Map<String, Object> accept(DynamicObject dynamicObject, TaxDataGetContext taxDataGetContext) {
        String rawDataKey = dynamicObject.getString("taxdatabasic.rawdatakey");
        Map<String, Object> item = taxDataGetContext.computeBizDataIfAbsent(rawDataKey, (key) -> {
            return Maps.newHashMapWithExpectedSize(4);
        });
        String dataStatusOld = (String)item.get("dataStatus");
        String dataStatusNew = dynamicObject.getString("bizstatus");
        // The first row for a key also sets success and srcDataKey; if its status is null, the
        // next row for the key is handled as a first row again.
        if (dataStatusOld == null) {
            item.put("success", Boolean.TRUE);
            item.put("srcDataKey", rawDataKey);
            item.put("dataStatus", dataStatusNew);
        } else if (dataStatusNew != null && dataStatusOld.compareTo(dataStatusNew) < 0) {
            item.put("dataStatus", dataStatusNew);
        }

        return item;
    }

    public List<QFilter> getFilters(TaxDataGetContext taxDataGetContext) {
        return Lists.newArrayList(new QFilter[]{new QFilter("taxdatabasic.rawdatakey", "in", taxDataGetContext.getSrcDataKeyList()), new QFilter("taxdatabasic.rawtype", "=", taxDataGetContext.getSrcType()), new QFilter("status", "!=", "E")});
    }

    public String getOrderBy(TaxDataGetContext taxDataGetContext) {
        // No ordering is needed, since the merge in accept keeps the highest status whatever order
        // the rows arrive in.
        return null;
    }

    public BizMessage messageNotHint() {
        return CalFailTypeEnum.DATA_NOT_FOUND.of("data not found");
    }

    /**
     * Missing keys are reported as successful with status BACK instead of failing, so every
     * requested key appears in the result; keys already filled by accept are left alone.
     */
    public void dealUnHintData(TaxDataGetContext taxDataGetContext) {
        Set<String> srcDataKeyList = taxDataGetContext.getSrcDataKeyList();
        if (!CollectionUtils.isEmpty(srcDataKeyList)) {
            for (String srcDataKey : srcDataKeyList) {
                Map<String, Object> data = taxDataGetContext.bizDataOf(srcDataKey);
                if (data == null) {
                    data = Maps.newHashMapWithExpectedSize(4);
                    data.put("success", Boolean.TRUE);
                    data.put("srcDataKey", srcDataKey);
                    data.put("dataStatus", TaxDataBizStatusEnum.BACK.getCode());
                    taxDataGetContext.addBizData(srcDataKey, data);
                }
            }
        }
    }
}
