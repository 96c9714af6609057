// Stand-in for the suite's data query context: a query media folds queried rows into per-key result maps.
package kd.sit.sitbp.common.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.common.api.BizMessage;
import kd.sit.sitbp.common.api.QueryMedia;

@SuppressWarnings({"rawtypes", "unchecked"})
public class TaxDataGetContext extends TaxDataBaseContext<Map<String, Object>> {
    // The media is re-resolved by name after a cache round trip.
    private transient QueryMedia queryMedia;
    private String queryMediaName;
    private transient PropertiesQueryInfo queryInfo;
    private transient Set<String> srcDataKeyList;
    private transient boolean returnList;
    // Items of failed keys, taken out of bizData but still reported.
    private transient Map<String, Map<String, Object>> failedData;

    public TaxDataGetContext() {
    }

    public TaxDataGetContext(QueryMedia queryMedia) {
        queryMedia(queryMedia);
    }

    public void queryMedia(QueryMedia queryMedia) {
        this.queryMedia = queryMedia;
        if (queryMedia != null) {
            queryMediaName = queryMedia.name();
        }
    }

    public String getQueryMediaName() {
        return queryMediaName;
    }

    /** Declares the query: the app's entity (appId_entity) and its columns; the caller may add sub props. */
    public PropertiesQueryInfo query(String entity, String... props) {
        queryInfo = PropertiesQueryInfo.special(getAppId() + "_" + entity, props);
        return queryInfo;
    }

    public PropertiesQueryInfo getQueryInfo() {
        return queryInfo;
    }

    public List<QFilter> filters() {
        List<QFilter> filters = queryMedia == null ? null : queryMedia.getFilters(this);
        return filters == null ? new ArrayList<>(2) : filters;
    }

    public String orderBy() {
        return queryMedia == null ? null : queryMedia.getOrderBy(this);
    }

    public Object accept(DynamicObject row) {
        return queryMedia.accept(row, this);
    }

    /** Lets the media handle the requested keys no row hit (by default they fail with its messageNotHint()). */
    public void dealUnHintData() {
        if (queryMedia != null) {
            queryMedia.dealUnHintData(this);
        }
    }

    public Set<String> getSrcDataKeyList() {
        return srcDataKeyList;
    }

    public void setSrcDataKeyList(Set<String> srcDataKeyList) {
        this.srcDataKeyList = srcDataKeyList;
    }

    public void returnList() {
        returnList = true;
    }

    /** A failed key leaves bizData (later steps skip it); its item is kept for the result. */
    @Override
    public void doBizFailByDataKey(BizMessage message, String srcDataKey) {
        super.doBizFailByDataKey(message, srcDataKey);
        Map<String, Object> item = isBizFail(srcDataKey) ? bizData().remove(srcDataKey) : null;
        if (item != null) {
            if (failedData == null) {
                failedData = new LinkedHashMap<>(8);
            }
            failedData.put(srcDataKey == null ? "" : srcDataKey, item);
        }
    }

    @Override
    protected Map<String, Object> valueOf(String key) {
        Map<String, Object> value = super.valueOf(key);
        return value == null && failedData != null ? failedData.get(key) : value;
    }

    @Override
    protected boolean asList() {
        return returnList;
    }
}
