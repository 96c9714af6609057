/*
 * Adds nothing to BaseTaxCalSupplier; passed to supply, its simple name prefixes the extension
 * key.
 */
package kd.sit.sitcs.business.api;

public interface TaxCalTaskSupplier extends BaseTaxCalSupplier {
}
