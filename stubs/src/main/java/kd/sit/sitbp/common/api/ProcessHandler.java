// Stand-in for the suite's progress handler of multi-thread tasks.
package kd.sit.sitbp.common.api;

public interface ProcessHandler {

    /** Reports nothing. */
    ProcessHandler DEFAULT = new ProcessHandler() {
    };
}
