/*
 * Resolves, for each source data key, which of its candidate tax files supplies the result, and
 * writes that file's requested properties into the key's business data. dealData loads the
 * period's tax data basics and raw data basics for the candidate files and wraps them in
 * TaxCalUnit objects keyed by file bo id. A key whose chosen unit has a confirmed file version is
 * answered through TaxFileInfoServiceFactory and removed from the context's pending map. Keys
 * still pending go to the remote matchCalTaxFiles service, which keeps the file with the latest
 * start date, and every business data entry is then marked as a success or a failure. The handler
 * has no fields, so one shared instance serves every context.
 */
package kd.sit.sitcs.business.model;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.time.LocalDate;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.entity.TaxPeriodEntity;
import kd.sit.sitbp.common.enums.CalFailTypeEnum;
import kd.sit.sitbp.common.enums.ResultStatusEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;
import kd.sit.sitbp.common.model.TaxCalUnit;
import kd.sit.sitbp.common.model.TaxDataGetContext;
import kd.sit.sitbp.common.model.TaxDataWrapper;
import kd.sit.sitbp.common.model.TaxFileInfoServiceFactory;
import kd.sit.sitbp.common.model.TaxFileMatchCalContext;
import kd.sit.sitbp.common.util.SITMServiceUtils;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * 匹配个税档案数据计算处理
 */
public class TaxFileMatchCalHandler extends TaxDataGetHandler {

    private static final TaxFileMatchCalHandler INSTANCE = new TaxFileMatchCalHandler();

    public static TaxFileMatchCalHandler getInstance() {
        return INSTANCE;
    }

    @Override
    public TaxDataGetContext newParam(Map<String, Object> paramMap) {
        // The parameter map is not read; each call gets a new, empty TaxFileMatchCalContext.
        return new TaxFileMatchCalContext();
    }

    @Override
    public Class<? extends TaxFileMatchCalContext> paramClass() {
        return TaxFileMatchCalContext.class;
    }

    @Override
    public void prepareHead(TaxDataGetContext taxDataGetContext) {
        super.prepareHead(taxDataGetContext);
    }

    @Override
    public void prepareBody(TaxDataGetContext taxDataGetContext) {
        super.prepareBody(taxDataGetContext);
    }

