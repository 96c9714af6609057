// Stand-in for the suite's result status levels.
package kd.sit.sitbp.common.enums;

/** Status bases: failure codes are offsets from WARN (warnings, 300-399) or ERROR (errors, 400 and up). */
public enum ResultStatusEnum {
    SUCCESS(200), WARN(300), ERROR(400);

    private final int code;

    ResultStatusEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
