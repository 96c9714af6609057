/*
 * One social insurance detail as it moves from building through calculation to saving. newInstance
 * fills the identity fields from a file-version row, the insured person, the task, the period and
 * the standard version, and the detail starts as successful unless the person is missing.
 * Calculation later changes only calstatus, errorInfo and resultList through the setters. The
 * whole object is then serialized into the app cache for the save consumer.
 */
package kd.sit.sitcs.common.entity;

import static kd.sit.sitcs.common.constants.SocialDetailCalConstants.CAL_STATUS_FAIL;
import static kd.sit.sitcs.common.constants.SocialDetailCalConstants.CAL_STATUS_SUCCESS;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitcs.common.enums.SocialCalErrorEnum;

/**
 * 社保计算明细：一个参保档案版本在一个社保期间的计算结果（hcsi_calperson 的一行）。
 * Travels Base64-serialized through the app cache to the save consumer.
 */
public class SocialDetailDTO implements Serializable {
    /**
     * Fixed, so details cached by the calculation deserialize on the save side as long as both
     * sides hold the same fields.
     */
    private static final long serialVersionUID = 1L;

    private Long sinsurfilevId;
    private Long employeeId;
    private Long sinsurpersonId;
    private Long sinsurperiodId;
    private Date periodDate;
    private Long welfarepayerId;
    /**
     * SocialCalculateService looks the standard up by this id and fails the detail when it is null
     * or unknown.
     */
    private Long sinsurstdvId;
    private Long orgId;
    private Long countryId;
    private Long empgroupId;
    private String sinsurstatus;
    private Long sinsurtaskId;
    private String pushstatus;
    private String filenumber;
    private String name;
    private String empnumber;
    /**
     * Registration type and category stay null when no insured person was found.
     */
    private Long registertypeId;
    private Long categoryId;
    /**
     * 计算状态，"1" 为失败
     */
    private String calstatus;
    /**
     * Left null by newInstance unless the person is missing; failures found during calculation set
     * it through setErrorInfo.
     */
    private String errorInfo;
    /**
     * Stays null until calculation succeeds for every welfare type, so a failed detail is saved
     * without results.
     */
    private List<SocialDetailResultDTO> resultList;

    /**
     * 由档案版本（查询行）、参保人员、任务、社保期间和参保标准版本构建明细；无参保人员时明细直接失败。
     *
     * @param insuredFileV  档案版本，字段见 SocialDetailService.getInsuredFilesByIdList
     * @param sinsurPerson  参保人员，可为空
     * @param taskId        社保任务id
     * @param insuredPeriod 社保期间
     * @param insuredStdVid 参保标准版本id，可为空
     * @return 明细
     */
    public static SocialDetailDTO newInstance(DynamicObject insuredFileV, DynamicObject sinsurPerson, Long taskId,
                                              DynamicObject insuredPeriod, Long insuredStdVid) {
        SocialDetailDTO dto = new SocialDetailDTO();
        // insuredFileV and insuredPeriod are read without checks and must not be null;
        // sinsurPerson and insuredStdVid may be null.
        dto.sinsurfilevId = insuredFileV.getLong("id");
        dto.employeeId = insuredFileV.getLong("employee.id");
        dto.orgId = insuredFileV.getLong("org.id");
        dto.countryId = insuredFileV.getLong("manageregion.id");
        dto.empgroupId = insuredFileV.getLong("empgroup.id");
        dto.welfarepayerId = insuredFileV.getLong("welfarepayer.id");
        dto.sinsurstatus = insuredFileV.getString("sinsurstatus");
        dto.filenumber = insuredFileV.getString("number");
        dto.name = insuredFileV.getString("person.name");
        dto.empnumber = insuredFileV.getString("person.number");
        dto.sinsurtaskId = taskId;
        dto.sinsurperiodId = insuredPeriod.getLong("id");
        dto.periodDate = insuredPeriod.getDate("perioddate");
        dto.sinsurstdvId = insuredStdVid;
        // 未推送
        dto.pushstatus = "0";
        // Success is the default here, and the only failure decided at this point is a missing
        // insured person.
        dto.calstatus = CAL_STATUS_SUCCESS;
        // The failed detail is still returned, with sinsurpersonId, registertypeId and categoryId
        // left null, so callers must check calstatus instead of expecting an exception.
        if (sinsurPerson == null) {
            dto.calstatus = CAL_STATUS_FAIL;
            dto.errorInfo = SocialCalErrorEnum.INSURED_PERSON_ERROR.getI18nParamString();
        } else {
            dto.sinsurpersonId = sinsurPerson.getLong("id");
            // 户口性质、身份类别：参保标准的两个维度
            dto.registertypeId = sinsurPerson.getLong("registertype.id");
            dto.categoryId = sinsurPerson.getLong("category.id");
        }
        return dto;
    }

    public Long getSinsurfilevId() {
        return sinsurfilevId;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public Long getSinsurpersonId() {
        return sinsurpersonId;
    }

    public Long getSinsurperiodId() {
        return sinsurperiodId;
    }

    public Date getPeriodDate() {
        return periodDate;
    }

    public Long getWelfarepayerId() {
        return welfarepayerId;
    }

    public Long getSinsurstdvId() {
        return sinsurstdvId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getCountryId() {
        return countryId;
    }

    public Long getEmpgroupId() {
        return empgroupId;
    }

    public String getSinsurstatus() {
        return sinsurstatus;
    }

    public Long getSinsurtaskId() {
        return sinsurtaskId;
    }

    public String getPushstatus() {
        return pushstatus;
    }

    public String getFilenumber() {
        return filenumber;
    }

    public String getName() {
        return name;
    }

    public String getEmpnumber() {
        return empnumber;
    }

    public Long getRegistertypeId() {
        return registertypeId;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public String getCalstatus() {
        return calstatus;
    }

    public void setCalstatus(String calstatus) {
        this.calstatus = calstatus;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public List<SocialDetailResultDTO> getResultList() {
        return resultList;
    }

    public void setResultList(List<SocialDetailResultDTO> resultList) {
        this.resultList = resultList;
    }
}
