/*
 * Computes the contribution items of one thread's social insurance details and hands them to the
 * save consumer. prepareData must run first: it rebuilds a standard-version lookup from the task's
 * cached pre-calculation configs and loads each file's effective bases. dealData then runs
 * calculate per detail and moves any detail that fails or throws from the calculation map to the
 * fail list. returnData caches every detail under a per-thread key and publishes one save message,
 * and exceptionResultDeal is the alternative ending that still reaches returnData.
 */
package kd.sit.sitcs.business.sinsur.cal.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import com.google.common.collect.ImmutableSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.history.BaseDataHisHelper;
import kd.sit.sitbp.common.entity.social.InsuredParamConfigResultDTO;
import kd.sit.sitbp.common.entity.social.InsuredStandardDTO;
import kd.sit.sitbp.common.entity.social.PreCalCfgDTO;
import kd.sit.sitbp.common.enums.InsurTypeAttrEnum;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitcs.business.mq.BatchSocialCalDataSavePublisher;
import kd.sit.sitcs.business.sinsur.cal.entity.DataPackage;
import kd.sit.sitcs.business.sinsur.cal.entity.ResultPackage;
import kd.sit.sitcs.business.sinsur.cal.helper.CalHelper;
import kd.sit.sitcs.business.sinsur.cal.strategy.BaseCalStrategy;
import kd.sit.sitcs.business.sinsur.cal.strategy.CalStrategyContext;
import kd.sit.sitcs.business.sinsur.cal.strategy.FetchCalStrategy;
import kd.sit.sitcs.business.sinsur.cal.strategy.RuleCalStrategy;
import kd.sit.sitcs.business.sinsur.helper.SinsurHelper;
import kd.sit.sitcs.common.entity.SocialDetailDTO;
import kd.sit.sitcs.common.entity.SocialDetailResultDTO;
import kd.sit.sitcs.common.enums.SocialCalErrorEnum;

/**
 * 1. 准备参保标准配置和档案基数
 * 2. 按参保标准逐险种计算每个明细的缴费项
 * 3. 缓存本批明细并通知保存服务
 */
public class SocialCalculateService extends BaseCalService {
    /**
     * 缴费基数的险种属性：按基数上下限取值
     */
    private static final Set<Long> PAY_BASE_PROS = ImmutableSet.of(InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId(),
            InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId());
    /**
     * 参保标准版本id -> 参保标准配置
     */
    private Map<Long, InsuredStandardDTO> insuredStandardMap;
    /**
     * 档案id -> 缴费项id -> 档案基数值
     */
    private Map<Long, Map<Long, String>> fileBaseMap;

    /**
     * The period is already on each detail, so insuredPeriodDy is not kept.
     */
    public SocialCalculateService(DataPackage dataPackage, ResultPackage resultPackage, Set<Long> welfareTypeIdSet,
                                  DynamicObject insuredPeriodDy) {
        super(dataPackage, resultPackage, welfareTypeIdSet);
    }

    @Override
    public void prepareData() {
        DataPackage dataPackage = getDataPackage();
        // 与 SocialDetailService 相同：预计算配置以 Base64 序列化存于任务id下
        Collection<PreCalCfgDTO> preCalCfgs = SerializationUtils.deSerializeFromBase64(
                AppCache.get(dataPackage.getRecordId()).get(String.valueOf(dataPackage.getTaskId()), String.class));
        // Standards of all configs are flattened into one map keyed by version id; when two
        // configs hold the same version, the later one overwrites the earlier.
        insuredStandardMap = new HashMap<>(16);
        preCalCfgs.forEach(preCalCfg -> preCalCfg.getInsuredStandardMap().values()
                .forEach(insuredStandard -> insuredStandardMap.put(insuredStandard.getVid(), insuredStandard)));
        // Bases are loaded for the calculation map's keys, which are the file ids calculate looks
        // up; calculate reads both maps, so this must finish before dealData.
        fileBaseMap = queryFileBase(getResultPackage().getInsuredFileSocialDetailCalMap().keySet(),
                dataPackage.getPeriodEndDate());
    }

