package kd.sit.sitcs.business.api;

/**
 * 撤回任务提供器
 */
public interface TaxCalCancelTaskSupplier extends BaseTaxCalSupplier {

}
