/*
 * Runs the base calculation for a set of insured file ids. It loads the calculation record, then
 * the welfare payer's base calculation rule version that is valid on the record's bsed, then the
 * formula versions that rule lists, and packs them with two name maps into one BaseCalParam. That
 * param is shared by every BaseCalThread. When isSync is true, one thread runs all files on the
 * caller and its result is returned; otherwise the ids are cut into batches for the social base
 * calculation pool and null is returned.
 */
package kd.sit.sitcs.business.sinsur.basecal;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.hcsi.common.entity.basecal.BaseCalFormulaEntity;
import kd.sdk.sit.hcsi.common.entity.basecal.BaseCalParam;
import kd.sit.sitbp.business.basecal.BaseCalHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.business.threadpool.SITThreadPoolFactory;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitcs.business.sinsur.thread.BaseCalThread;

/**
 * 五险一金基数计算任务服务
 *
 */
public class BaseCalMultiThreadService {

    private static final Log log = LogFactory.getLog(BaseCalMultiThreadService.class);


    /**
     * Batch size passed to SITListUtil.split on the asynchronous path; it is not used when isSync
     * is true.
     */
    private static final int SPLITSIZE = 200;

    /**
     * 基数计算记录id
     */
    private Long recordId;

    /**
     * 参保档案id
     */
    private List<Long> fileIds;

    /**
     * 福利发放方id
     */
    private Long welfarepayerId;

    /**
     * 参保标准id
     */
    private Long sinsurstdId;

    /**
     * 险种id
     */
    private List<Long> sinsurtypeIds;

    /**
     * 是否同步计算
     */
    private Boolean isSync;

    /**
     * 是否档案编辑
     */
    private Boolean isFileEdit;

    /**
     * 基数关系生效日
     */
    private Date stdBsed;

    /**
     * Reads each setting from the map by a fixed key with an unchecked cast, so a value of another
     * type fails here with ClassCastException and a missing key leaves the field null.
     */
    public BaseCalMultiThreadService(Map<String, Object> params) {
        this.recordId = (Long) params.get("baseCalRecordId");
        this.fileIds = (List<Long>) params.get("fileIds");
        this.welfarepayerId = (Long) params.get("welfarepayerId");
        this.sinsurtypeIds = (List<Long>) params.get("sinsurtypeIds");
        this.sinsurstdId = (Long) params.get("sinsurstdId");
        this.isSync = (Boolean) params.get("isSync");
        this.stdBsed = (Date) params.get("stdBsed");
        this.isFileEdit = (Boolean) params.get("isFileEdit");
    }

    /**
     * 五险一金基数计算，同步时直接返回计算结果，异步时分批提交线程池
     * 
     * @return 计算结果，异步时为null
     */
    public Map<String, Object> cal() {
        log.info("cal begin : recordId= {}", recordId);

        HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("hcsi_basecalrecord");
        DynamicObject record = recordHelper.queryOne(recordId);
        String caltype = record.getString("caltype");
        // The record's bsed, not the stdBsed given to the constructor, selects which versions of
        // the rule and formulas apply.
        Date bsed = record.getDate("bsed");

        HRBaseServiceHelper welfarepayerHelper = new HRBaseServiceHelper("sitbs_welfarepayer");
        DynamicObject welfarePayer = welfarepayerHelper.queryOne(welfarepayerId);
        // The rule is found through the payer's basecalrule reference rather than passed in.
        long baseCalRuleId = welfarePayer.getLong("basecalrule.id");

        DynamicObject rule = getBaseRule(bsed, baseCalRuleId);
        DynamicObjectCollection formulaColl = rule.getDynamicObjectCollection("entryentity");
        // Each rule entry points to one calculation formula; this boid list drives the formula
        // query.
        List<Long> formulaIds = formulaColl.stream().map(o1 -> o1.getLong("calformula.id")).collect(Collectors.toList());

        DynamicObject[] formulaDys = this.getFormulaDys(bsed, formulaIds);

        BaseCalParam param = new BaseCalParam();
        param.setBsed(bsed);
        param.setRecordId(recordId);
        param.setCaltype(caltype);
        param.setRule(rule);
        param.setSinsurstdId(sinsurstdId);
        param.setSinsurtypeIds(sinsurtypeIds);
        //基数关系生效日
        param.setStdBsed(stdBsed);
        //是否档案编辑
        param.setFileEdit(isFileEdit);
        //福利发放方
        param.setWelfarepayerId(welfarepayerId);

        // Both name maps are placed on param before the formula loop, which passes param to
        // assembleCalFormulaVO.
        this.setItemNameMap(param);
        this.setFetchItemNameMap(param);

        Map<Long, BaseCalFormulaEntity> formulaMap = new HashMap<>(16);

        for (DynamicObject formulaDy : formulaDys) {
            BaseCalFormulaEntity formulaEntity = new BaseCalFormulaEntity();
            formulaEntity.setId(formulaDy.getLong("boid"));
            formulaEntity.setResultItemId(formulaDy.getLong("resultitem.id"));
            formulaEntity.setSinsurtTypeId(formulaDy.getLong("insurtype.id"));

            BaseCalHelper.assembleCalFormulaVO(formulaDy, formulaEntity, param);

            // If several loaded rows share a boid, the first one iterated is kept; for example,
            // two rows with boid 5 leave only the first entity in the map.
            formulaMap.putIfAbsent(formulaDy.getLong("boid"), formulaEntity);
        }


        param.setFormulaMap(formulaMap);

        // A null isSync counts as false and takes the asynchronous path.
        if (isSync != null && isSync) {
            // One thread object covers all fileIds and execute is called directly, so the caller
            // waits and any exception reaches the caller uncaught.
            BaseCalThread calThread = new BaseCalThread(RequestContext.get(), param, fileIds);

            return calThread.execute();
        }

        // Errors while splitting or submitting are only logged; batches already handed to the pool
        // keep running and the method still returns null.
        try {
            List<List<Long>> split = SITListUtil.split(fileIds, SPLITSIZE);

            for (List<Long> insuredFileIds : split) {
                // Every batch shares the same param instance and only the file id list differs;
                // the request context is read on the submitting thread and handed to the worker.
                BaseCalThread calThread = new BaseCalThread(RequestContext.get(), param, insuredFileIds);

                SITThreadPoolFactory.getSocialBaseCalThreadPool().execute(calThread);
            }
        } catch (Exception e) {
            log.error(e);
        }

        return null;
    }

