// Stand-in for the SDK extension point run before declaration person rows are saved.
package kd.sdk.sit.sitcs.business.extpoint.sinsurdcl;

import kd.sdk.sit.sitcs.common.events.sinsurdcl.DclPersonDataSaveBeforeEvent;

public interface IDclPersonDataSaveBeforeExtService {
    void dclPersonDataSaveBefore(DclPersonDataSaveBeforeEvent event);
}
