// Stand-in for the suite's entity-name constants holder (no constant is used here).
package kd.sit.sitbp.common.constants;

public interface SITEntityConstants {
}
