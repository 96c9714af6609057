// Stand-in for the formula engine's per-record outcome.
package kd.hr.hbp.business.service.formula.cal.vo;

public class CalRecordVO {
    private final boolean success;
    private final String errorMsg;

    public CalRecordVO(boolean success, String errorMsg) {
        this.success = success;
        this.errorMsg = errorMsg;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
