/*
 * One insurance item's calculated value with its currency and data source. Only datasrc is set on
 * construction and the rest through setters, and the result is serialized along with its
 * SocialDetailDTO.
 */
package kd.sit.sitcs.common.entity;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 社保明细缴费项计算结果（hcsi_calperson 分录的一行）
 */
public class SocialDetailResultDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long insuranceItemId;
    /**
     * 存储类型：number 数值，amount 金额
     */
    private String storagetype;
    /**
     * numvalue and amountvalue are separate fields, and both stay null until a setter fills them.
     */
    private BigDecimal numvalue;
    private BigDecimal amountvalue;
    /**
     * Defaults to false, so a result counts as holding a value unless setIsnull changes it.
     */
    private Boolean isnull = Boolean.FALSE;
    private Long currencyId;
    /**
     * 数据来源，C、R 表示调整过的结果
     */
    private String datasrc;

    /**
     * No no-argument constructor is declared, so every result must be created with a data source,
     * which may also be null.
     */
    public SocialDetailResultDTO(String dataSrc) {
        this.datasrc = dataSrc;
    }

    public Long getInsuranceItemId() {
        return insuranceItemId;
    }

    public void setInsuranceItemId(Long insuranceItemId) {
        this.insuranceItemId = insuranceItemId;
    }

    public String getStoragetype() {
        return storagetype;
    }

    public void setStoragetype(String storagetype) {
        this.storagetype = storagetype;
    }

    public BigDecimal getNumvalue() {
        return numvalue;
    }

    public void setNumvalue(BigDecimal numvalue) {
        this.numvalue = numvalue;
    }

    public BigDecimal getAmountvalue() {
        return amountvalue;
    }

    public void setAmountvalue(BigDecimal amountvalue) {
        this.amountvalue = amountvalue;
    }

    public Boolean getIsnull() {
        return isnull;
    }

    public void setIsnull(Boolean isnull) {
        this.isnull = isnull;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getDatasrc() {
        return datasrc;
    }

    public void setDatasrc(String datasrc) {
        this.datasrc = datasrc;
    }
}
