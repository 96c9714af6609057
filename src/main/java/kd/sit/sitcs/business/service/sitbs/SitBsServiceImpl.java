/*
 * Implements SitBsService by reading base data records (app-country links, tax items and
 * categories, data grades, accumulators, tax units and tax periods) and turning them into entity
 * maps or filling the tax calculation context and batch. queryAccumulators is the main path: it
 * gathers accumulator ids from the formulas of local-calculation tasks through loadAccFromTask,
 * then loads them for the pay-date month through queryAccInfoMap and stores the result on the
 * context. queryCurrencyRate works on a data batch and attaches one exchange-rate map per task, or
 * marks the task failed. The methods share no instance state, so they can be called in any order.
 */
package kd.sit.sitcs.business.service.sitbs;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.formula.cal.vo.DataGradeVO;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.exchangerate.ExchangeRateHelper;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.api.SitBsService;
import kd.sit.sitbp.common.entity.CurrencyEntity;
import kd.sit.sitbp.common.entity.TaxCalFormulaEntity;
import kd.sit.sitbp.common.entity.TaxCategoryEntity;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxPeriodEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.entity.TaxUnitEntity;
import kd.sit.sitbp.common.entity.accumulator.AccMemberInfo;
import kd.sit.sitbp.common.entity.accumulator.AccumulatorInfo;
import kd.sit.sitbp.common.enums.CalFailTypeEnum;
import kd.sit.sitbp.common.enums.DataRoundEnum;
import kd.sit.sitbp.common.enums.TaxTaskTypeEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.exchangerate.ExchangeRateInfo;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.TaxRawDataBatch;
import kd.sit.sitbp.common.util.SitDateUtil;
import kd.sit.sitcs.business.accumulator.AccCycleDateHelper;
import kd.sit.sitcs.business.formula.TaxCalFormulaServiceHelper;

/**
 * sitbs 基础资料查询服务实现
 */
public class SitBsServiceImpl implements SitBsService {
    /**
     * Written to only at the start and end of queryAccumulators.
     */
    private static final Log LOGGER = LogFactory.getLog(SitBsServiceImpl.class);

    public String name() {
        return "sitCsSitBsService";
    }

    /**
     * The enabled, status "C" and country filters are all ANDed together, and queryOne gives back
     * at most one record. The selected fields cover the app id and number plus the country and
     * currency of the link.
     */
    @Override
    public DynamicObject queryAppInfoByCountryId(Long countryId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sitbs_appcountryrel");
        QFilter enableFilter = new QFilter("enable", "=", YesOrNoEnum.YES.getCode());
        QFilter auditFilter = new QFilter("status", "=", "C");
        QFilter appIdFilter = new QFilter("country.id", "=", countryId);
        return serviceHelper.queryOne("id,app.id,app.number,country,currency", new QFilter[]{enableFilter, auditFilter, appIdFilter});
    }

    /**
     * Looks up the rate from the batch's raw currency to its target currency for each task, using
     * that task's own rate table and rate date. Failures go to dataBatch.taskFail with
     * EXCHANGE_NOT_EXISTS and the loop moves on, so one failing task does not stop the others.
     */
    public void queryCurrencyRate(TaxRawDataBatch dataBatch, List<TaxTaskEntity> taxTaskEntities) {
        Long targetCurrencyId = dataBatch.getCurrency().getId();
        Long rawCurrencyId = dataBatch.getRawCurrency().getId();
        for (TaxTaskEntity taxTaskEntity : taxTaskEntities) {
            // An unsupported raw currency fails the task before any rate map is set, so that
            // task's previous map is left untouched.
            if (!taxTaskEntity.isSupportCurrency(rawCurrencyId)) {
                // The literal "{0}" is passed back as the first argument, so that placeholder
                // survives this formatting and only the currency name is filled in here.
                dataBatch.taskFail(taxTaskEntity, ResManager.loadKDString("纳税单位【{0}】对应的任务没有货币【{1}】汇率信息", "BaseSitAppServiceImpl_105",
                        "sit-sitcs-business", new Object[]{"{0}", dataBatch.getFixParam("rawCurrencyName")}),
                        CalFailTypeEnum.EXCHANGE_NOT_EXISTS.getCode());
                continue;
            }
            Date exRateDate = taxTaskEntity.getExrateDate();
            Long exRateTableId = taxTaskEntity.getExrateTableId();
            // The map is attached to the task before the lookup, so a task whose rate lookup
            // returns null still ends up holding an empty map.
            Map<Long, ExchangeRateInfo> exchangeRateInfoMap = new HashMap<>(1);
            taxTaskEntity.setExchangeRateInfoMap(exchangeRateInfoMap);
            ExchangeRateInfo exchangeRateInfo = ExchangeRateHelper.getExchangeRateInfo(rawCurrencyId, targetCurrencyId, exRateTableId, exRateDate);
            if (exchangeRateInfo == null) {
                dataBatch.taskFail(taxTaskEntity, ResManager.loadKDString("纳税单位【{0}】对应的任务没有货币【{1}】汇率信息", "BaseSitAppServiceImpl_105",
                        "sit-sitcs-business", new Object[]{"{0}", dataBatch.getFixParam("rawCurrencyName")}),
                        CalFailTypeEnum.EXCHANGE_NOT_EXISTS.getCode());
                continue;
            }
            // The key is the raw currency id, so each task's map holds at most this one entry.
            exchangeRateInfoMap.put(rawCurrencyId, exchangeRateInfo);
        }
    }

