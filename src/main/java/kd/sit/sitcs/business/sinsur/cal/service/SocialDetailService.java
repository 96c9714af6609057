/*
 * Builds one SocialDetailDTO per insured file version in a batch and sorts it into the result
 * package. Details matched to an insured standard version go into a map keyed by file BO id; the
 * rest go into a fail list with a reason. prepareData reads pre-calculation configs from the app
 * cache, matches each file to a standard version through its welfare payer, loads the file rows
 * and fetches persons from the hcsi service. dealData builds the details and returnData hands both
 * packages to SocialCalculateService. If a step throws, exceptionResultDeal rebuilds the whole
 * batch as failures and still calls returnData.
 */
package kd.sit.sitcs.business.sinsur.cal.service;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.common.entity.social.InsuredStandardDTO;
import kd.sit.sitbp.common.entity.social.PreCalCfgDTO;
import kd.sit.sitbp.common.util.SITMServiceUtils;
import kd.sit.sitcs.business.sinsur.cal.entity.DataPackage;
import kd.sit.sitcs.business.sinsur.cal.entity.ResultPackage;
import kd.sit.sitcs.business.sinsur.cal.helper.CalHelper;
import kd.sit.sitcs.business.sinsur.helper.SinsurHelper;
import kd.sit.sitcs.common.entity.SocialDetailDTO;
import kd.sit.sitcs.common.enums.SocialCalErrorEnum;

/**
 * 1. 获取计算任务
 * 2. 创建明细数据
 * 3. 返回下游服务
 */
public class SocialDetailService extends BaseCalService {
    private DynamicObject insuredPeriodDy;
    /**
     * File BO id to insured standard version id; the value is null when the linked standard is
     * missing from the payer's config.
     */
    private Map<Long, Long> fileAndStdVIdMatchTaskMap;
    private DynamicObjectCollection insuredFileList;
    /**
     * Keyed by file version id, unlike the BO-id maps.
     */
    private Map<Long, DynamicObject> insuredFileIdPersonMap;
    /**
     * File ids whose welfare payer has no pre-calculation config; these fail with
     * INSURED_STANDARD_NOT_EXIST.
     */
    private Set<Long> nonCfgFileIdSet;

    public SocialDetailService(DataPackage dataPackage, ResultPackage resultPackage,
                               DynamicObject insuredPeriodDy, Set<Long> welfareTypeIdSet) {
        super(dataPackage, resultPackage, welfareTypeIdSet);
        this.insuredPeriodDy = insuredPeriodDy;
    }

    @Override
    public void prepareData() {
        List<Map<String, Object>> fileVidPeriodEndDateMapList = new ArrayList<>(10);
        DataPackage dataPackage = getDataPackage();
        // The cache is scoped by record id, and the configs inside it are stored under the task
        // id.
        IAppCache appCache = AppCache.get(dataPackage.getRecordId());
        Date periodEndDate = dataPackage.getPeriodEndDate();
        // With no cache, the fields stay null and buildSocialDetailList throws. handleData catches
        // that and calls exceptionResultDeal, which fails the whole batch.
        if(appCache  == null){
            return;
        }
        // The cached value is a Base64 string that deserializes to all configs for the task.
        Collection<PreCalCfgDTO> preCalCfgs = SerializationUtils.deSerializeFromBase64(appCache.get(String.valueOf(dataPackage.getTaskId()), String.class));

        // 获取缴纳方对应的档案id
        Map<Long, Set<Long>> welfarePayerToFileMap = dataPackage.getWelfarePayerToFileMap();

        // 获取档案id和版本id对应关系
        Map<Long, Long> insuredFileIdVersionMap = dataPackage.getInsuredFileIdVersionMap();

        // 获得档案版本ID
        List<Long> insuredFileVersionIdList = new ArrayList<>(insuredFileIdVersionMap.values());

        // 构造参数
        for (Long fileVid : insuredFileVersionIdList) {
            // One request map per file version, all carrying the same period end date.
            Map<String, Object> fileVidPeriodEndDateMap = new HashMap<>(16);
            fileVidPeriodEndDateMap.put("fileVId", fileVid);
            fileVidPeriodEndDateMap.put("periodEndDate", periodEndDate);
            fileVidPeriodEndDateMapList.add(fileVidPeriodEndDateMap);
        }
        // Must exist before getInsuredFileInsuredStandard, which adds to it.
        nonCfgFileIdSet  = new HashSet<>(insuredFileIdVersionMap.size());
        // 匹配档案和参保标准的对应关系,给每个档案匹配参保标准版本id
        fileAndStdVIdMatchTaskMap = getInsuredFileInsuredStandard(welfarePayerToFileMap, periodEndDate ,preCalCfgs);

        // 获取社保档案
        insuredFileList = getInsuredFilesByIdList(insuredFileVersionIdList);

        // 调用hcsi提供的服务获取社保档案和人员信息对应关系
        List<Map<String, Object>> fileVidPeriodPersonMapList = getFileVidPeriodPersonMapList(fileVidPeriodEndDateMapList);

        // 构建档案版本和人员对应关系
        Map<Long, DynamicObject> insuredFileIdPersonMap = new HashMap<>(16);
        // When the hcsi call fails, this list is empty and every detail later gets a null person.
        for (Map<String, Object> fileVidPeriodPersonMap : fileVidPeriodPersonMapList) {
            Long fileVId = (Long) fileVidPeriodPersonMap.get("fileVId");
            DynamicObject sinsurPerson = (DynamicObject) fileVidPeriodPersonMap.get("sinsurPerson");
            // A repeated fileVId keeps the person from the later entry.
            insuredFileIdPersonMap.put(fileVId, sinsurPerson);
        }
        this.insuredFileIdPersonMap = insuredFileIdPersonMap;
    }

