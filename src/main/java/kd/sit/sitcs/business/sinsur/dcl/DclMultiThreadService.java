/*
 * Runs the declaration calculation for one batch of insured file ids. It reads the calculation DTO
 * and a Base64-serialized id list from the app cache region named by cacheKey. A non-empty list is
 * split into SPLIT_SIZE sublists, and each sublist runs as a DclThread in the social calculation
 * pool while the caller blocks on a latch. All of those threads share one insurance-item lookup
 * table. An empty or absent list runs a single DclThread inline instead.
 */
package kd.sit.sitcs.business.sinsur.dcl;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.entity.declare.DclRecordCalDTO;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitcs.business.sinsur.thread.DclThread;

public class DclMultiThreadService {

    private static final Log log = LogFactory.getLog(DclMultiThreadService.class);
    private String cacheKey;
    private String batchId;
    private Long dclRecordId;
    private static final int SPLIT_SIZE = 500;

    public DclMultiThreadService(String cacheKey, String batchId, Long dclRecordId) {
        this.cacheKey = cacheKey;
        this.batchId = batchId;
        this.dclRecordId = dclRecordId;
    }

    /**
     * Returns once every chunk has counted down or 120 minutes have passed. A timeout is only
     * logged, so the method returns normally while unfinished chunks keep running in the pool.
     */
    public void cal() {

        IAppCache appCache = AppCache.get(cacheKey);
        // The DTO is keyed by the record id as a string and the id list by batchId. Workers get
        // cacheKey and batchId so they can reach the same cache region.
        DclRecordCalDTO dclRecordCalDTO = appCache.get(String.valueOf(dclRecordId), DclRecordCalDTO.class);
        List<Long> fileBoIds = SerializationUtils.deSerializeFromBase64(appCache.get(batchId, String.class));

        Table<Long, Long, Long> insurTypeIdPropIdAndItemIdTable = null;
        try {
            // fileBoIds not empty: split into batches and compute them in the thread pool
            if (fileBoIds != null && !fileBoIds.isEmpty()) {
                // Built once here and shared by reference with every chunk. HashBasedTable is not
                // synchronized, so workers may only read it.
                insurTypeIdPropIdAndItemIdTable = getInsurTypeIdPropIdAndItemIdTable();
                List<List<Long>> subFileBoIds = SITListUtil.split(fileBoIds, SPLIT_SIZE);
                // One count per sublist; each task releases its count in its finally block.
                CountDownLatch countDownLatch = new CountDownLatch(subFileBoIds.size());
                for (List<Long> insuredFileBoIds : subFileBoIds) {
                    // RequestContext.get() runs here on the calling thread, so every task receives
                    // the caller's context, not the pool thread's.
                    DclThread calThread = new DclThread(cacheKey, batchId, dclRecordCalDTO, insuredFileBoIds, RequestContext.get(), insurTypeIdPropIdAndItemIdTable);
                    SITThreadPoolFactory.getSocialCalThreadPool().execute(() -> {
                        // Counted down even when the chunk throws, so the wait does not run to its
                        // timeout.
                        try {
                            calThread.call();
                        } finally {
                            countDownLatch.countDown();
                        }
                    });
                }
                boolean await = false;
                try {
                    await = countDownLatch.await(120L, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    log.error("DclMultiThreadService.call error: the current thread is interrupted while waiting.");
                    throw new KDBizException(e, new ErrorCode("", e.toString()));
                }
                // For example, if one chunk is still running after 120 minutes, await is false and
                // the batch ends with only this log line.
                if (!await) {
                    log.error("DclMultiThreadService.call error: time out.");
                }
            } else {
                // With no ids the item query is skipped. One DclThread still runs on this thread,
                // with an empty list and an empty table.
                insurTypeIdPropIdAndItemIdTable = HashBasedTable.create();
                DclThread calThread = new DclThread(cacheKey, batchId, dclRecordCalDTO, Collections.emptyList(), RequestContext.get(), insurTypeIdPropIdAndItemIdTable);
                calThread.call();
            }

        } catch (Exception ex) {
            // Any exception is logged and rethrown, including the KDBizException raised on
            // interrupt, so the consumer does not take the batch as done.
            log.error("DclMultiThreadService.call exception: ", ex);
            throw ex;
        }
    }

    /**
     * Indexes every item whose id is non-zero by row group id and column insurance-type attribute
     * id, with the item id as the value. A null query result yields an empty table.
     */
    private Table<Long, Long, Long> getInsurTypeIdPropIdAndItemIdTable() {
        QFilter itemFilter = new QFilter("id", "!=", 0L);
        List<DynamicObject> sinsurItemDys = DclServiceHelper.SINSUR_ITEM_HELPER.queryOriginalCollection("id,group.id,insurancetypeattr.id", itemFilter.toArray());
        if (sinsurItemDys == null) {
            sinsurItemDys = Collections.emptyList();
        }

        Table<Long, Long, Long> insurTypeIdPropIdAndItemIdTable = HashBasedTable.create(sinsurItemDys.size(), sinsurItemDys.size());

        // A later item with the same group and attribute pair overwrites an earlier one.
        // HashBasedTable throws NullPointerException on a null key or value.
        sinsurItemDys.forEach(entityDy -> insurTypeIdPropIdAndItemIdTable.put(entityDy.getLong("group.id"), entityDy.getLong("insurancetypeattr.id"), entityDy.getLong("id")));

        return insurTypeIdPropIdAndItemIdTable;
    }
}
