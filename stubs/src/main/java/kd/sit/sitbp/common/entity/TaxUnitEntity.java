// Stand-in for the suite's tax unit value object.
package kd.sit.sitbp.common.entity;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/** A tax unit; inside a task it carries the unit entry's declare status. */
public class TaxUnitEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    String declareStatus;

    /** From a tax unit row with id, name and number. */
    public static TaxUnitEntity newInstance(DynamicObject row) {
        return new TaxUnitEntity();
    }

    public String getDeclareStatus() {
        return declareStatus;
    }
}
