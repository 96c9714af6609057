// Stand-in for the suite's base constants holder (no constant is used here).
package kd.sit.sitbp.common.constants;

public interface SITBaseConstants {
}
