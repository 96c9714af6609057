// Stand-in for the HR base platform's extension-point proxy factory.
package kd.hr.hbp.business.service.diff;

public final class HRPlugInProxyFactory {

    private HRPlugInProxyFactory() {
    }

    /** A proxy over the built-in implementation; extensions registered for the key replace it. */
    public static <T> HRPluginProxy<T> create(T defaultImpl, Class<T> extPointType, String extPointKey, Object filter) {
        return new HRPluginProxy<>(defaultImpl, extPointType, extPointKey);
    }
}
