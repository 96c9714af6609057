// Stand-in for the suite's calculation unit: one request row (srcDataKey, one tax file) with its tax data, raw data and extra params.
package kd.sit.sitbp.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxCalUnit implements Serializable {
    private String srcDataKey;
    private Map<String, Object> srcData;
    private long taxFileId;
    private long taxUnitId;
    private TaxDataWrapper taxData;
    // Raw data basics of the file, keyed by their rawdatakey.
    private final Map<String, TaxDataWrapper> rawData = new LinkedHashMap<>(4);
    private final Map<String, Object> extraParams = new HashMap<>(8);
    private final Map<Long, DynamicObject> prepareData = new HashMap<>(4);

    public String getSrcDataKey() {
        return srcDataKey;
    }

    public void setSrcDataKey(String srcDataKey) {
        this.srcDataKey = srcDataKey;
    }

    public Map<String, Object> getSrcData() {
        return srcData;
    }

    public Object getSrcData(String key) {
        return srcData == null ? null : srcData.get(key);
    }

    public void setSrcData(Map<String, Object> srcData) {
        this.srcData = srcData;
    }

    /** Tax file boid; 0 when unknown. */
    public Long getTaxFileId() {
        return taxFileId;
    }

    public void setTaxFileId(Long taxFileId) {
        this.taxFileId = taxFileId == null ? 0L : taxFileId;
    }

    public Long getTaxUnitId() {
        return taxUnitId;
    }

    public void setTaxUnitId(Long taxUnitId) {
        this.taxUnitId = taxUnitId == null ? 0L : taxUnitId;
    }

    public TaxDataWrapper getTaxData() {
        return taxData;
    }

    /** Sets or replaces the tax data basic; categories already held stay with the wrapper. */
    public void setTaxDataBasic(DynamicObject basic) {
        if (taxData == null) {
            taxData = new TaxDataWrapper(basic);
        } else {
            taxData.setBasicData(basic);
        }
    }

    /** Adds a raw data basic under its rawdatakey and returns its new wrapper. */
    public TaxDataWrapper addTaxRawDataBasic(DynamicObject rawBasic) {
        TaxDataWrapper wrapper = new TaxDataWrapper(rawBasic);
        rawData.put(rawBasic.getString("rawdatakey"), wrapper);
        return wrapper;
    }

    public Map<String, TaxDataWrapper> getTaxRawDataMap() {
        return rawData;
    }

    public TaxDataWrapper getTaxRawDataBasic(String key) {
        return rawData.get(key);
    }

    public TaxDataWrapper getRawData(String key) {
        return rawData.get(key);
    }

    private static boolean effective(TaxDataWrapper wrapper) {
        return wrapper != null && wrapper.getBasicData() != null && !"E".equals(wrapper.getBasicProp("status"));
    }

    /** Raw data of this unit's own key; null when missing or already deleted (status E). */
    public TaxDataWrapper currentRawData() {
        TaxDataWrapper wrapper = rawData.get(srcDataKey);
        return effective(wrapper) ? wrapper : null;
    }

    /** Whether no other effective raw data of the file was pushed after this key's (by createtime, then id). */
    public boolean isCurrentLatest() {
        TaxDataWrapper current = currentRawData();
        if (current == null) {
            return true;
        }
        DynamicObject cur = current.getBasicData();
        for (TaxDataWrapper wrapper : rawData.values()) {
            if (wrapper != current && effective(wrapper)) {
                DynamicObject other = wrapper.getBasicData();
                Date a = other.getDate("createtime");
                Date b = cur.getDate("createtime");
                if (a != null && b != null && !a.equals(b) ? a.after(b) : other.getLong("id") > cur.getLong("id")) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Raw category rows of the category still in effect (basic and row not E). */
    public List<DynamicObject> getEffectRawData(Long taxCategoryId) {
        List<DynamicObject> rows = new ArrayList<>(4);
        for (TaxDataWrapper wrapper : rawData.values()) {
            DynamicObject row = effective(wrapper) ? wrapper.getCategory(taxCategoryId) : null;
            if (row != null && !"E".equals(row.getString("status"))) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** Number of effective raw data referring to the tax data; 0 unlocks the file version. */
    public int srcRefNum() {
        return (int) rawData.values().stream().filter(TaxCalUnit::effective).count();
    }

    /** Whether the tax data basic holds a confirmed (locked) file version, see the version lock rule. */
    public boolean fileVersionConfirmed() {
        DynamicObject basic = taxData == null ? null : taxData.getBasicData();
        if (basic == null) {
            return false;
        }
        String ref = basic.getString("srcrefnum");
        return !(ref == null || ref.isEmpty() || "0".equals(ref))
                || "0".equals(basic.getString("changetype")) && "0".equals(basic.getString("declarestatus"));
    }

    public Object getExtraParam(String key) {
        return extraParams.get(key);
    }

    public void setExtraParam(String key, Object value) {
        extraParams.put(key, value);
    }

    /** Supplementary (prepare) data row of a category, or null. */
    public DynamicObject getPrepareData(Long taxCategoryId) {
        return prepareData.get(taxCategoryId);
    }

    /** Registers the prepare data row of a category (for the loaders). */
    public void addPrepareData(Long taxCategoryId, DynamicObject row) {
        prepareData.put(taxCategoryId, row);
    }
}
