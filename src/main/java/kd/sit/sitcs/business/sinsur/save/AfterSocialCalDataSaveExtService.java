/*
 * Empty implementation of the after-save hook for social insurance calculation results; the event
 * it receives is ignored.
 */
package kd.sit.sitcs.business.sinsur.save;

import kd.sdk.sit.sitcs.business.extpoint.sinsurcal.ISocialCalDataSave;
import kd.sdk.sit.sitcs.common.events.sinsurcal.AfterSocialCalDataSaveEvent;

/**
 * 社保计算结果保存完成后扩展
 */
public class AfterSocialCalDataSaveExtService implements ISocialCalDataSave {

    @Override
    public void afterSocialCalDataSave(AfterSocialCalDataSaveEvent afterSocialCalDataSaveEvent) {

    }
}