    /**
     * Both filters are optional. Null or empty ids drop the id filter, and a null or 0 country
     * drops the country filter. When both are absent the query runs with no filter at all. Results
     * are keyed by item id.
     */
    public Map<Long, TaxItemEntity> queryTaxItemMap(Set<Long> taxItemIds, Long country) {
        PropertiesQueryInfo info = PropertiesQueryInfo.special("sitbs_taxitem", new String[]{
                "id", "number", "status", "enable", "name", "taxcategories", "dataround", "datatype", "datalength",
                "caltaxtype", "incomeitem", "taxitemtype"})
                .subProp("dataprecision", new String[]{"scale"})
                .subProp("currency", new String[]{"amtprecision"})
                .subProp("splitalgo", new String[]{"implclasskey"});
        List<QFilter> filters = new ArrayList<>(2);
        if (!CollectionUtils.isEmpty(taxItemIds)) filters.add(new QFilter("id", "in", taxItemIds));
        if (country != null && country != 0L) filters.add(new QFilter("country.id", "=", country));
        DynamicObject[] query = SitDataServiceHelper.commonQuery(info, filters.toArray(new QFilter[0]));
        Map<Long, TaxItemEntity> result = Maps.newHashMapWithExpectedSize(query.length);
        for (DynamicObject obj : query) {
            TaxItemEntity item = TaxItemEntity.newInstance(obj);
            result.put(item.getId(), item);
        }
        return result;
    }

    @Override
    public Map<Long, TaxItemEntity> queryTaxItemsOfCats(Collection<Long> catIds) {
        // Uses the same field list as queryTaxItemMap, so the two need to change together or the
        // entities built from them will differ.
        PropertiesQueryInfo info = PropertiesQueryInfo.special("sitbs_taxitem", new String[]{
                "id", "number", "status", "enable", "name", "taxcategories", "dataround", "datatype", "datalength",
                "caltaxtype", "incomeitem", "taxitemtype"})
                .subProp("dataprecision", new String[]{"scale"})
                .subProp("currency", new String[]{"amtprecision"})
                .subProp("splitalgo", new String[]{"implclasskey"});
        // taxcategories is matched through its fbasedataid_id sub-field. An item found under
        // several requested categories still appears once, because the map is keyed by item id.
        DynamicObject[] query = SitDataServiceHelper.commonQuery(info, new QFilter[]{
                new QFilter("taxcategories.fbasedataid_id", "in", catIds)});
        Map<Long, TaxItemEntity> result = Maps.newHashMapWithExpectedSize(query.length);
        for (DynamicObject obj : query) {
            TaxItemEntity item = TaxItemEntity.newInstance(obj);
            result.put(item.getId(), item);
        }
        return result;
    }

    @Override
    public Map<Long, TaxCategoryEntity> queryTaxCategories(Collection<Long> catIds, Long country) {
        // Follows the same optional-filter rules as queryTaxItemMap: empty ids or a null or 0
        // country means that filter is skipped.
        PropertiesQueryInfo info = PropertiesQueryInfo.special("sitbs_taxcategory", new String[]{
                "id", "number", "name", "group", "taxpayertype"});
        List<QFilter> filters = new ArrayList<>(2);
        if (!CollectionUtils.isEmpty(catIds)) filters.add(new QFilter("id", "in", catIds));
        if (country != null && country != 0L) filters.add(new QFilter("country.id", "=", country));
        DynamicObject[] query = SitDataServiceHelper.commonQuery(info, filters.toArray(new QFilter[0]));
        Map<Long, TaxCategoryEntity> result = Maps.newHashMapWithExpectedSize(query.length);
        for (DynamicObject obj : query) {
            TaxCategoryEntity cat = TaxCategoryEntity.newInstance(obj);
            result.put(cat.getId(), cat);
        }
        return result;
    }

