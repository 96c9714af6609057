// Stand-in for the suite's request parameter data types.
package kd.sit.sitbp.common.util.datatype;

/** Data types of request parameters; the names are stored in the parameter configs. */
public enum DataTypeEnum {
    STRING, DATE, BOOLEAN
}
