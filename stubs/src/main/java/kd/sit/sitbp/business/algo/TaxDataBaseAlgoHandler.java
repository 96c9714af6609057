// Stand-in for the suite's base of tax-data algorithm handlers.
package kd.sit.sitbp.business.algo;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.api.algo.AlgoHandler;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/** Handlers get their tax task from the param map under PARA_TAXTASK. Instances are shared, so keep them stateless. */
public abstract class TaxDataBaseAlgoHandler implements AlgoHandler {

    public static final String PARA_TAXTASK = "para_taxTask";

    /** Id of a reference held as a row or as a bare id; null when unset. */
    protected static Long refId(DynamicObject row, String prop) {
        Object value = row.get(prop);
        return value instanceof DynamicObject ? Long.valueOf(((DynamicObject) value).getLong("id"))
            : BaseDataConverter.convert(value, Long.class);
    }
}
