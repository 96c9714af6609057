// Stand-in for the suite's insured file detail of a calculation batch.
package kd.sit.sitbp.common.entity.social;

import java.io.Serializable;

/** One insured file of a calculation batch. */
public class CalSocialDetailDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    public Long insuredFileVersionId;

    public Long getInsuredFileVersionId() {
        return insuredFileVersionId;
    }
}
