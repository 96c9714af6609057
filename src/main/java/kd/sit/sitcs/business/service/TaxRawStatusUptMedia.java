/*
 * Marks matched external raw tax records with a requested source status and gathers them in the
 * context. For each loaded record, accept reuses or creates the result map kept under the record's
 * raw data key, flags it successful and applies the status taken from the context's fixed params.
 * It then appends the record to a list shared through the context's temp params. The filters
 * select records by the context's source keys and source type and leave out those whose status is
 * E.
 */
package kd.sit.sitcs.business.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.common.api.BizMessage;
import kd.sit.sitbp.common.enums.CalFailTypeEnum;
import kd.sit.sitbp.common.enums.TaxTaskTypeEnum;
import kd.sit.sitbp.common.model.TaxDataGetContext;
import kd.sit.sitcs.business.enums.SrcStatusEnum;

public class TaxRawStatusUptMedia extends TaxRawStatusQueryMedia {
    @Override
    public String name() {
        return "taxRawStatusUptMedia";
    }

    /**
     * 把数据取出来，后续合并业务处理
     */
    @Override
    public Map<String, Object> accept(DynamicObject dynamicObject, TaxDataGetContext taxDataGetContext) {
        String rawDataKey = dynamicObject.getString("rawdatakey");
        Map<String, Object> item = taxDataGetContext.computeBizDataIfAbsent(rawDataKey, key -> Maps.newHashMapWithExpectedSize(4));
        Object status = taxDataGetContext.getFixParam("status");
        item.put("success", Boolean.TRUE);
        // When the requested status is not PUSHED, the fetch date is stamped and the status
        // written. For PUSHED, only records whose task type is not local calculation take the new
        // status, and no date is stamped.
        if (!SrcStatusEnum.PUSHED.getCode().equals(status)) {
            dynamicObject.set("caltaskgetdate", new Date());
            dynamicObject.set("srcstatus", status);
        } else if (!TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(dynamicObject.getString("taxtask.taxtasktype"))) {
            dynamicObject.set("srcstatus", status);
        }
        // The list lives under the temp key tempDynamicObject, so records from every accept call
        // on the same context collect in one list.
        List<DynamicObject> temp = (List<DynamicObject>) taxDataGetContext.computeTempParamIfAbsent("tempDynamicObject",
                k -> Lists.newArrayListWithExpectedSize(16));
        temp.add(dynamicObject);
        return item;
    }

    @Override
    public List<QFilter> getFilters(TaxDataGetContext taxDataGetContext) {
        return Lists.newArrayList(
                new QFilter("rawdatakey", "in", taxDataGetContext.getSrcDataKeyList()),
                new QFilter("rawtype", "=", taxDataGetContext.getSrcType()),
                new QFilter("status", "!=", "E")
        );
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
