// Stand-in for the SDK event fired after a calculation task's rows are saved.
package kd.sdk.sit.sitcs.common.events.sinsurcal;

import java.util.Map;

public class AfterSocialCalDataSaveEvent {
    private final Long taskId;
    private final Map<String, Object> extendParams;

    public AfterSocialCalDataSaveEvent(Long taskId, Map<String, Object> extendParams) {
        this.taskId = taskId;
        this.extendParams = extendParams;
    }
}
