/*
 * Runs the inherited query and row handling, then saves in one batch any DynamicObjects the
 * context collected under the "tempDynamicObject" temp parameter.
 */
package kd.sit.sitcs.business.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sit.sitbp.common.model.TaxDataGetContext;

/**
 * 更新数据状态handler
 *
 */
public class TaxDataStatusUpdateHandler extends TaxDataStatusGetHandler {

	private static final TaxDataStatusUpdateHandler INSTANCE = new TaxDataStatusUpdateHandler();

	public static TaxDataStatusUpdateHandler getInstance() {
		return INSTANCE;
	}

	@Override
	public void dealData(TaxDataGetContext taxDataGetContext) {
		// Runs first so that rows are accepted and unmatched keys are handled before anything is
		// saved.
		super.dealData(taxDataGetContext);
		List<DynamicObject> dynamicObjects = taxDataGetContext.getTempParam("tempDynamicObject");
		// Nothing is saved when the list is null or empty.
		if (!CollectionUtils.isEmpty(dynamicObjects)) {
			SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
		}
	}
}