    /**
     * Loads data grades by primary key and returns them keyed through setDataGradeVo, for example
     * id 1001 becomes key "1001DG".
     */
    public Map<String, DataGradeVO> getDataGradeVo(Long[] ids) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_datagrade");
        String selectProperties = "name,number,datagradeparam";
        QFilter pkFilter = new QFilter("id", "in", ids);
        QFilter[] filters = {pkFilter};
        DynamicObject[] dys = helper.query(selectProperties, filters);
        return setDataGradeVo(dys);
    }

    /**
     * Returns early without touching the context when there are no formulas, so the accumulator
     * map is then left unset. The time window runs from the first to the last day of the pay
     * date's month and is passed on to the cycle-date calculation.
     */
    @Override
    public void queryAccumulators(TaxCalContext taxCalContext) {
        LOGGER.info("start queryAccumulators");
        Set<Long> accIdSet = new HashSet<>(16);
        Map<Long, TaxCalFormulaEntity> formulaEntityMap = taxCalContext.formulaEntityMap();
        if (CollectionUtils.isEmpty(formulaEntityMap)) {
            return;
        }
        Date payDate = taxCalContext.getPayDate();
        Date startDate = SitDateUtil.firstDayOfMonth(payDate);
        Date endDate = SitDateUtil.lastDateOfMonth(payDate);
        Map<Long, TaxTaskEntity> taskEntityMap = taxCalContext.getTaskEntityMap();
        // Builds the union of every task's accumulator ids. loadAccFromTask also stores each
        // task's own id set on that task.
        for (Map.Entry<Long, TaxTaskEntity> taskEntry : taskEntityMap.entrySet()) {
            TaxTaskEntity taskEntity = taskEntry.getValue();
            Set<Long> accIdTaskSet = this.loadAccFromTask(taskEntity, formulaEntityMap);
            accIdSet.addAll(accIdTaskSet);
        }
        QFilter qFilter = new QFilter("id", "in", accIdSet);
        // Only enabled accumulators in status "C" are loaded. The id filter and this filter are
        // ANDed together.
        QFilter defaultFilter = new QFilter("enable", "=", YesOrNoEnum.YES.getCode());
        defaultFilter.and("status", "=", "C");
        taxCalContext.setAccInfoMap(queryAccInfoMap(new QFilter[]{qFilter, defaultFilter}, startDate, endDate, taxCalContext.getCurrency()));
        // Runs only after the accumulator map has been placed on the context.
        TaxCalFormulaServiceHelper.addAccMemberItemToFormula(taxCalContext);
        LOGGER.info("end queryAccumulators");

    }

    /**
     * Returns null, not an empty map, when no filters are given, so callers must check for null.
     * Each record becomes an AccumulatorInfo whose cycle dates and active members depend on a
     * reference date picked from startDate and endDate.
     */
    public Map<Long, AccumulatorInfo> queryAccInfoMap(QFilter[] qFilters, Date startDate, Date endDate, CurrencyEntity currency) {
        if (ArrayUtils.isEmpty(qFilters)) {
            return null;
        }
        final String entityCode = "sitbs_accumulator";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityCode);
        PropertiesQueryInfo propertiesQueryInfo =
                new PropertiesQueryInfo(entityCode).addSubProp("entryentity",
                        new String[]{"uniquecode", "taxitem", "accmenstartdate", "accmemenddate", "operator", "accpercenttype", "percentfixval"});
        String accFields = SitDataServiceHelper.toQueryProperties(propertiesQueryInfo, SitDataServiceHelper.DEFAULT_FILTER);
        DynamicObject[] accObjects = serviceHelper.query(accFields, qFilters);
        // Appended to reference field names so that each getter reads the referenced record's id.
        String suffix = ".id";
        Map<Long, AccumulatorInfo> accInfoMap = new HashMap<>(accObjects.length);
        for (DynamicObject accObject : accObjects) {
            long accId = accObject.getLong("id");
            String bsedStrategy = accObject.getString("bsedstrategy");
            String periodType = accObject.getString("periodtype");
            AccumulatorInfo accInfo = new AccumulatorInfo();
            accInfo.setId(accId);
            accInfo.setUniqueCode(accObject.getString("accuniquecode"));
            accInfo.setDataTypeId(accObject.getLong("datatype" + suffix));
            accInfo.setDataRoundId(accObject.getLong("dataround" + suffix));
            accInfo.setDataPrecisionId(accObject.getInt("dataprecision" + suffix));
            accInfo.setPeriodType(periodType);
            accInfo.setStartDateType(accObject.getString("startdatetype"));
            accInfo.setStartDate(accObject.getDate("startdate"));
            accInfo.setStartMonth(accObject.getString("startmonthval"));
            accInfo.setStartDay(accObject.getInt("startday"));
            accInfo.setBsedStrategy(bsedStrategy);
            accInfo.setAccDimension(accObject.getString("accdimension"));
            accInfo.setUpdateStrategy(accObject.getString("updatestrategy"));
            accInfo.setTaxCategoriesId(accObject.getLong("taxcategories" + suffix));
            this.setAccScale(accInfo, accObject, currency);
            // RoundingMode.valueOf throws IllegalArgumentException unless the name returned by
            // DataRoundEnum matches a RoundingMode constant exactly.
            accInfo.setRoundingMode(RoundingMode.valueOf(DataRoundEnum.roundById(accObject.getLong("dataround.id"))));
            // The reference date is picked by bsedstrategy within the window, and the accumulator
            // cycle is then computed from that date.
            Date bsedStrategyDate = AccCycleDateHelper.getBsedStrategyDate(bsedStrategy, startDate, endDate);
            AccCycleDateHelper.setCycleDate(accInfo, bsedStrategyDate);
            DynamicObjectCollection membersEntry = accObject.getDynamicObjectCollection("entryentity");
            List<AccMemberInfo> memberList = new ArrayList<>(membersEntry.size());
            // The empty member list and maps are attached before any filling, so an accumulator
            // that turns out inactive still carries empty collections rather than nulls.
            Map<String, Boolean> itemIsAddMap = Maps.newHashMapWithExpectedSize(membersEntry.size());
            Map<String, BigDecimal> itemProportionMap = Maps.newHashMapWithExpectedSize(membersEntry.size());
            accInfo.setMemberEntityList(memberList);
            accInfo.setItemIsAddMap(itemIsAddMap);
            accInfo.setItemProportionMap(itemProportionMap);
            // Added to the result before the activity check, so inactive accumulators still appear
            // in the map, just with bsed set to false.
            accInfoMap.put(accInfo.getId(), accInfo);
            // Applies only to period type "4": when its cycle does not contain the reference date,
            // the accumulator is switched off and none of its members are read.
            if (StringUtils.equals(periodType, "4")
                    && !SitDateUtil.isDateRangeOverlap(accInfo.getCycleStartDate(), accInfo.getCycleEndDate(), bsedStrategyDate, bsedStrategyDate)) {
                // 累计周期不包含基准日期时，累计器不生效
                accInfo.setBsed(false);
            } else {
                for (DynamicObject member : membersEntry) {
                    Date memberStartDate = member.getDate("accmenstartdate");
                    Date memberEndDate = member.getDate("accmemenddate");
                    // Compares against the zero-length range from the reference date to itself, so
                    // a member is kept only when its own start-to-end range covers that day.
                    if (!SitDateUtil.isDateRangeOverlap(memberStartDate, memberEndDate, bsedStrategyDate, bsedStrategyDate)) {
                        continue;
                    }
                    String memberUniqueCode = member.getString("uniquecode");
                    String operator = member.getString("operator");
                    BigDecimal percentFixVal = member.getBigDecimal("percentfixval");
                    AccMemberInfo memberEntity = new AccMemberInfo();
                    // The member carries the id of its parent accumulator, not an id of its own.
                    memberEntity.setId(accId);
                    memberEntity.setUniqueCode(memberUniqueCode);
                    memberEntity.setTaxItemId(member.getLong("taxitem" + suffix));
                    memberEntity.setStartDate(memberStartDate);
                    memberEntity.setEndDate(memberEndDate);
                    memberEntity.setOperator(operator);
                    memberEntity.setAccPercentType(member.getString("accpercenttype"));
                    memberEntity.setPercentFixVal(percentFixVal);
                    memberList.add(memberEntity);
                    // Operator "1" counts as adding. Any other value is stored as false.
                    itemIsAddMap.put(memberUniqueCode, StringUtils.equals(operator, "1"));
                    // Converts a percentage into a fraction at 6 decimals, rounding half up: 12.5
                    // becomes 0.125000 and 33.3333333 becomes 0.333333. A later member with the
                    // same unique code overwrites the earlier entry.
                    itemProportionMap.put(memberUniqueCode, percentFixVal.divide(new BigDecimal(100), 6, RoundingMode.HALF_UP));
                }
            }

        }
        return accInfoMap;
    }

    @Override
    public Map<Long, TaxUnitEntity> queryTaxUnit(Collection<Long> ids) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_taxunit");
        QFilter idFilter = new QFilter("id", "in", ids);
        DynamicObject[] query = serviceHelper.query("id,name,number", new QFilter[]{idFilter});
        if (ArrayUtils.isEmpty(query)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        HashMap<Long, TaxUnitEntity> result = Maps.newHashMapWithExpectedSize(query.length);
        for (DynamicObject object : query) {
            result.put(object.getLong("id"), TaxUnitEntity.newInstance(object));
        }
        return result;
    }

    @Override
    public TaxPeriodEntity queryTaxPeriod(Long country, Date payDate) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sitbs_taxperiod");
        DynamicObject query = serviceHelper.queryOne("id,name,number,startdate,enddate,perioddate", new QFilter[]{
                new QFilter("taxperiodprg.country.id", "=", country),
                new QFilter("startdate", "<=", payDate),
                new QFilter("enddate", ">=", payDate)});
        if (query == null) {
            return null;
        }
        return new TaxPeriodEntity(query);
    }

    /**
     * Keys are the record id with "DG" appended. Two records with the same id would leave only the
     * last one.
     */
    private Map<String, DataGradeVO> setDataGradeVo(DynamicObject[] dys) {
        Map<String, DataGradeVO> map = new HashMap<>(dys.length);
        for (DynamicObject dy : dys) {
            DataGradeVO dataGradeVO = DataGradeVO.getDataGradeVO(dy);
            map.put(dy.getLong("id") + "DG", dataGradeVO);
        }
        return map;
    }

    /**
     * Only tasks of type LOCAL_CAL are examined. A null task or any other type gets a fresh empty
     * set, and its own accSet is left untouched. Ids come from the path tax category, then tax
     * item, then formula id, then the formula's "AC" dependencies.
     */
    private Set<Long> loadAccFromTask(TaxTaskEntity taskEntity, Map<Long, TaxCalFormulaEntity> formulaEntityMap) {
        if (taskEntity == null || !TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(taskEntity.getTaxTaskType())) {
            // 仅本地计算任务用累计器
            return Sets.newHashSet();
        }
        Map<Long, Map<Long, Long>> taxCategoryCalFormulaIdMap = taskEntity.getTaxCategoryCalFormulaIdMap();
        if (CollectionUtils.isEmpty(taxCategoryCalFormulaIdMap)) {
            return Sets.newHashSet();
        }
        Set<Long> accIdSet = new HashSet<>(16);
        // The set is stored on the task before it is filled, so the task ends up holding exactly
        // the ids gathered below.
        taskEntity.setAccSet(accIdSet);
        for (Map.Entry<Long, Map<Long, Long>> taxCategoryCalFormulaIdEntry : taxCategoryCalFormulaIdMap.entrySet()) {
            Map<Long, Long> taxItemFormulaIdMap = taxCategoryCalFormulaIdEntry.getValue();
            if (CollectionUtils.isEmpty(taxItemFormulaIdMap)) {
                continue;
            }
            for (Map.Entry<Long, Long> taxItemFormulaIdEntry : taxItemFormulaIdMap.entrySet()) {
                // Formula ids that are not present in formulaEntityMap are skipped silently.
                TaxCalFormulaEntity calFormulaEntity = formulaEntityMap.get(taxItemFormulaIdEntry.getValue());
                if (calFormulaEntity == null) {
                    continue;
                }
                Map<String, Set<String>> dependentMap = calFormulaEntity.getDependentMap();
                if (CollectionUtils.isEmpty(dependentMap)) {
                    continue;
                }
                Set<String> accIdStrSet = dependentMap.get("AC");
                if (!CollectionUtils.isEmpty(accIdStrSet)) {
                    // Each dependency string must be a decimal long, otherwise Long.parseLong
                    // throws NumberFormatException. Duplicate ids collapse in the set.
                    accIdStrSet.forEach(s -> accIdSet.add(Long.parseLong(s)));
                }
            }
        }
        return accIdSet;
    }

    /**
     * The scale depends on the data type's showtype: "num" takes the scale of the configured
     * precision and "amount" takes the currency's amount precision. Any other type leaves the
     * scale unset.
     */
    private void setAccScale(AccumulatorInfo accInfo, DynamicObject accObject, CurrencyEntity currency) {
        String dataType = accObject.getString("datatype.showtype");
        switch (dataType) {
            case "num":
                accInfo.setScale(accObject.getInt("dataprecision.scale"));
                break;
            case "amount":
                accInfo.setScale(currency.getAmtPrecision());
                break;
            default:
                break;
        }
    }

}
