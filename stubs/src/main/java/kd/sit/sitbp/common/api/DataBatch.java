// Stand-in for the suite's batch of units handed to a multi-thread task.
package kd.sit.sitbp.common.api;

import java.io.Serializable;
import java.util.List;

public class DataBatch<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<T> dataList;

    public DataBatch(List<T> dataList) {
        this.dataList = dataList;
    }

    public List<T> getDataList() {
        return dataList;
    }
}
