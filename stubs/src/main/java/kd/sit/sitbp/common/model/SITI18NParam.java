// Stand-in for the suite's i18n message template (default text, resource id, resource project).
package kd.sit.sitbp.common.model;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

public class SITI18NParam implements Serializable {
    private final String text;
    private final String resId;
    private final String project;

    public SITI18NParam(String text, String resId, String project) {
        this.text = text;
        this.resId = resId;
        this.project = project;
    }

    /** The localized text with {0}.. filled from params. */
    public String loadKDString(Object... params) {
        return ResManager.loadKDString(text, resId, project, params);
    }
}
