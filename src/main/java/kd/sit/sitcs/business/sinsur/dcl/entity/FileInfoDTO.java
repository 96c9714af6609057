/*
 * Mutable holder for one insured file. It carries company, employee, person, person version,
 * insured area, name and employee number. It also holds the id, number and status of the current
 * file version and the id and status of the previous one. Apart from plain getters and setters,
 * its only logic is that the standard BO id reads as zero when unset. Setters accept null and do
 * no validation, and the fields are not synchronized.
 */
package kd.sit.sitcs.business.sinsur.dcl.entity;

public class FileInfoDTO {
    private Long currCompanyId;
    private Long lastFileVId;
    private String lastFileStatus;
    private Long boId;
    private Long currFileVId;
    private String currFileVNumber;
    private String currFileStatus;
    private Long currEmployeeId;
    private Long currPersonId;
    private Long currFilePersonVId;
    private Long currInsuredAreaId;
    private String name;
    /**
     * May stay null; read it through getStandardBoId, which substitutes 0L.
     */
    private Long standardBoId;
    private String empnumber;

    public String getEmpnumber() {
        return empnumber;
    }

    public void setEmpnumber(String empnumber) {
        this.empnumber = empnumber;
    }

    public Long getCurrFileVId() {
        return currFileVId;
    }

    public void setCurrFileVId(Long currFileVId) {
        this.currFileVId = currFileVId;
    }

    public String getCurrFileVNumber() {
        return currFileVNumber;
    }

    public void setCurrFileVNumber(String currFileVNumber) {
        this.currFileVNumber = currFileVNumber;
    }

    public String getCurrFileStatus() {
        return currFileStatus;
    }

    public void setCurrFileStatus(String currFileStatus) {
        this.currFileStatus = currFileStatus;
    }

    public Long getCurrEmployeeId() {
        return currEmployeeId;
    }

    public void setCurrEmployeeId(Long currEmployeeId) {
        this.currEmployeeId = currEmployeeId;
    }

    public Long getCurrPersonId() {
        return currPersonId;
    }

    public void setCurrPersonId(Long currPersonId) {
        this.currPersonId = currPersonId;
    }

    public Long getCurrFilePersonVId() {
        return currFilePersonVId;
    }

    public void setCurrFilePersonVId(Long currFilePersonVId) {
        this.currFilePersonVId = currFilePersonVId;
    }

    public Long getLastFileVId() {
        return lastFileVId;
    }

    public void setLastFileVId(Long lastFileVId) {
        this.lastFileVId = lastFileVId;
    }

    public Long getBoId() {
        return boId;
    }

    public void setBoId(Long boId) {
        this.boId = boId;
    }

    public Long getCurrInsuredAreaId() {
        return currInsuredAreaId;
    }

    public void setCurrInsuredAreaId(Long currInsuredAreaId) {
        this.currInsuredAreaId = currInsuredAreaId;
    }

    public void setLastFileStatus(String lastFileStatus) {
        this.lastFileStatus = lastFileStatus;
    }

    public String getLastFileStatus() {
        return lastFileStatus;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Null is reported as 0L, so callers can unbox it or compare with 0 without a null check. The
     * field itself still holds null, and setStandardBoId(null) restores that state.
     */
    public Long getStandardBoId() {
        if (standardBoId == null) {
            return 0L;
        }
        return standardBoId;
    }

    public void setStandardBoId(Long standardBoId) {
        this.standardBoId = standardBoId;
    }

    /**
     * Unlike standardBoId, this getter and every other getter return the stored value as is, null
     * included.
     */
    public Long getCurrCompanyId() {
        return currCompanyId;
    }

    public void setCurrCompanyId(Long currCompanyId) {
        this.currCompanyId = currCompanyId;
    }
}