    @Override
    public void dealData() {
        // 构建档案和明细关系
        buildSocialDetailList();
    }

    @Override
    public void returnData() {
        // 执行社保计算服务
        BaseCalService socialCalculateService =
                new SocialCalculateService(getDataPackage(), getResultPackage(), welfareTypeIdSet, insuredPeriodDy);
        // SocialCalculateService handles its own exceptions in its own handleData.
        socialCalculateService.handleData();
    }

    private void buildSocialDetailList() {
        // 构建结果信息
        Map<Long, SocialDetailDTO> insuredFileSocialDetailCalMap = new HashMap<>(insuredFileList.size());
        ResultPackage resultPackage = getResultPackage();
        List<SocialDetailDTO> socialDetailFailList = resultPackage.getSocialDetailFailList();
        for (DynamicObject insuredFile : insuredFileList) {
            Long insuredFileVersionId = insuredFile.getLong("id");
            Long insuredFileBOId = insuredFile.getLong("boid");
            Long insuredStandardVersionId = fileAndStdVIdMatchTaskMap.get(insuredFileBOId);
            // Files without an entry in the person map get a null person.
            SocialDetailDTO detailDTO = SocialDetailDTO.newInstance(insuredFile,
                    insuredFileIdPersonMap.get(insuredFileVersionId), getDataPackage().getTaskId(), insuredPeriodDy, insuredStandardVersionId);
            // Checks run in order: status already set by newInstance, then payer without config,
            // then missing standard version.
            if (CAL_STATUS_FAIL.equals(detailDTO.getCalstatus())) {
                socialDetailFailList.add(detailDTO);
            } else if(nonCfgFileIdSet.contains(insuredFileBOId)){
                detailDTO.setCalstatus(CAL_STATUS_FAIL);
                detailDTO.setErrorInfo(MessageFormat.format(
                        SocialCalErrorEnum.INSURED_STANDARD_NOT_EXIST.getI18nParamString(),
                        insuredFile.getString("welfarepayer.name"), insuredPeriodDy.getString("name")));
                socialDetailFailList.add(detailDTO);
            } else {
                // A null version covers both a file with no standard link and a link to a standard
                // absent from the config.
                if (insuredStandardVersionId != null) {
                    // Keyed by BO id, so two versions of one file leave only the later one in the
                    // map.
                    insuredFileSocialDetailCalMap.put(insuredFileBOId, detailDTO);
                } else {
                    detailDTO.setCalstatus(CAL_STATUS_FAIL);
                    detailDTO.setErrorInfo(SocialCalErrorEnum.INSURED_STANDARD_ERROR.getI18nParamString());
                    socialDetailFailList.add(detailDTO);
                }
            }
        }
        // Replaces any earlier map in the result package.
        resultPackage.setInsuredFileSocialDetailCalMap(insuredFileSocialDetailCalMap);
    }

    /**
     * 根据参数获取档案信息
     *
     * @param insuredFileVersionIdList insured file version id list
     * @return dynamic object collection
     */
    private DynamicObjectCollection getInsuredFilesByIdList(List<Long> insuredFileVersionIdList) {
        // 根据档案版本Id集合查询
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurfile");
        QFilter filter = new QFilter("id", "in", insuredFileVersionIdList);
        // welfarepayer.name is selected for the INSURED_STANDARD_NOT_EXIST message.
        return helper.queryOriginalCollection("id,boid,number,employee.id,org.id,manageregion.id,empgroup.id,welfarepayer.id,sinsurstatus,person.name,person.number,welfarepayer.name", new QFilter[]{filter});
    }

