// Stand-in for the suite's insurance type attributes.
package kd.sit.sitbp.common.enums;

/** Ids of the insurance type attribute base data rows of the pay bases and their limits. */
public enum InsurTypeAttrEnum {
    PAY_BASE_OF_EMPLOYEE(1010L), PAY_BASE_OF_COMPANY(1020L),
    PAY_BASE_TOP_OF_EMPLOYEE(1030L), PAY_BASE_BOTTOM_OF_EMPLOYEE(1040L),
    PAY_BASE_TOP_OF_COMPANY(1050L), PAY_BASE_BOTTOM_OF_COMPANY(1060L);

    private final Long id;

    InsurTypeAttrEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
