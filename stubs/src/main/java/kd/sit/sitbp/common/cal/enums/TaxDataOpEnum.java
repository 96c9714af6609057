// Stand-in for the suite's preset "rollback" operation records written into tax/raw data op-record fields.
package kd.sit.sitbp.common.cal.enums;

public enum TaxDataOpEnum {
    REFER_ROLLBACK(1001L),
    FEEDBACK_ROLLBACK(1002L),
    EXPORT_ROLLBACK(1003L),
    LOCK_ROLLBACK(1004L),
    IMPORT_ROLLBACK(1005L),
    REPORT_ROLLBACK(1006L),
    END_ROLLBACK(1007L),
    CONFIRM_ROLLBACK(1008L);

    private final Long id;

    TaxDataOpEnum(Long id) {
        this.id = id;
    }

    /** Id of the preset operation record. */
    public Long getId() {
        return id;
    }
}