    /**
     * Selects the rule row with a matching boid whose bsed to bsled range contains the given date,
     * on top of the history-version filter from BaseDataHisHelper, and loads it with the listed
     * entry fields.
     */
    private DynamicObject getBaseRule(Date bsed, Long baseRuleId) {
        HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper("sitbs_basecalrule");
        QFilter qFilter = new QFilter("boid", "=", baseRuleId);
        BaseDataHisHelper.addHisVerFilter(qFilter);
        qFilter.and("bsed", "<=", bsed);
        qFilter.and("bsled", ">=", bsed);
        qFilter.and("datastatus", "in", new String[] {"2", "1", "0"});

        return ruleHelper.queryOne("entryentity,entryentity.insuritem,entryentity.calformula", qFilter.toArray());
    }

    /**
     * Uses the same date, history and status filtering as getBaseRule but over every boid in
     * formulaIds, returning all matching rows with the listed fields.
     */
    private DynamicObject[] getFormulaDys(Date bsed, List<Long> formulaIds) {
        HRBaseServiceHelper formulaHelper = new HRBaseServiceHelper("sitbs_sinsurformula");
        QFilter qFilter = new QFilter("boid", "in", formulaIds);
        BaseDataHisHelper.addHisVerFilter(qFilter);
        qFilter.and("bsed", "<=", bsed);
        qFilter.and("bsled", ">=", bsed);
        qFilter.and("datastatus", "in", new String[] {"2", "1", "0"});

        return formulaHelper.query(
            "id,boid,hisversion,name,dependentcalitem,dependentfunc,dependentdatagrade,executeexp,insurtype,resultitem,resultitemuniquecode,resultitemdatalength,resultitemdatatype,resultitemscale,dependentcalitemforfunc,dependentcalitemfordg",
            qFilter.toArray());
    }

    private void setItemNameMap(BaseCalParam param) {
        HRBaseServiceHelper itemHelper = new HRBaseServiceHelper("sitbs_insuranceitem");
        // The is not null filter matches every item, so the map holds all insurance items whatever
        // the rule.
        QFilter filter = new QFilter("id", "is not null", "");

        DynamicObjectCollection items = itemHelper.queryOriginalCollection("id,name", filter.toArray());

        Map<String, String> itemNameMap = new HashMap<>(items.size());
        for (DynamicObject item : items) {
            // Keys are the id as text; for example, id 1001 is stored under "1001".
            itemNameMap.put(String.valueOf(item.getLong("id")), item.getString("name"));
        }

        param.setItemNameMap(itemNameMap);

    }

    /**
     * Works like setItemNameMap but for base fetch items, stored in a separate map on param.
     */
    private void setFetchItemNameMap(BaseCalParam param) {
        HRBaseServiceHelper itemHelper = new HRBaseServiceHelper("sitbs_basefetchitem");
        QFilter filter = new QFilter("id", "is not null", "");

        DynamicObjectCollection items = itemHelper.queryOriginalCollection("id,name", filter.toArray());

        Map<String, String> itemNameMap = new HashMap<>(items.size());
        for (DynamicObject item : items) {
            itemNameMap.put(String.valueOf(item.getLong("id")), item.getString("name"));
        }

        param.setFetchItemNameMap(itemNameMap);

    }




}
