// Stand-in for the formula engine's compiled formula set: an opaque handle from createClassImpl.
package kd.hr.hbp.business.service.formula.cal.template;

/** Holds one set of formulas and functions; all calculation state lives in the handle. */
public interface FormulaParse {
}
