// Stand-in for the suite's named business service (looked up by name()).
package kd.sit.sitbp.common.api;

public interface BizService {

    String name();
}
