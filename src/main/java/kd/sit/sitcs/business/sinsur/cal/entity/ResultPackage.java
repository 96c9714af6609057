/*
 * Holds the outcome of a social insurance calculation for insured files: details keyed by insured
 * file id in one map, and failed details in a list. Both start empty and non-null, and the setters
 * replace them outright.
 */
package kd.sit.sitcs.business.sinsur.cal.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.sit.sitcs.common.entity.SocialDetailDTO;

/**
 * 参保档案社保计算结果包
 */

public class ResultPackage {
    /**
     * A put for an existing file id replaces the earlier detail.
     */
    private Map<Long, SocialDetailDTO> insuredFileSocialDetailCalMap = new HashMap<>(16);
    private List<SocialDetailDTO> socialDetailFailList = new ArrayList<>(10);

    public Map<Long, SocialDetailDTO> getInsuredFileSocialDetailCalMap() {
        return insuredFileSocialDetailCalMap;
    }

    public void setInsuredFileSocialDetailCalMap(Map<Long, SocialDetailDTO> insuredFileSocialDetailCalMap) {
        this.insuredFileSocialDetailCalMap = insuredFileSocialDetailCalMap;
    }

    public List<SocialDetailDTO> getSocialDetailFailList() {
        return socialDetailFailList;
    }

    public void setSocialDetailFailList(List<SocialDetailDTO> socialDetailFailList) {
        this.socialDetailFailList = socialDetailFailList;
    }

}
