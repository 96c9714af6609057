/*
 * Template for saving social insurance calculation results. save runs saveSocialDetail inside a
 * new transaction and then runs updateSocialDetailReport after that transaction has closed.
 */
package kd.sit.sitcs.business.sinsur.save;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sit.sitbp.common.constants.SITBaseConstants;
import kd.sit.sitbp.common.constants.SITEntityConstants;
import kd.sit.sitcs.common.constants.SocialDetailCalConstants;

/**
 * 社保计算结果保存类
 */
public abstract class BaseDataSave implements SITBaseConstants, SITEntityConstants, SocialDetailCalConstants {
    private static final Log log = LogFactory.getLog(BaseDataSave.class);

    /**
     * 保存社保计算结果
     */
    protected abstract void saveSocialDetail();

    /**
     * 更新模型中进度，报表完成情况
     */
    protected abstract void updateSocialDetailReport();


    /**
     * 保存计算结果
     */
    public final void save() {
        // A failure marks the new transaction for rollback and is logged, not rethrown. The report
        // update in finally still runs outside the closed transaction, whether or not the save
        // succeeded.
        TXHandle txHandle = TX.requiresNew();
        try {
            log.info("save begin");
            saveSocialDetail();
        } catch (Exception e) {
            txHandle.markRollback();
            log.error("save error", e);
        } finally {
            txHandle.close();
            updateSocialDetailReport();
        }
    }
}
