// Stand-in for the suite's tax file match context: requested props and candidate tax files per srcDataKey.
package kd.sit.sitbp.common.model;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class TaxFileMatchCalContext extends TaxDataGetContext {
    private transient Set<?> props;
    private transient Map<String, Set<Long>> taxFilesOfSrcDataKey;
    private transient Set<Long> taxFileIds;

    public Set<?> getProps() {
        return props;
    }

    public void setProps(Set<?> props) {
        this.props = props;
    }

    public Map<String, Set<Long>> computeTaxFileIdsIfAbsent(int capacity) {
        if (taxFilesOfSrcDataKey == null) {
            taxFilesOfSrcDataKey = new LinkedHashMap<>(Math.max(capacity, 4) * 4 / 3 + 1);
            taxFileIds = new HashSet<>(Math.max(capacity, 4) * 2);
        }
        return taxFilesOfSrcDataKey;
    }

    /** Registers a copy of the key's candidates (the caller's set stays untouched) and adds them to the union. */
    public void addTaxFileIds(String srcDataKey, Set<Long> ids) {
        computeTaxFileIdsIfAbsent(16).put(srcDataKey, new HashSet<>(ids));
        taxFileIds.addAll(ids);
    }

    public Map<String, Set<Long>> getTaxFilesOfSrcDataKey() {
        return computeTaxFileIdsIfAbsent(16);
    }

    public Set<Long> getTaxFileIds() {
        computeTaxFileIdsIfAbsent(16);
        return taxFileIds;
    }
}
