// Stand-in for the SDK extension point run before person calculation rows are saved.
package kd.sdk.sit.sitcs.business.extpoint.sinsurcal;

import kd.sdk.sit.sitcs.common.events.sinsurcal.BeforeSocialCalDataSaveEvent;

public interface IBeforeSocialCalDataSaveExtService {
    void beforeSocialCalDataSave(BeforeSocialCalDataSaveEvent event);
}
