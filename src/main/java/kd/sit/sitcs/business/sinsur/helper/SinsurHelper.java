/*
 * Finds which of the given welfare files reference which of the given social insurance standards
 * on a period's day, using the hcsi_sinsurfilestd entity. getSinsurFileAndRefStd builds the filter
 * and passes the raw result through getEntities, so callers never get null.
 */
package kd.sit.sitcs.business.sinsur.helper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.util.SITDateTimeUtils;

/**
 * 社保服务助手
 */
public class SinsurHelper {
    /**
     * Shared query helper used by every call of getSinsurFileAndRefStd.
     */
    public static final HRBaseServiceHelper SINSUR_FILE_STD_HELPER = new HRBaseServiceHelper("hcsi_sinsurfilestd");
    /**
     * Data status codes a row must carry to be returned; Arrays.asList gives a fixed-size list.
     */
    public static final List<String> EFFECT_DATA_STATUS = Arrays.asList("1", "2", "0");

    private SinsurHelper() {
    }

    /**
     * 获取福利档案和社保标准的对应数据
     *
     * @param fileBoIds  福利档案Id集合
     * @param stdBoIds   社保标准Id集合
     * @param periodDate 归属期截止日期
     * @return 福利档案引用社保标准形成的数据
     */
    public static List<DynamicObject> getSinsurFileAndRefStd(Collection<Long> fileBoIds, Collection<Long> stdBoIds, Date periodDate) {
        QFilter filter = new QFilter("sinsurfile", QCP.in, fileBoIds);
        // A row matches when this day lies within bsed and bsled, both ends inclusive, and its
        // iscurrentversion is false; only the file id and standard id are selected.
        Date dayDate = SITDateTimeUtils.getDayDate(periodDate);
        filter.and("bsed", QCP.less_equals, dayDate);
        filter.and("bsled", QCP.large_equals, dayDate);
        filter.and("sinsurstd.id", QCP.in, stdBoIds);
        filter.and("iscurrentversion", QCP.equals, false);
        filter.and("datastatus", QCP.in, EFFECT_DATA_STATUS);
        DynamicObjectCollection dys = SINSUR_FILE_STD_HELPER.queryOriginalCollection("sinsurfile.id,sinsurstd.id", new QFilter[]{filter});
        return getEntities(dys);
    }

    /**
     * 获取实体列表, 如果实体列表为空, 也需要返回一个空的集合, 避免空指针
     *
     * @param dataEntities 实体列表
     * @return 实体列表
     */
    public static List<DynamicObject> getEntities(List<DynamicObject> dataEntities) {
        // Null becomes an immutable empty list, and a non-null list is returned as it is, without
        // copying.
        if (dataEntities == null) {
            return Collections.emptyList();
        } else {
            return dataEntities;
        }
    }
}