    /**
     * 获取文件码版本和档案人的map数组
     *
     * @param fileVidPeriodEndDateMapList hcsi调用参数
     * @return 文件版本和档案数组
     */
    private List<Map<String, Object>> getFileVidPeriodPersonMapList(List<Map<String, Object>> fileVidPeriodEndDateMapList) {
        try {
            // Remote call into the hcsi service; each returned map carries fileVId and
            // sinsurPerson.
            return (List<Map<String, Object>>) SITMServiceUtils.invokeSITService("hcsi", "ISinsurFileService", "getSinsurPersonByFileVIds", new Object[]{fileVidPeriodEndDateMapList});
        } catch (Exception exception) {
            // A failed call is logged and treated as no persons, so the batch continues.
            log.error("SocialDetailService.getFileVidPeriodPersonMapList: ", exception);
            return Collections.emptyList();
        }

    }

    /**
     * 匹配档案与参保标准版本
     *
     * @param periodEndDate                期间结束日期
     * @param preCalCfgs 缓存中的预计算配置列表
     * @return 保险档案和对应档案标准关系
     */
    private Map<Long, Long> getInsuredFileInsuredStandard(Map<Long, Set<Long>> welfarePayerToFileMap,
                                                          Date periodEndDate, Collection<PreCalCfgDTO> preCalCfgs) {
        // Collectors.toMap throws IllegalStateException if two configs share a welfare payer id;
        // handleData then routes the batch to exceptionResultDeal.
        Map<Long, PreCalCfgDTO> preCalCfgMap = preCalCfgs.stream().collect(Collectors.toMap(PreCalCfgDTO::getWelfarePayerId, preCalCfg -> preCalCfg));
        Map<Long, Long> resultMap = new HashMap<>(16);
        for (Map.Entry<Long, Set<Long>> entry : welfarePayerToFileMap.entrySet()) {
            PreCalCfgDTO preCalCfgDTO = preCalCfgMap.get(entry.getKey());
            // All of this payer's files are marked unconfigured and get no result map entry.
            if (preCalCfgDTO == null) {
                nonCfgFileIdSet.addAll(entry.getValue());
                continue;
            }
            Map<Long, InsuredStandardDTO> insuredStandardMap = preCalCfgDTO.getInsuredStandardMap();

            // 获取档案与参保标准的关联关系
            List<DynamicObject> fileBoIdAndRefStdDys = SinsurHelper.getSinsurFileAndRefStd(entry.getValue(),
                    insuredStandardMap.keySet(), periodEndDate);

            // 构建当前档案id与参保标准vid的Map映射
            HashMap<Long, Long> fileAndStdVIdMap = new HashMap<>(fileBoIdAndRefStdDys.size());
            // If a file has several link rows, the last one decides its version.
            for (DynamicObject fileAndRefStdDy : fileBoIdAndRefStdDys) {
                long insurFileId = fileAndRefStdDy.getLong("sinsurfile.id");
                long insurStdId = fileAndRefStdDy.getLong("sinsurstd.id");
                InsuredStandardDTO insuredStandardDTO = insuredStandardMap.get(insurStdId);
                Long insurStdVid = insuredStandardDTO != null ? insuredStandardDTO.getVid() : null;
                fileAndStdVIdMap.put(insurFileId, insurStdVid);
            }
            // A file listed under two payers keeps the value from whichever payer HashMap
            // iteration visits later.
            resultMap.putAll(fileAndStdVIdMap);
        }
        return resultMap;
    }

    /**
     * 准备明细失败时，本批档案全部失败，仍交给计算服务保存，使计算记录能够完成
     */
    @Override
    void exceptionResultDeal() {
        // Discards partial results so the batch is reported only as failures.
        ResultPackage resultPackage = getResultPackage();
        resultPackage.getInsuredFileSocialDetailCalMap().clear();
        resultPackage.getSocialDetailFailList().clear();
        // Re-queries every file version in the batch; if this query throws, the exception escapes
        // handleData.
        for (DynamicObject insuredFile : getInsuredFilesByIdList(new ArrayList<>(getDataPackage().getInsuredFileIdVersionMap().values()))) {
            // Built with no person and no standard version.
            SocialDetailDTO detailDTO = SocialDetailDTO.newInstance(insuredFile, null, getDataPackage().getTaskId(), insuredPeriodDy, null);
            CalHelper.setCalFail(detailDTO, SocialCalErrorEnum.SYS_ERROR.getI18nParamString());
            resultPackage.getSocialDetailFailList().add(detailDTO);
        }
        // SocialCalculateService still runs, saving the failures so the calculation record can
        // finish.
        returnData();
    }


}
