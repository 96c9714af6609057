// Stand-in for the SDK event carrying the person calculation rows about to be saved.
package kd.sdk.sit.sitcs.common.events.sinsurcal;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** Wraps the live list that is saved afterwards, so changes made by extensions are persisted. */
public class BeforeSocialCalDataSaveEvent {
    private final List<DynamicObject> calPersonDys;

    public BeforeSocialCalDataSaveEvent(List<DynamicObject> calPersonDys) {
        this.calPersonDys = calPersonDys;
    }
}