    @Override
    public void dealData(TaxDataGetContext taxDataGetContext) {
        // The cast relies on the context having been created by newParam.
        TaxFileMatchCalContext taxFileMatchCalContext =
                (TaxFileMatchCalContext) taxDataGetContext;
        // 1、已命中查询到的个税数据的SrcDataKey
        Set<String> srcDataKeyList = taxFileMatchCalContext.getSrcDataKeyList();
        // 2、已命中期间+个税档案限定规则查询到个税数据
        Map<Long, TaxCalUnit> taxCalUnitMap = Maps.newHashMapWithExpectedSize(srcDataKeyList.size());
        // 4、已确认命中结果的查询结果
        Map<String, Set<Long>> taxFilesOfSrcDataKey = taxFileMatchCalContext.getTaxFilesOfSrcDataKey();
        // 个税档案未确定匹配结果的查询结果
        Map<String, Map<String, Object>> infoOfSrcDataKey = Maps.newHashMapWithExpectedSize(taxFilesOfSrcDataKey.size());
        // propGroups maps an entity name to the properties requested from it and is built from the
        // caller's props; idGroups will hold, for each entity, the ids whose properties are read.
        Map<String, Map<String, String>> propGroups = TaxFileInfoServiceFactory.propGroup(taxFileMatchCalContext.getProps(), taxFileMatchCalContext.getAppId());
        Map<String, Set<Long>> idGroups = Maps.newHashMapWithExpectedSize(8);

        String appId = taxDataGetContext.getAppId();
        String taxFileEntityName = appId + "_taxfile";
        // The tax file entity always gets id, boid and taxunit, so the lookup result carries them
        // even when the caller did not request them.
        Map<String, String> taxFileProps = propGroups.computeIfAbsent(taxFileEntityName, k -> Maps.newHashMapWithExpectedSize(2));
        taxFileProps.put("id", "id");
        taxFileProps.put("boid", "boid");
        taxFileProps.put("taxunit", "taxunit");

        // Every entity in propGroups, including the tax file entity added above, gets an empty id
        // set before the loop below fills it.
        for (Map.Entry<String, Map<String, String>> entry : propGroups.entrySet()) {
            idGroups.put(entry.getKey(), Sets.newHashSetWithExpectedSize(srcDataKeyList.size()));
        }

        TaxPeriodEntity taxPeriod = taxFileMatchCalContext.getTaxPeriod();
        // Only records of the context's period whose status is not "E" are read; the same two
        // filters are reused for the raw data query.
        QFilter yearMonthFilter = new QFilter("yearmonth", "=", taxPeriod.yearMonth());
        QFilter statusFilter = new QFilter("status", "!=", "E");
        Set<Long> taxFileIds = taxFileMatchCalContext.getTaxFileIds();
        QFilter taxFileFilter = new QFilter("taxfile.boid", "in", taxFileIds);
        PropertiesQueryInfo info = new PropertiesQueryInfo(appId + "_taxdatabasic");
        DynamicObject[] taxDataBasics = SitDataServiceHelper.commonQuery(info,
                new QFilter[]{yearMonthFilter, taxFileFilter, statusFilter});
        // 3、已命中期间+个税档案限定规则查询到个税数据 且 个税档案有效(T)的的数据
        // 针对计算已命中的key收集命中个税文件信息，用于后续取数
        Map<String, Long> confirmedTaxFileBoIdsOfKey = Maps.newHashMapWithExpectedSize(taxFileIds.size());
        // This set collects the taxfile.id property, whereas confirmedTaxFileBoIdsOfKey maps each
        // key to the file's boid; the two are used together after the loop.
        Set<Long> confirmedTaxFileIds = Sets.newHashSetWithExpectedSize(taxFileIds.size());
        if (!ArrayUtils.isEmpty(taxDataBasics)) {
            taxDataGetContext.logInfo("taxDataBasics not empty");
            for (DynamicObject dataBasic : taxDataBasics) {
                long taxFileBoId = dataBasic.getLong("taxfile.boid");
                TaxCalUnit calUnit = new TaxCalUnit();
                calUnit.setTaxDataBasic(dataBasic);
                calUnit.setTaxFileId(taxFileBoId);
                // There is one unit per file bo id; if several basics share a bo id, the last one
                // returned replaces the earlier ones.
                taxCalUnitMap.put(taxFileBoId, calUnit);
            }
            // Raw data is read only for files that have a basic, so the map lookup inside the raw
            // data loop always finds a unit.
            taxFileFilter = new QFilter("taxfile.boid", "in", taxCalUnitMap.keySet());
            // Rows are sorted newest first by create time, so they are added to each unit in
            // descending creation order, and the last matching rawdatakey seen, the oldest one,
            // ends up as the unit's srcDataKey.
            PropertiesQueryInfo rawDataBasicInfo = new PropertiesQueryInfo(appId + "_taxrawdatabasic");
            DynamicObject[] taxRawDataBasic = SitDataServiceHelper.commonQuery(rawDataBasicInfo,
                    new QFilter[]{yearMonthFilter, taxFileFilter, statusFilter}, "createtime desc");
            if (!ArrayUtils.isEmpty(taxRawDataBasic)) {
                taxDataGetContext.logInfo("taxRawDataBasic not empty");
                for (DynamicObject rawBasic : taxRawDataBasic) {
                    TaxCalUnit calUnit = taxCalUnitMap.get(rawBasic.getLong("taxfile.boid"));
                    calUnit.addTaxRawDataBasic(rawBasic);
                    String srcDataKey = rawBasic.getString("rawdatakey");
                    // Only raw data keys that belong to this request are recorded on the unit.
                    if (srcDataKeyList.contains(srcDataKey)) {
                        calUnit.setSrcDataKey(srcDataKey);
                    }
                }
            }
            // An explicit Iterator is used so that confirmed keys can be removed from the
            // context's map while it is being walked.
            Iterator<Map.Entry<String, Set<Long>>> iterator = taxFilesOfSrcDataKey.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Set<Long>> entry = iterator.next();
                Set<Long> value = entry.getValue();
                TaxCalUnit taxCalUnit = null;
                // The loop stops at the first candidate whose file needs tax calculation. If none
                // does, taxCalUnit keeps the lookup of the last candidate visited, which is null
                // when that candidate had no basic. For example, with candidates {101, 102} where
                // only 101 has a basic, visiting 102 last leaves taxCalUnit null, and the key
                // stays pending unchanged.
                for (Long taxFileId : value) {
                    taxCalUnit = taxCalUnitMap.get(taxFileId);
                    if (taxCalUnit == null) {
                        continue;
                    }
                    // 存在多条个税档案命中，取需要计算个税的个税档案
                    if (YesOrNoEnum.isYes((String) taxCalUnit.getTaxData().getBasicProp("taxfile.taxstatus"))) {
                        break;
                    }
                }
                if (taxCalUnit != null) {
                    TaxDataWrapper taxData = taxCalUnit.getTaxData();
                    // 如果是单据版本取单据版本的个税档案进行结果匹配
                    // 如果是版本申报取本期被覆盖的档案进行结果匹配
                    if (taxCalUnit.fileVersionConfirmed()) {
                        taxDataGetContext.logInfo("taxCalUnit.fileVersionConfirmed() " + entry.getKey());
                        // For each requested entity, the id of the related record is read from the
                        // unit's basic data and queued for the property lookup below.
                        for (Map.Entry<String, Map<String, String>> mapEntry : propGroups.entrySet()) {
                            idGroups.get(mapEntry.getKey()).add(taxData.getIdFromBasic(mapEntry.getKey()));
                        }
                        confirmedTaxFileBoIdsOfKey.put(entry.getKey(), taxCalUnit.getTaxFileId());
                        // The key map keeps the bo id, which is used to read the result back,
                        // while this set gets taxfile.id.
                        confirmedTaxFileIds.add((Long) taxCalUnit.getTaxData().getBasicProp("taxfile.id"));
                        // 已经确定获取结果的，从待查询命中的个税文件中挪除
                        iterator.remove();
                        continue;
                    }
                    // 当个税档案完成且需要计税时，取现有覆盖的完成个税档案(只会有一份)作为结果
                    if (YesOrNoEnum.isYes((String) taxData.getBasicProp("taxfile.taxstatus")) && "C".equals(taxData.getBasicProp("taxfile.status"))) {
                        value.clear();
                        value.add(taxCalUnit.getTaxFileId());
                    }
                }
            }
        }
        // 查询已经命中个税档案的匹配结果
        if (!CollectionUtils.isEmpty(confirmedTaxFileIds)) {
            taxDataGetContext.logInfo("confirmedTaxFileIds " + confirmedTaxFileIds);
            // The tax file id set is replaced by confirmedTaxFileIds, which drops any tax file ids
            // queued in the loop; the other entities keep their queued ids.
            idGroups.put(taxFileEntityName, confirmedTaxFileIds);
            propGroups.put(taxFileEntityName, taxFileProps);
            Map<Long, Map<String, Object>> result = TaxFileInfoServiceFactory.findPropOfTaxFileResultByFile(
                    appId, idGroups, propGroups);
            // The result is read back by the bo id recorded for each key; a missing entry stores
            // null, which the final loop treats as a failure.
            for (Map.Entry<String, Long> entry : confirmedTaxFileBoIdsOfKey.entrySet()) {
                Map<String, Object> map = result.get(entry.getValue());
                infoOfSrcDataKey.put(entry.getKey(), map);
            }
        }
        // 还没有获取有效结果的，进行命中查询个税档案信息
        if (!CollectionUtils.isEmpty(taxFilesOfSrcDataKey)) {
            taxDataGetContext.logInfo("taxFilesOfSrcDataKey " + taxFilesOfSrcDataKey);
            // The context's own tax file id set is cleared and refilled with the candidates still
            // pending, including sets narrowed above, so the remote call receives only those.
            taxFileIds.clear();
            for (Map.Entry<String, Set<Long>> entry : taxFilesOfSrcDataKey.entrySet()) {
                taxFileIds.addAll(entry.getValue());
            }
            // The remote service receives the pending ids, the period and the requested props; its
            // "data" entry maps each file bo id to that file's property map.
            Map<String, Object> matchCalTaxFiles = (Map<String, Object>) SITMServiceUtils.invokeSITService(appId,
                    appId + "TaxFileApiService", "matchCalTaxFiles", new Object[]{Lists.newArrayList(taxFileIds),
                            taxPeriod, taxFileMatchCalContext.getProps()});
            @SuppressWarnings("unchecked")
            Map<Long, Map<String, Object>> taxFileData = (Map<Long, Map<String, Object>>) matchCalTaxFiles.get("data");
            for (Map.Entry<String, Set<Long>> entry : taxFilesOfSrcDataKey.entrySet()) {
                Set<Long> fileBoIds = entry.getValue();
                for (Long fileBoId : fileBoIds) {
                    // Candidates missing from the service result are skipped; a key left with none
                    // gets no info and fails below.
                    Map<String, Object> mapNew = taxFileData.get(fileBoId);
                    if (mapNew == null) {
                        continue;
                    }
                    Map<String, Object> mapOld = infoOfSrcDataKey.get(entry.getKey());
                    if (mapOld == null) {
                        infoOfSrcDataKey.put(entry.getKey(), mapNew);
                        continue;
                    }
                    LocalDate bsedNew = BaseDataConverter.convert(mapNew.get("bsed"), LocalDate.class);
                    LocalDate bsedOld = BaseDataConverter.convert(mapOld.get("bsed"), LocalDate.class);
                    // 获取起始日期最新的个税档案数据
                    if (bsedNew.isAfter(bsedOld)) {
                        infoOfSrcDataKey.put(entry.getKey(), mapNew);
                    }
                }
            }
        }
        String message = ResManager.loadKDString("没有有效的个税档案映射关系", "TaxFileMatchCalHandler_100", "sit-sitcs-business", new Object[0]);
        // Every business data entry is marked. Keys that have info get its properties, success
        // true and the SUCCESS status; all other keys get success false, the no-valid-mapping
        // message and TAX_FILE_NOT_EFFECT.
        Map<String, Map<String, Object>> bizMap = taxFileMatchCalContext.computeBizDataIfAbsent(infoOfSrcDataKey.size());
        for (Map.Entry<String, Map<String, Object>> entry : bizMap.entrySet()) {
            Map<String, Object> map = infoOfSrcDataKey.get(entry.getKey());
            if (map != null) {
                entry.getValue().putAll(map);
                entry.getValue().put("success", Boolean.TRUE);
                entry.getValue().put("status", ResultStatusEnum.SUCCESS.getCode());
            } else {
                entry.getValue().put("success", Boolean.FALSE);
                entry.getValue().put("message", message);
                entry.getValue().put("status", CalFailTypeEnum.TAX_FILE_NOT_EFFECT.getCode());
            }
        }
    }

    @Override
    public void recoveryFromCache(TaxDataGetContext taxDataGetContext, Map<String, Object> paramMap) {
        // 不需要实现数据缓存
    }

}
