/*
 * A Runnable that computes social-insurance details for one data package on a worker thread. It
 * uses the caller's request context, the insured period and a set of welfare type ids, all
 * captured at construction and handed to a SocialDetailService when run.
 */
package kd.sit.sitcs.business.sinsur.thread;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.sit.sitcs.business.sinsur.cal.entity.DataPackage;
import kd.sit.sitcs.business.sinsur.cal.entity.ResultPackage;
import kd.sit.sitcs.business.sinsur.cal.service.BaseCalService;
import kd.sit.sitcs.business.sinsur.cal.service.SocialDetailService;

public class CalThread implements Runnable {

    /**
     * 请求上下文
     */
    private RequestContext context;

    /**
     * 数据包
     */
    private DataPackage dataPackage;

    /**
     * 缴费年月
     */
    private DynamicObject insuredPeriodDy;

    private Set<Long> welfareTypeIdSet;

    public CalThread(DataPackage dataPackage, DynamicObject insuredPeriodDy, RequestContext context, Set<Long> welfareTypeIdSet) {
        this.context = context;
        this.dataPackage = dataPackage;
        this.insuredPeriodDy = insuredPeriodDy;
        this.welfareTypeIdSet = welfareTypeIdSet;
    }

    @Override
    public void run() {
        // The captured context is copied onto the running thread first, because the service built
        // next runs on this thread.
        RequestContext.copyAndSet(context);
        // Each run creates its own ResultPackage, which the service receives together with the
        // data package.
        ResultPackage resultPackage = new ResultPackage();
        BaseCalService socialDetailService = new SocialDetailService(dataPackage, resultPackage, insuredPeriodDy, welfareTypeIdSet);
        socialDetailService.handleData();
    }
}
