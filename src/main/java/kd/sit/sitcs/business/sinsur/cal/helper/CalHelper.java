/*
 * Marks a social detail as failed with an error text. The enum overload formats the text from
 * params, then calls the string overload, which sets the fail status and the message together.
 */
package kd.sit.sitcs.business.sinsur.cal.helper;

import kd.sit.sitcs.common.constants.SocialDetailCalConstants;
import kd.sit.sitcs.common.entity.SocialDetailDTO;
import kd.sit.sitcs.common.enums.SocialCalErrorEnum;

public class CalHelper implements SocialDetailCalConstants {
    public static void setCalFail(SocialDetailDTO detailDTO, SocialCalErrorEnum errorEnum, Object... params) {
        String errorInfo = errorEnum.getI18nParamStringByParams(params);
        setCalFail(detailDTO, errorInfo);
    }

    public static void setCalFail(SocialDetailDTO detailDTO, String errorInfo) {
        detailDTO.setCalstatus(CAL_STATUS_FAIL);
        detailDTO.setErrorInfo(errorInfo);
    }

}
