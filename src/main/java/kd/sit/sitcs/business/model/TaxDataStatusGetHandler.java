/*
 * Reuses the data get handler unchanged, behind its own singleton, for status queries.
 */
package kd.sit.sitcs.business.model;

/**
 * 获取数据状态handler
 *
 */
public class TaxDataStatusGetHandler extends TaxDataGetHandler {

	private static final TaxDataStatusGetHandler INSTANCE = new TaxDataStatusGetHandler();

	public static TaxDataStatusGetHandler getInstance() {
		return INSTANCE;
	}

}
