// Stand-in for the SDK extension point run after a calculation task's rows are saved.
package kd.sdk.sit.sitcs.business.extpoint.sinsurcal;

import kd.sdk.sit.sitcs.common.events.sinsurcal.AfterSocialCalDataSaveEvent;

public interface ISocialCalDataSave {
    void afterSocialCalDataSave(AfterSocialCalDataSaveEvent event);
}