    @Override
    public void dealData() {
        ResultPackage resultPackage = getResultPackage();
        Iterator<Map.Entry<Long, SocialDetailDTO>> iterator =
                resultPackage.getInsuredFileSocialDetailCalMap().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, SocialDetailDTO> entry = iterator.next();
            SocialDetailDTO detailDTO = entry.getValue();
            // Stays false when calculate throws, so a thrown detail leaves the map just like one
            // that returned false.
            boolean success = false;
            try {
                success = calculate(entry.getKey(), detailDTO);
            } catch (Exception e) {
                // 单个明细的异常只让该明细失败
                log.error("social cal error, file " + entry.getKey(), e);
                CalHelper.setCalFail(detailDTO, SocialCalErrorEnum.SYS_ERROR.getI18nParamString());
            }
            // The iterator's remove takes the entry out during the loop; since moved details leave
            // the map, returnData finds each one in exactly one of the two lists.
            if (!success) {
                iterator.remove();
                resultPackage.getSocialDetailFailList().add(detailDTO);
            }
        }
    }

    @Override
    public void returnData() {
        DataPackage dataPackage = getDataPackage();
        ResultPackage resultPackage = getResultPackage();
        // 成功和失败的明细一起保存，保存服务按计算状态统计成功、失败数量
        List<SocialDetailDTO> details = new ArrayList<>(resultPackage.getInsuredFileSocialDetailCalMap().values());
        details.addAll(resultPackage.getSocialDetailFailList());
        // 同一批次可能有多个线程，保存键按线程唯一
        String cacheSaveKey = "socialCalSave_" + dataPackage.getBatchId() + "_" + UUID.randomUUID();
        // Details travel Base64-serialized in the record's cache region, and the consumer finds
        // them through cacheSaveKey in the message.
        AppCache.get(dataPackage.getRecordId()).put(cacheSaveKey, SerializationUtils.serializeToBase64(details));
        Map<String, Object> param = new HashMap<>(8);
        param.put("cacheSaveKey", cacheSaveKey);
        param.put("recordId", dataPackage.getRecordId());
        param.put("batchId", dataPackage.getBatchId());
        // batchNum counts both lists, e.g. 3 calculated plus 1 failed detail give 4.
        param.put("batchNum", details.size());
        param.put("taskId", dataPackage.getTaskId());
        param.put("reportId", dataPackage.getReportId());
        BatchSocialCalDataSavePublisher.publishBatchCalMsg(param);
    }

    /**
     * 准备数据失败时，未计算的明细全部失败，仍通知保存，使计算记录能够完成
     */
    @Override
    void exceptionResultDeal() {
        ResultPackage resultPackage = getResultPackage();
        resultPackage.getInsuredFileSocialDetailCalMap().values().forEach(detailDTO -> {
            CalHelper.setCalFail(detailDTO, SocialCalErrorEnum.SYS_ERROR.getI18nParamString());
            resultPackage.getSocialDetailFailList().add(detailDTO);
        });
        // Clearing only after copying keeps returnData from saving these details twice, once from
        // the map and once from the fail list.
        resultPackage.getInsuredFileSocialDetailCalMap().clear();
        returnData();
    }

    /**
     * 按险种计算一个明细：每个险种一个策略上下文，按 order 的顺序计算；任一缴费项失败则明细失败。
     */
    private boolean calculate(Long fileBoId, SocialDetailDTO detailDTO) {
        // A null version id or one absent from the cached configs finds no standard, and the
        // detail fails with the standard error.
        InsuredStandardDTO insuredStandard = insuredStandardMap.get(detailDTO.getSinsurstdvId());
        if (insuredStandard == null) {
            CalHelper.setCalFail(detailDTO, SocialCalErrorEnum.INSURED_STANDARD_ERROR.getI18nParamString());
            return false;
        }
        // 只计算本次任务的险种，空集合表示全部险种
        Map<Long, List<InsuredParamConfigResultDTO>> typeConfigMap = insuredStandard.getInsuredParamConfigResults()
                .stream()
                .filter(config -> CollectionUtils.isEmpty(welfareTypeIdSet)
                        || welfareTypeIdSet.contains(config.getWelfareTypeId()))
                .sorted(Comparator.comparing(this::order))
                .collect(Collectors.groupingBy(InsuredParamConfigResultDTO::getWelfareTypeId, LinkedHashMap::new,
                        Collectors.toList()));
        // typeConfigMap was sorted before grouping, so each type's configs run fetch items, then
        // pay bases, then rules. The stable sort keeps equal ranks in configured order, and the
        // LinkedHashMap orders types by where their first config landed.
        List<SocialDetailResultDTO> resultList = new ArrayList<>(16);
        // A file with no bases gets an empty map, so its fetch strategies see no value for any
        // item.
        Map<Long, String> itemValueMap = fileBaseMap.getOrDefault(fileBoId, Collections.emptyMap());
        for (Map.Entry<Long, List<InsuredParamConfigResultDTO>> typeEntry : typeConfigMap.entrySet()) {
            // A fresh context per welfare type carries the type id, the standard's currency and
            // the detail; its results are collected only after every config of the type succeeds.
            CalStrategyContext context =
                    new CalStrategyContext(typeEntry.getKey(), insuredStandard.getCurrencyId(), detailDTO);
            for (InsuredParamConfigResultDTO config : typeEntry.getValue()) {
                BaseCalStrategy strategy = isRule(config)
                        ? new RuleCalStrategy(Collections.emptyMap(), config.getDataSrc())
                        : new FetchCalStrategy(itemValueMap, config.getDataSrc());
                strategy.setInsuredStandardTable(insuredStandard.getInsuredStandardTable());
                // The first failing item ends the whole detail before setResultList, so results of
                // types already finished are dropped with resultList.
                if (!context.operate(strategy, config)) {
                    // 标准行中没有该缴费项时，策略不记录失败原因
                    if (!CAL_STATUS_FAIL.equals(detailDTO.getCalstatus())) {
                        CalHelper.setCalFail(detailDTO, SocialCalErrorEnum.INSURED_BASE_ITEM_ERROR, config.getName());
                    }
                    return false;
                }
            }
            resultList.addAll(context.getItemIdResultList());
        }
        detailDTO.setResultList(resultList);
        return true;
    }

    /**
     * 计算顺序：取数项（含基数上下限）、缴费基数（按上下限取值）、规则项（引用取数项的值）
     */
    private int order(InsuredParamConfigResultDTO config) {
        // A config with a non-empty calRule ranks 2 even when its property is a pay base, a
        // pay-base config without a rule ranks 1, and any other config ranks 0.
        return isRule(config) ? 2 : PAY_BASE_PROS.contains(config.getInsuranceProId()) ? 1 : 0;
    }

    private boolean isRule(InsuredParamConfigResultDTO config) {
        return !SITStringUtils.isEmpty(config.getCalRule());
    }

    /**
     * 查询档案在期间截止日有效的参保基数（hcsi_sinsurbase）
     */
    private Map<Long, Map<Long, String>> queryFileBase(Set<Long> fileBoIds, Date periodEndDate) {
        Map<Long, Map<Long, String>> fileBaseMap = new HashMap<>(16);
        if (fileBoIds.isEmpty()) {
            return fileBaseMap;
        }
        // Base rows must belong to the files, be insured, span the period end date (bsed on or
        // before it, bsled on or after it), have an effective data status and pass the
        // history-version filter.
        QFilter filter = new QFilter("sinsurfile", QCP.in, fileBoIds);
        filter.and("insured", QCP.equals, Boolean.TRUE);
        filter.and("bsed", QCP.less_equals, periodEndDate);
        filter.and("bsled", QCP.large_equals, periodEndDate);
        filter.and("datastatus", QCP.in, SinsurHelper.EFFECT_DATA_STATUS);
        BaseDataHisHelper.addHisVerFilter(filter);
        // Each row carries one entry's item and value, so a file gains one map entry per item.
        // Null values are skipped, leaving the item absent for the fetch strategy, and a later row
        // with the same item overwrites an earlier one.
        for (DynamicObject baseDy : new HRBaseServiceHelper("hcsi_sinsurbase").queryOriginalCollection(
                "sinsurfile.id,entryentity.insuranceitem.id,entryentity.numvalue", filter.toArray())) {
            Object value = baseDy.get("entryentity.numvalue");
            if (value != null) {
                fileBaseMap.computeIfAbsent(baseDy.getLong("sinsurfile.id"), fileId -> new HashMap<>(16))
                        .put(baseDy.getLong("entryentity.insuranceitem.id"), value.toString());
            }
        }
        return fileBaseMap;
    }
}
