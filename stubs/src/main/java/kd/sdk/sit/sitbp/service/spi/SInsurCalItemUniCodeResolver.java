// Stand-in for the SDK's resolver of insurance base formula items: unique codes, names and values per file.
package kd.sdk.sit.sitbp.service.spi;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * One resolver per dependency group: "II" insurance items (the file's base value valid at bsed),
 * "FI" base fetch items (a field of another entity's row for the file's person), any other group a
 * field of the file row itself. Unique codes are "group_code", as the formula items use.
 */
public interface SInsurCalItemUniCodeResolver {

    static SInsurCalItemUniCodeResolver getResolverBy(String groupKey) {
        return new SInsurCalItemResolver(groupKey);
    }

    String uniCode(String field);

    /** A readable name of the item for messages. */
    String getUnicodeName(String uniCode);

    /**
     * Adds each file's values as paramIdToParamMap[fileId][uniCode(field)] and failures as
     * fetchErrMap[fileId][uniCode]; merges into both maps.
     */
    void fecthData(Map<String, Map<String, Object>> paramIdToParamMap, Map<Long, Map<String, String>> fetchErrMap,
        DynamicObjectCollection files, Set<String> fields, Date bsed);
}
