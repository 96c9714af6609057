// Stand-in for the suite's tax task value object.
package kd.sit.sitbp.common.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.sit.sitbp.common.enums.TaxTaskTypeEnum;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.exchangerate.ExchangeRateInfo;

/**
 * A tax task read from its <app>_taxtask row: header (number, name, taxtasktype, taxstartdate,
 * taxenddate, taxperiod, org, isend, needdeclare, supportcurrency, exratetable, exratedate),
 * units (taxtaskunitentry), categories with their rules (taxtaskcatgentry) and the split algorithm
 * of each category item (taxtaskitemdetail). The maps handed out are live. The loaded task row
 * given to taxTask(row) is kept as is (not copied) and is not cached with the entity.
 */
public class TaxTaskEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String number;
    private LocaleString name;
    private String taxTaskType;
    private Date startDate;
    private Date endDate;
    private TaxPeriodEntity taxPeriod;
    private long createOrgId;
    private boolean end;
    private boolean needDeclare;
    private final Set<Long> supportCurrencyIds = new HashSet<>(4);
    private Long exrateTableId;
    private Date exrateDate;
    private Map<Long, TaxUnitEntity> taxUnitMap = new LinkedHashMap<>(8);
    private List<TaxCategoryEntity> taxCategoryEntityList = new ArrayList<>(8);
    private Map<Long, Long> calRuleIdMap = new LinkedHashMap<>(8);
    private Map<Long, Long> calRuleBoIdMap = new LinkedHashMap<>(8);
    private Map<Long, Map<Long, String>> taxItemSplitMap = new HashMap<>(8);
    private Map<Long, TaxItemEntity> taxItemMap;
    private Map<Long, Map<Long, Long>> calFormulaIdMap;
    private Map<Long, String> netTaxAlgoMap;
    private Map<Long, ExchangeRateInfo> exchangeRateInfoMap;
    private Set<Long> accSet;
    private transient DynamicObject taxTask;

    /** (Re)reads header, units, categories, rules and split algorithms from a task row. */
    public void initBy(DynamicObject row) {
        id = row.getLong("id");
        number = row.getString("number");
        name = row.getLocaleString("name");
        taxTaskType = row.getString("taxtasktype");
        startDate = row.getDate("taxstartdate");
        endDate = row.getDate("taxenddate");
        DynamicObject period = row.getDynamicObject("taxperiod");
        taxPeriod = period != null ? new TaxPeriodEntity(period) : new TaxPeriodEntity(startDate, endDate);
        createOrgId = row.getLong("org");
        end = flag(row.get("isend"));
        needDeclare = flag(row.get("needdeclare"));
        supportCurrencyIds.clear();
        for (DynamicObject currency : row.getDynamicObjectCollection("supportcurrency")) {
            supportCurrencyIds.add(currency.getLong("fbasedataid_id"));
        }
        exrateTableId = row.getLong("exratetable");
        exrateDate = row.getDate("exratedate");
        taxUnitMap = new LinkedHashMap<>(8);
        for (DynamicObject unitEntry : row.getDynamicObjectCollection("taxtaskunitentry")) {
            long unitId = unitEntry.getLong("taxunit");
            if (unitId != 0L) {
                TaxUnitEntity unit = new TaxUnitEntity();
                unit.declareStatus = unitEntry.getString("declarestatus");
                taxUnitMap.put(unitId, unit);
            }
        }
        taxCategoryEntityList = new ArrayList<>(8);
        calRuleIdMap = new LinkedHashMap<>(8);
        calRuleBoIdMap = new LinkedHashMap<>(8);
        taxItemSplitMap = new HashMap<>(8);
        for (DynamicObject catEntry : row.getDynamicObjectCollection("taxtaskcatgentry")) {
            DynamicObject catRow = catEntry.getDynamicObject("taxcategory");
            long catId = catEntry.getLong("taxcategory");
            if (catId == 0L) {
                continue;
            }
            TaxCategoryEntity cat = catRow != null ? TaxCategoryEntity.newInstance(catRow) : new TaxCategoryEntity();
            cat.setId(catId);
            taxCategoryEntityList.add(cat);
            long ruleBo = catEntry.getLong("calrulebo");
            long rule = catEntry.getLong("calrule");
            // A category added during calculation has only its rule BO until the version is confirmed.
            if (rule != 0L || ruleBo != 0L) {
                calRuleIdMap.put(cat.getId(), rule != 0L ? rule : ruleBo);
                calRuleBoIdMap.put(cat.getId(), ruleBo != 0L ? ruleBo : rule);
            }
            Map<Long, String> splits = getTaxItemSplitEntityMap(cat.getId());
            for (DynamicObject itemEntry : catEntry.getDynamicObjectCollection("taxtaskitemdetail")) {
                splits.put(itemEntry.getLong("taxitem"), itemEntry.getString("splitalgo.implclasskey"));
            }
        }
    }

    private static boolean flag(Object value) {
        return value instanceof Boolean ? (Boolean) value : YesOrNoEnum.isYes(value == null ? null : value.toString());
    }

    /** Drops the runtime objects of an entity restored from cache; taxTask(row) attaches new ones. */
    public void initRunTimeObj(int initialCapacity) {
        taxTask = null;
    }

    public void taxTask(DynamicObject row) {
        this.taxTask = row;
    }

    public DynamicObject taxTask() {
        return taxTask;
    }

    /** The category entry of the attached task row, or null. */
    public DynamicObject taxCatObj(Long taxCategoryId) {
        return entryOf("taxtaskcatgentry", "taxcategory", taxCategoryId);
    }

    /** The unit entry of the attached task row, or null. */
    public DynamicObject taxUnitObj(Long taxUnitId) {
        return entryOf("taxtaskunitentry", "taxunit", taxUnitId);
    }

    private DynamicObject entryOf(String entry, String field, Long id) {
        if (taxTask != null && id != null) {
            for (DynamicObject row : taxTask.getDynamicObjectCollection(entry)) {
                if (row.getLong(field) == id) {
                    return row;
                }
            }
        }
        return null;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public LocaleString getNameLocalString() {
        return name;
    }

    public String getTaxTaskType() {
        return taxTaskType;
    }

    public boolean isLocalCal() {
        return TaxTaskTypeEnum.LOCAL_CAL.getCode().equals(taxTaskType);
    }

    public boolean isNeedDeclare() {
        return needDeclare;
    }

    public boolean isEnd() {
        return end;
    }

    /** yyyyMM of the task's tax period. */
    public int yearMonth() {
        return taxPeriod == null ? TaxPeriodEntity.yearMonth(startDate) : taxPeriod.yearMonth();
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /** The task's tax period; without one, a period over the task's own dates. */
    public TaxPeriodEntity getTaxPeriodEntity() {
        return taxPeriod;
    }

    public long getCreateOrgId() {
        return createOrgId;
    }

    /** True when the currency is among the task's supported currencies, or the task lists none. */
    public boolean isSupportCurrency(Long currencyId) {
        return supportCurrencyIds.isEmpty() || supportCurrencyIds.contains(currencyId);
    }

    public Date getExrateDate() {
        return exrateDate;
    }

    public Long getExrateTableId() {
        return exrateTableId;
    }

    public Map<Long, ExchangeRateInfo> getExchangeRateInfoMap() {
        return exchangeRateInfoMap;
    }

    public void setExchangeRateInfoMap(Map<Long, ExchangeRateInfo> exchangeRateInfoMap) {
        this.exchangeRateInfoMap = exchangeRateInfoMap;
    }

    public Map<Long, TaxUnitEntity> getTaxUnitMap() {
        return taxUnitMap;
    }

    public Set<Long> taxUnitIds() {
        return new HashSet<>(taxUnitMap.keySet());
    }

    /** Removes the task's own categories from the given set; true when new ones remain. */
    public boolean categoriesDiv(Set<Long> categoryIds) {
        taxCategoryEntityList.forEach(cat -> categoryIds.remove(cat.getId()));
        return !categoryIds.isEmpty();
    }

    public List<TaxCategoryEntity> getTaxCategoryEntityList() {
        return taxCategoryEntityList;
    }

    public TaxCategoryEntity getTaxCategory(Long taxCategoryId) {
        return taxCategoryEntityList.stream().filter(cat -> Objects.equals(cat.getId(), taxCategoryId))
                .findFirst().orElse(null);
    }

    /** Item id -> entity for every item of the task; null until items are added. */
    public Map<Long, TaxItemEntity> getTaxItemMap() {
        return taxItemMap;
    }

    public void addTaxItemMap(Map<Long, TaxItemEntity> items) {
        if (taxItemMap == null) {
            taxItemMap = new HashMap<>(32);
        }
        if (items != null) {
            taxItemMap.putAll(items);
        }
    }

    public TaxItemEntity getTaxItem(Long taxItemId) {
        return taxItemMap == null ? null : taxItemMap.get(taxItemId);
    }

    /** Item id -> split algorithm key of a category, created if absent. */
    public Map<Long, String> getTaxItemSplitEntityMap(Long taxCategoryId) {
        return taxItemSplitMap.computeIfAbsent(taxCategoryId, k -> new HashMap<>(16));
    }

    /** Category id -> calculation rule (version) id. */
    public Map<Long, Long> getCalRuleIdMap() {
        return calRuleIdMap;
    }

    public void setCalRuleIdMap(Map<Long, Long> calRuleIdMap) {
        this.calRuleIdMap = calRuleIdMap;
    }

    /** Category id -> calculation rule BO id. */
    public Map<Long, Long> getCalRuleBoIdMap() {
        return calRuleBoIdMap;
    }

    /** Category id -> (tax item id -> formula version id), created if absent. */
    public Map<Long, Map<Long, Long>> computeCalFormulaIdMapIfAbsent(int initialCapacity) {
        if (calFormulaIdMap == null) {
            calFormulaIdMap = new LinkedHashMap<>(initialCapacity);
        }
        return calFormulaIdMap;
    }

    public Map<Long, Map<Long, Long>> getTaxCategoryCalFormulaIdMap() {
        return calFormulaIdMap;
    }

    /** Category id -> net-tax split expression; null for a task without snapshot. */
    public void setNetTaxAlgoMap(Map<Long, String> netTaxAlgoMap) {
        this.netTaxAlgoMap = netTaxAlgoMap;
    }

    /** The net-tax split expression of a category, or null. */
    public String getNetTaxAlgo(Long taxCategoryId) {
        return netTaxAlgoMap == null ? null : netTaxAlgoMap.get(taxCategoryId);
    }

    /** Accumulator ids the task's formulas use (the caller's set, kept). */
    public void setAccSet(Set<Long> accSet) {
        this.accSet = accSet;
    }
}
