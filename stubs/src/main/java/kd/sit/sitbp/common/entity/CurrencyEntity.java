// Stand-in for the suite's currency value object.
package kd.sit.sitbp.common.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/** A currency: id, name and amount precision. */
public class CurrencyEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private int amtPrecision;

    /** From a currency row with id, name and amtprecision. */
    public static CurrencyEntity newInstance(DynamicObject row) {
        CurrencyEntity e = new CurrencyEntity();
        e.id = row.getLong("id");
        e.name = row.getString("name");
        e.amtPrecision = row.getInt("amtprecision");
        return e;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getAmtPrecision() {
        return amtPrecision;
    }
}
