// Stand-in for the suite's param adapter lookup by source type.
package kd.sit.sitbp.common.util;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.extension.Registry;

/** Picks the adapter registered as "paramadapter.<srcType>.<adapter interface simple name>". */
public final class ParamAdapterFactory {

    private ParamAdapterFactory() {
    }

    public static <T> BaseResult<T> getBySrcType(Class<T> adapterType, Map<String, Object> params) {
        Object srcType = params == null ? null : params.get("srcType");
        if (srcType == null || srcType.toString().isEmpty()) {
            return BaseResult.fail(ResManager.loadKDString("参数srcType不能为空。", "ParamAdapterFactory_0",
                    "sit-sitbp-common"));
        }
        Object adapter = Registry.instance("paramadapter." + srcType + "." + adapterType.getSimpleName());
        if (!adapterType.isInstance(adapter)) {
            return BaseResult.fail(ResManager.loadKDString("来源类型“{0}”没有可用的{1}。", "ParamAdapterFactory_1",
                    "sit-sitbp-common", srcType, adapterType.getSimpleName()));
        }
        return BaseResult.success(adapterType.cast(adapter));
    }
}
