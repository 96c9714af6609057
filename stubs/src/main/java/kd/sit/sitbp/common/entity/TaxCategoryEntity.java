// Stand-in for the suite's tax category value object.
package kd.sit.sitbp.common.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

/** A tax category: id, number, name and taxpayer type. */
public class TaxCategoryEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private LocaleString name;
    private Long taxpayerTypeId;

    /** From a tax category row with id, number, name and taxpayertype. */
    public static TaxCategoryEntity newInstance(DynamicObject row) {
        TaxCategoryEntity e = new TaxCategoryEntity();
        e.setId(row.getLong("id"));
        e.setNumber(row.getString("number"));
        e.setName(row.getLocaleString("name"));
        e.setTaxpayerTypeId(row.getLong("taxpayertype"));
        return e;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getNameLocaleString() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public Long getTaxpayerTypeId() {
        return taxpayerTypeId;
    }

    public void setTaxpayerTypeId(Long taxpayerTypeId) {
        this.taxpayerTypeId = taxpayerTypeId;
    }
}
