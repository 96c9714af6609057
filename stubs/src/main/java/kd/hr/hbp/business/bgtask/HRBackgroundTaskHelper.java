// Stand-in for the HR base platform's background-task feedback: writes log lines.
package kd.hr.hbp.business.bgtask;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class HRBackgroundTaskHelper {

    private static final Log LOG = LogFactory.getLog(HRBackgroundTaskHelper.class);

    private static final HRBackgroundTaskHelper INSTANCE = new HRBackgroundTaskHelper();

    private HRBackgroundTaskHelper() {
    }

    public static HRBackgroundTaskHelper getInstance() {
        return INSTANCE;
    }

    public void feedbackProgress(String taskId, int progressPercent, String desc, Map<String, Object> params) {
        LOG.info("background task {} progress {}% {} {}", taskId, progressPercent, desc, params);
    }

    public void feedbackStatus(String taskId, String status, String desc, Map<String, Object> params) {
        LOG.info("background task {} status {} {} {}", taskId, status, desc, params);
    }
}
