// Stand-in for the suite's business message (failure code plus text).
package kd.sit.sitbp.common.api;

public interface BizMessage {

    int getStatus();

    String getMessage();
}
