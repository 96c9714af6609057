/*
 * Task service contract resolved per app id via BizServiceFactory with the suffix
 * "TaxTaskAppService". Its methods either fetch TaxTaskEntity lists by id or act on tasks given as
 * a map keyed by task id, some with a calculation context.
 */
package kd.sit.sitcs.business.api.app;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitbp.common.api.BizService;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.util.BizServiceFactory;

public interface TaxTaskAppService extends BizService {

    static TaxTaskAppService lookUpTaxTaskAppService(String appId) {
        return BizServiceFactory.lookup(appId + "TaxTaskAppService");
    }

    DynamicObject findOrCreateRawTask(TaxCalContext taxCalContext);

    /**
     * Overload taking a Set of ids and a pay date; the other overload accepts any Collection of
     * ids.
     */
    List<TaxTaskEntity> queryTaxTasks(Set<Long> taskIds, Date payDate);

    List<TaxTaskEntity> queryTaxTasks(Collection<Long> taskIds);

    void loadTaxItemMap(Map<Long, TaxTaskEntity> taxTaskMap, TaxCalContext taxCalContext);

    /**
     * Works on one task and a set of category ids rather than on the task map.
     */
    void addCategoryForTask(TaxTaskEntity taskEntity, TaxCalContext taxCalContext, Set<Long> taxCategoryIds);

    void loadNetTaxAlgo(Map<Long, TaxTaskEntity> taxTaskMap);

    void checkCalRuleAndReplace(Map<Long, TaxTaskEntity> taxTaskMap, TaxCalContext taxCalContext);
}
