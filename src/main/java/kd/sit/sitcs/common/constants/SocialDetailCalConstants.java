package kd.sit.sitcs.common.constants;

/**
 * 社保明细计算常量
 */
public interface SocialDetailCalConstants {
    /**
     * 计算状态：成功
     */
    String CAL_STATUS_SUCCESS = "0";

    /**
     * 计算状态：失败
     */
    String CAL_STATUS_FAIL = "1";
}
