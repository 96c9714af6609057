// Stand-in for the suite's business status of tax data and raw data category rows.
package kd.sit.sitbp.business.enums;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** Codes stored in the bizstatus field; the order is the progress of the data. */
public enum TaxDataBizStatusEnum {
    NEW("0"), REFER("1"), TO_DEL("2"), DO_DEL("3"), BACK("4");

    private final String code;

    TaxDataBizStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public static TaxDataBizStatusEnum of(String code) {
        for (TaxDataBizStatusEnum e : values()) {
            if (e.code.equals(code)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Sets the tax data category's bizstatus from the raw data still in effect for it: the most
     * advanced of NEW/REFER among raw rows not in status "E"; NEW when none is left.
     */
    public static void rollbackStatusFromRawData(DynamicObject taxDataCategory, List<DynamicObject> effectRawData) {
        TaxDataBizStatusEnum status = NEW;
        if (effectRawData != null) {
            for (DynamicObject raw : effectRawData) {
                TaxDataBizStatusEnum s = raw == null || "E".equals(raw.getString("status")) ? null : of(raw.getString("bizstatus"));
                if (s == REFER) {
                    status = REFER;
                }
            }
        }
        taxDataCategory.set("bizstatus", status.code);
    }
}
