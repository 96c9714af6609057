/*
 * Picks and runs the declaration service for one declaration record according to its modify type.
 * The constructor only stores the cache key, batch id, record, file ids, context and lookup table.
 * call() then sets the context on the current thread and passes everything except the context to
 * the chosen service. The class is not a Runnable, so whoever schedules it must invoke call()
 * directly.
 */
package kd.sit.sitcs.business.sinsur.thread;

import com.google.common.collect.Table;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.sit.sitbp.common.entity.declare.DclRecordCalDTO;
import kd.sit.sitcs.business.sinsur.dcl.service.DclAdjustBaseService;
import kd.sit.sitcs.business.sinsur.dcl.service.DclDecreaseService;
import kd.sit.sitcs.business.sinsur.dcl.service.DclIncreaseService;
import kd.sit.sitcs.business.sinsur.dcl.service.DclModifyService;
import kd.sit.sitcs.business.sinsur.dcl.service.DclService;

public class DclThread {

    private RequestContext context;

    private DclRecordCalDTO dclRecordCalDTO;

    private List<Long> fileBoIds;

    private String cacheKey;

    private String batchId;

    /**
     * A Guava table keyed by two longs, row then column, that yields a long. It is passed
     * unchanged to whichever service is chosen.
     */
    private Table<Long, Long, Long> insurTypeIdPropIdAndItemIdTable;

    public DclThread(String cacheKey, String batchId, DclRecordCalDTO dclRecordCalDTO, List<Long> fileBoIds, RequestContext context, Table<Long, Long, Long> insurTypeIdPropIdAndItemIdTable) {
        this.cacheKey = cacheKey;
        this.batchId = batchId;
        this.dclRecordCalDTO = dclRecordCalDTO;
        this.fileBoIds = fileBoIds;
        this.context = context;
        this.insurTypeIdPropIdAndItemIdTable = insurTypeIdPropIdAndItemIdTable;
    }

    public void call() {
        // 复制请求上下文
        RequestContext.copyAndSet(context);

        DclService service;
        // A null modify type makes the String switch throw NullPointerException. Any value other
        // than "A", "B" or "C", including an empty string, falls to the default branch; for
        // example "D" builds a DclModifyService.
        String modifyType = dclRecordCalDTO.getModifyType();
        switch (modifyType) {
            // 增员
            case "A":
                service = new DclIncreaseService(cacheKey, batchId, dclRecordCalDTO, fileBoIds, insurTypeIdPropIdAndItemIdTable);
                break;

            // 减员
            case "B":
                service = new DclDecreaseService(cacheKey, batchId, dclRecordCalDTO, fileBoIds, insurTypeIdPropIdAndItemIdTable);
                break;

            // 基数变更
            case "C":
                service = new DclAdjustBaseService(cacheKey, batchId, dclRecordCalDTO, fileBoIds, insurTypeIdPropIdAndItemIdTable);
                break;

            // 信息变更
            default:
                service = new DclModifyService(cacheKey, batchId, dclRecordCalDTO, fileBoIds, insurTypeIdPropIdAndItemIdTable);
                break;
        }
        // execute runs on the thread that called call(), after the context copy above.
        service.execute();
    }


}
