// Stand-in for the suite's wrapper of a tax-data or raw-data category row and its item rows.
package kd.sit.sitbp.common.model.algo;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxDataDynObjWrapper {

    private final DynamicObject data;
    private Map<Long, DynamicObject> entryMap;
    private String netTaxAlgo;
    private SplitInfo splitInfo;

    public TaxDataDynObjWrapper(DynamicObject data) {
        this.data = data;
    }

    public DynamicObject getData() {
        return data;
    }

    /** Item rows ("entryentity") keyed by tax item id. */
    public Map<Long, DynamicObject> getEntryMap() {
        if (entryMap == null) {
            entryMap = new LinkedHashMap<>();
            for (DynamicObject entry : data.getDynamicObjectCollection("entryentity")) {
                long itemId = entry.getLong("taxitem.id");
                entryMap.put(itemId != 0L ? itemId : entry.getLong("taxitem"), entry);
            }
        }
        return entryMap;
    }

    public DynamicObject getEntry(Long taxItemId) {
        return getEntryMap().get(taxItemId);
    }

    /** The net-tax expression of the row's task and category, set by the split handler; null when not configured. */
    public String getNetTaxAlgo() {
        return netTaxAlgo;
    }

    public void setNetTaxAlgo(String netTaxAlgo) {
        this.netTaxAlgo = netTaxAlgo;
    }

    public SplitInfo getSplitInfo() {
        return splitInfo;
    }

    public void setSplitInfo(SplitInfo splitInfo) {
        this.splitInfo = splitInfo;
    }
}
