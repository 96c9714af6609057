// Stand-in for the SDK event carrying the declaration person rows about to be saved.
package kd.sdk.sit.sitcs.common.events.sinsurdcl;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** Wraps the live list that is saved afterwards, so changes made by extensions are persisted. */
public class DclPersonDataSaveBeforeEvent {
    private final List<DynamicObject> dclPersonDys;

    public DclPersonDataSaveBeforeEvent(List<DynamicObject> dclPersonDys) {
        this.dclPersonDys = dclPersonDys;
    }
}
