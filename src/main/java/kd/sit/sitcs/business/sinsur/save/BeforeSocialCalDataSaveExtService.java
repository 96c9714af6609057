/*
 * Empty implementation of the before-save hook for social insurance calculation results; the event
 * is accepted and ignored.
 */
package kd.sit.sitcs.business.sinsur.save;

import kd.sdk.sit.sitcs.business.extpoint.sinsurcal.IBeforeSocialCalDataSaveExtService;
import kd.sdk.sit.sitcs.common.events.sinsurcal.BeforeSocialCalDataSaveEvent;

/**
 * 社保计算结果保存前扩展
 */
public class BeforeSocialCalDataSaveExtService implements IBeforeSocialCalDataSaveExtService {

    @Override
    public void beforeSocialCalDataSave(BeforeSocialCalDataSaveEvent beforeSocialCalDataSaveEvent) {
    }
}
