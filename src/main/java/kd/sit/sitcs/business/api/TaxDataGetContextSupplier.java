package kd.sit.sitcs.business.api;

import kd.sit.sitbp.common.model.TaxDataGetContext;

/**
 * 取数上下文提供器
 */
public interface TaxDataGetContextSupplier {

    /**
     * 提供取数上下文
     *
     * @return 取数上下文
     */
    TaxDataGetContext supply();
}
