/*
 * Runs one calculation stage as a template. handleData calls prepareData, dealData and returnData
 * in that order, all sharing the data and result packages held here. If any step throws an
 * Exception, it is logged and exceptionResultDeal lets the subclass record failures in place of
 * results.
 */
package kd.sit.sitcs.business.sinsur.cal.service;

import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.constants.SITEntityConstants;
import kd.sit.sitcs.business.sinsur.cal.entity.DataPackage;
import kd.sit.sitcs.business.sinsur.cal.entity.ResultPackage;
import kd.sit.sitcs.common.constants.SocialDetailCalConstants;

public abstract class BaseCalService implements ICalService, SITEntityConstants, SITBaseConstants,
        SocialDetailCalConstants {
    protected static final Log log = LogFactory.getLog(BaseCalService.class);
    private DataPackage dataPackage;
    private ResultPackage resultPackage;

    /**
     * Passed on unchanged by subclasses when they create the next stage.
     */
    protected Set<Long> welfareTypeIdSet;

    public BaseCalService(DataPackage dataPackage, ResultPackage resultPackage, Set<Long> welfareTypeIdSet) {
        this.dataPackage = dataPackage;
        this.resultPackage = resultPackage;
        this.welfareTypeIdSet = welfareTypeIdSet;
    }

    // 禁止继承的类覆写
    public final void handleData() {
        log.info("start handle Data");
        // A failure in any step skips the later steps, so returnData runs only when it is reached
        // or when exceptionResultDeal calls it.
        try {
            prepareData();
            dealData();
            returnData();
        } catch (Exception e) {
            log.error("cal error :", e);
            // 异常结果处理
            exceptionResultDeal();
        } catch (Throwable e) {
            // Throwables that are not Exceptions, such as Errors, propagate without running
            // exceptionResultDeal.
            throw e;
        }
        log.info("end handle Data");
    }

    /**
     * Called after a failed step, when the result package may already hold partial results.
     */
    abstract void exceptionResultDeal();

    public DataPackage getDataPackage() {
        return dataPackage;
    }

    public void setDataPackage(DataPackage dataPackage) {
        this.dataPackage = dataPackage;
    }

    public ResultPackage getResultPackage() {
        return resultPackage;
    }

    public void setResultPackage(ResultPackage resultPackage) {
        this.resultPackage = resultPackage;
    }

}
