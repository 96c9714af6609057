// Stand-in for the suite's tax item value object.
package kd.sit.sitbp.common.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** A tax item with its data type, rounding, scale, calc-tax type and split algorithm. */
public class TaxItemEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private final Map<String, String> name = new HashMap<>(4);
    private Long datatypeId;
    private Long dataRoundId;
    private int dataPrecisionScale;
    private Long caltaxtypeId;
    private boolean incomeItem;
    private String splitAlgo;

    /**
     * From a tax item row (id, name, datatype, dataround, dataprecision.scale, caltaxtype,
     * incomeitem, splitalgo.implclasskey).
     */
    public static TaxItemEntity newInstance(DynamicObject row) {
        TaxItemEntity e = new TaxItemEntity();
        e.id = row.getLong("id");
        Map<String, String> name = row.getLocaleString("name");
        if (name != null) {
            e.name.putAll(name);
        }
        e.datatypeId = row.getLong("datatype");
        e.dataRoundId = row.getLong("dataround");
        e.dataPrecisionScale = row.getInt("dataprecision.scale");
        e.caltaxtypeId = row.getLong("caltaxtype");
        e.incomeItem = row.getBoolean("incomeitem");
        e.splitAlgo = row.getString("splitalgo.implclasskey");
        return e;
    }

    public Long getId() {
        return id;
    }

    /** Names by language code. */
    public Map<String, String> getName() {
        return name;
    }

    public Long getDatatypeId() {
        return datatypeId;
    }

    public Long getDataRoundId() {
        return dataRoundId;
    }

    public int getDataPrecisionScale() {
        return dataPrecisionScale;
    }

    public Long getCaltaxtypeId() {
        return caltaxtypeId;
    }

    public boolean isIncomeItem() {
        return incomeItem;
    }

    /** Impl class key of the item's split algorithm. */
    public String getSplitAlgo() {
        return splitAlgo;
    }
}
