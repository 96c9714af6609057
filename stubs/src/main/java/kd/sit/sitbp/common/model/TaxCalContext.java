// Stand-in for the suite's tax calculation context: tasks, units, categories, items, formulas and the failures of one calculate/cancel operation.
package kd.sit.sitbp.common.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.sit.sitbp.common.api.BizMessage;
import kd.sit.sitbp.common.entity.CalRuleEntity;
import kd.sit.sitbp.common.entity.CurrencyEntity;
import kd.sit.sitbp.common.entity.TaxCalFormulaEntity;
import kd.sit.sitbp.common.entity.TaxCategoryEntity;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.entity.TaxUnitEntity;
import kd.sit.sitbp.common.entity.accumulator.AccumulatorInfo;
import kd.sit.sitbp.common.enums.CalFailTypeEnum;

public class TaxCalContext extends TaxDataBaseContext<TaxCalUnit> {
    // Kept with the cached context (one operation, several requests).
    private CurrencyEntity currency;
    private CurrencyEntity rawCurrency;
    private String calTaskNumber;
    private String calTaskName;
    private Long rawTaskId;
    private boolean cancelOp;
    private boolean validate;
    private boolean mergeRawData = true;
    private Map<Long, TaxTaskEntity> taskMap;
    private Map<Long, Long> taskOfUnit;
    private Map<Long, TaxUnitEntity> unitMap = new HashMap<>(8);
    private final Map<Long, TaxCategoryEntity> categoryMap = new HashMap<>(16);
    private Map<Long, TaxItemEntity> itemMap;
    // Rebuilt on every request (or by recoveryFromCache); only the failure maps are written by pool threads.
    private transient boolean changed;
    private transient Map<Long, List<String>> dataKeyOfTask;
    private transient Map<String, Long> fileOfKey;
    private transient Map<Long, String> keyOfFile;
    private transient Map<Long, TaxCalFormulaEntity> formulaMap;
    private transient Map<Long, CalRuleEntity> calRuleMap;
    private transient Map<Long, AccumulatorInfo> accInfoMap;
    private transient Set<Long> newCategories;
    private transient Map<Long, BizMessage> taskFailMsg;
    private transient Map<Long, BizMessage> unitFailMsg;
    private transient Map<Long, Set<Long>> itemsOfCat;
    private transient EffectLogger effectLogger;

    private static int cap(int capacity) {
        return Math.max(capacity, 4) * 4 / 3 + 1;
    }

    // ---- head ----

    public CurrencyEntity getCurrency() {
        return currency;
    }

    public void setCurrency(CurrencyEntity currency) {
        this.currency = currency;
    }

    public CurrencyEntity getRawCurrency() {
        return rawCurrency;
    }

    public void setRawCurrency(CurrencyEntity rawCurrency) {
        this.rawCurrency = rawCurrency;
    }

    /** True when incoming amounts are in another currency than the app's. */
    public boolean isNeedRateExchange() {
        return currency != null && rawCurrency != null && !Objects.equals(currency.getId(), rawCurrency.getId());
    }

    public String getCalTaskNumber() {
        return calTaskNumber;
    }

    public void setCalTaskNumber(String calTaskNumber) {
        this.calTaskNumber = calTaskNumber;
    }

    public String getCalTaskName() {
        return calTaskName;
    }

    public void setCalTaskName(String calTaskName) {
        this.calTaskName = calTaskName;
    }

    public Long getRawTaskId() {
        return rawTaskId;
    }

    public void setRawTaskId(Long rawTaskId) {
        this.rawTaskId = rawTaskId;
    }

    /** The source batch: the caller's calculation task number. */
    public String getSrcKey() {
        return calTaskNumber;
    }

    /** Head-level "#extra#" map of the request, merged into each row's extra info. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getExtraParams() {
        Object extra = getFixParam("#extra#");
        return extra instanceof Map ? (Map<String, Object>) extra : null;
    }

    public boolean isCancelOp() {
        return cancelOp;
    }

    public void setCancelOp(boolean cancelOp) {
        this.cancelOp = cancelOp;
    }

    public boolean isValidate() {
        return validate;
    }

    public void setValidate(boolean validate) {
        this.validate = validate;
    }

    public boolean isMergeRawData() {
        return mergeRawData;
    }

    public void changed() {
        changed = true;
    }

    public boolean isChanged() {
        return changed;
    }

    /** Read live: cancelCalculate("<op>cancelcal") stores "<op>cancelcalTerminate" in the "sitcs" app cache. */
    public boolean isTerminated() {
        String flag = getOperateKey() == null ? null
                : AppCache.get("sitcs").get(getOperateKey() + "cancelcalTerminate", String.class);
        return flag != null && !flag.isEmpty();
    }

    public int yearMonth() {
        return getTaxPeriod().yearMonth();
    }

    // ---- tasks, units, categories, items, formulas, rules, accumulators ----

    public Map<Long, TaxTaskEntity> computeTaxTaskIfAbsent(int capacity) {
        if (taskMap == null) {
            taskMap = new HashMap<>(cap(capacity));
        }
        return taskMap;
    }

    public Map<Long, TaxTaskEntity> getTaskEntityMap() {
        return computeTaxTaskIfAbsent(8);
    }

    public TaxTaskEntity getTaskById(Long taxTaskId) {
        return taskMap == null ? null : taskMap.get(taxTaskId);
    }

    /** Tax unit id -> task id (one map for both flows). */
    public Map<Long, Long> computeTaxTaskOfUnitIfAbsent(int capacity) {
        if (taskOfUnit == null) {
            taskOfUnit = new HashMap<>(cap(capacity));
        }
        return taskOfUnit;
    }

    public Map<Long, Long> computeTaxTaskOfTaxUnitIfAbsent(int capacity) {
        return computeTaxTaskOfUnitIfAbsent(capacity);
    }

    public Map<Long, Long> getTaxTaskOfTaxUnitMap() {
        return computeTaxTaskOfUnitIfAbsent(16);
    }

    public void addTaxUnitMap(Map<Long, TaxUnitEntity> units) {
        unitMap.putAll(units);
    }

    public void setTaxUnitMap(Map<Long, TaxUnitEntity> units) {
        unitMap = units == null ? new HashMap<>(8) : units;
    }

    public boolean isTaxUnitLoaded(Long taxUnitId) {
        return unitMap.containsKey(taxUnitId);
    }

    /** Names of the tax units (hbss_taxunit), joined by commas; an unknown id shows as itself. */
    public String taxUnitNames(Long... taxUnitIds) {
        Map<Long, String> names = new HashMap<>(cap(taxUnitIds.length));
        for (DynamicObject row : EntityStore.query("hbss_taxunit", "id,name",
                new QFilter[]{new QFilter("id", "in", Arrays.asList(taxUnitIds))}, null)) {
            names.put(row.getLong("id"), row.getString("name"));
        }
        return Arrays.stream(taxUnitIds).map(id -> names.getOrDefault(id, String.valueOf(id))).collect(Collectors.joining(","));
    }

    public void addCategoryMap(Map<Long, TaxCategoryEntity> categories) {
        categoryMap.putAll(categories);
    }

    public void addNewTaxCategories(Collection<Long> categoryIds) {
        getNewCategories().addAll(categoryIds);
    }

    public Set<Long> getNewCategories() {
        if (newCategories == null) {
            newCategories = new HashSet<>(8);
        }
        return newCategories;
    }

    public Map<Long, TaxItemEntity> computeItemEntityMapIfAbsent(int capacity) {
        if (itemMap == null) {
            itemMap = new HashMap<>(cap(capacity));
        }
        return itemMap;
    }

    public Map<Long, TaxItemEntity> getItemEntityMap() {
        return computeItemEntityMapIfAbsent(64);
    }

    public void addItemMap(Map<Long, TaxItemEntity> items) {
        getItemEntityMap().putAll(items);
    }

    /** Ids of the items of a category (sitbs_taxitem.taxcategories), cached per request. */
    private synchronized Set<Long> itemIdsOf(Long categoryId) {
        if (itemsOfCat == null) {
            itemsOfCat = new HashMap<>(16);
        }
        return itemsOfCat.computeIfAbsent(categoryId, id -> EntityStore.query("sitbs_taxitem", "id",
                new QFilter[]{new QFilter("taxcategories.fbasedataid_id", "=", id)}, null)
                .stream().map(row -> row.getLong("id")).collect(Collectors.toSet()));
    }

    /** The known items (addItemMap) of one category. */
    public Map<Long, TaxItemEntity> itemMapOf(Long categoryId) {
        Set<Long> ids = itemIdsOf(categoryId);
        Map<Long, TaxItemEntity> items = new HashMap<>(cap(ids.size()));
        getItemEntityMap().forEach((id, item) -> {
            if (ids.contains(id)) {
                items.put(id, item);
            }
        });
        return items;
    }

    /**
     * Null when the category is known and the item is one of its items (base data of the country), else the
     * failure. Whether the item is in the task is the module's own check when it stores the raw data.
     */
    public BizMessage validateCatAndItem(Long taxCategoryId, Long taxItemId) {
        if (!categoryMap.containsKey(taxCategoryId)) {
            return CalFailTypeEnum.ITEM_NOT_EXIST.of(ResManager.loadKDString("个税种类{0}不存在或不可用。",
                    "TaxCalContext_0", "sit-sitbp-common", taxCategoryId));
        }
        if (!getItemEntityMap().containsKey(taxItemId) || !itemIdsOf(taxCategoryId).contains(taxItemId)) {
            return CalFailTypeEnum.ITEM_NOT_EXIST.of(ResManager.loadKDString("个税种类{0}下不存在个税项目{1}。",
                    "TaxCalContext_1", "sit-sitbp-common", taxCategoryId, taxItemId));
        }
        return null;
    }

    /** Formula (version) id -> formula entity: one map for both names. */
    public Map<Long, TaxCalFormulaEntity> computeTaxItemFormulaIfAbsent(int capacity) {
        if (formulaMap == null) {
            formulaMap = new HashMap<>(cap(capacity));
        }
        return formulaMap;
    }

    public Map<Long, TaxCalFormulaEntity> formulaEntityMap() {
        return computeTaxItemFormulaIfAbsent(16);
    }

    public TaxCalFormulaEntity getFormulaEntity(Long formulaId) {
        return formulaEntityMap().get(formulaId);
    }

    public Map<Long, CalRuleEntity> computeCalRuleIfAbsent(int capacity) {
        if (calRuleMap == null) {
            calRuleMap = new HashMap<>(cap(capacity));
        }
        return calRuleMap;
    }

    public Map<Long, CalRuleEntity> getCalRuleEntityMap() {
        return computeCalRuleIfAbsent(16);
    }

    public Map<Long, AccumulatorInfo> getAccInfoMap() {
        return accInfoMap;
    }

    public void setAccInfoMap(Map<Long, AccumulatorInfo> accInfoMap) {
        this.accInfoMap = accInfoMap;
    }

    // ---- keys of this request ----

    /** Task id -> srcDataKeys of this request. */
    public Map<Long, List<String>> dataKeyOfTaskMap() {
        if (dataKeyOfTask == null) {
            dataKeyOfTask = new HashMap<>(8);
        }
        return dataKeyOfTask;
    }

    public void dataKeyOfTaskMap(Map<Long, List<String>> map) {
        dataKeyOfTask = map;
    }

    public Map<String, Long> computeTaxFileOfDataKeyIfAbsent(int capacity) {
        if (fileOfKey == null) {
            fileOfKey = new HashMap<>(cap(capacity));
        }
        return fileOfKey;
    }

    public Map<Long, String> computeDataKeyOfTaxFileIfAbsent(int capacity) {
        if (keyOfFile == null) {
            keyOfFile = new HashMap<>(cap(capacity));
        }
        return keyOfFile;
    }

    public String getDataKey(Long taxFileId) {
        return keyOfFile == null ? null : keyOfFile.get(taxFileId);
    }

    public TaxCalUnit calUnitOfIFiled(Long taxFileBoId) {
        return bizDataOf(getDataKey(taxFileBoId));
    }

    /** Tax files (boids) of the request's keys. */
    public Set<Long> taxFileIds() {
        Set<Long> ids = new HashSet<>(computeTaxFileOfDataKeyIfAbsent(16).values());
        ids.remove(0L);
        ids.remove(null);
        return ids;
    }

    /**
     * Builds one unit per row (every row, failed or not), the file <-> key maps and the keys of
     * each task (through the unit's task); keys of failed units or tasks fail with them.
     */
    public void generateTaxCalUnitMap(Map<Long, List<String>> keysOfUnit, Map<String, Map<String, Object>> rows) {
        Map<String, TaxCalUnit> units = computeBizDataIfAbsent(rows.size());
        Map<String, Long> files = computeTaxFileOfDataKeyIfAbsent(rows.size());
        Map<Long, String> keys = computeDataKeyOfTaxFileIfAbsent(rows.size());
        for (Map.Entry<Long, List<String>> entry : keysOfUnit.entrySet()) {
            Long unitId = entry.getKey();
            Long taskId = computeTaxTaskOfUnitIfAbsent(16).get(unitId);
            BizMessage fail = taxUnitFailMsg(unitId);
            if (fail == null && taskId != null) {
                fail = taxTaskFailMsg(taskId);
            }
            for (String srcDataKey : entry.getValue()) {
                Map<String, Object> row = rows.get(srcDataKey);
                String key = k(srcDataKey);
                TaxCalUnit unit = new TaxCalUnit();
                unit.setSrcDataKey(key);
                unit.setSrcData(row);
                unit.setTaxUnitId(unitId);
                Object fileId = row == null ? null : row.get("taxFileId");
                unit.setTaxFileId(fileId == null ? null : TaxDataWrapper.idOf(fileId));
                units.put(key, unit);
                if (unit.getTaxFileId() != 0L) {
                    files.put(key, unit.getTaxFileId());
                    keys.put(unit.getTaxFileId(), key);
                }
                if (taskId != null) {
                    List<String> taskKeys = dataKeyOfTaskMap().computeIfAbsent(taskId, id -> new ArrayList<>());
                    if (!taskKeys.contains(key)) {
                        taskKeys.add(key);
                    }
                }
                if (fail != null) {
                    doBizFailByDataKey(fail, key);
                }
            }
        }
    }

    // ---- failures ----

    public void doBizFailByDataKey(String srcDataKey, CalFailTypeEnum type, String message) {
        doBizFailByDataKey(type.of(message), srcDataKey);
    }

    public void bizFailByDataKeys(BizMessage message, Collection<String> srcDataKeys) {
        srcDataKeys.forEach(key -> doBizFailByDataKey(message, key));
    }

    public void bizFailByDataKeys(CalFailTypeEnum type, Collection<String> srcDataKeys, String message) {
        bizFailByDataKeys(type.of(message), srcDataKeys);
    }

    /** Fails the keys of the given tax files (boids). */
    public void bizFailByFileIds(BizMessage message, Collection<Long> taxFileIds) {
        for (Long fileId : taxFileIds) {
            String key = getDataKey(fileId);
            if (key != null) {
                doBizFailByDataKey(message, key);
            }
        }
    }

    private synchronized Map<Long, BizMessage> taskFails() {
        if (taskFailMsg == null) {
            taskFailMsg = new ConcurrentHashMap<>(8);
        }
        return taskFailMsg;
    }

    private synchronized Map<Long, BizMessage> unitFails() {
        if (unitFailMsg == null) {
            unitFailMsg = new ConcurrentHashMap<>(8);
        }
        return unitFailMsg;
    }

    /** Fails a whole task and the keys already assigned to it. */
    public void taxTaskFail(BizMessage message, Long taxTaskId) {
        if (taxTaskId == null) {
            return;
        }
        taskFails().putIfAbsent(taxTaskId, message);
        List<String> keys = dataKeyOfTaskMap().get(taxTaskId);
        if (keys != null) {
            bizFailByDataKeys(message, new ArrayList<>(keys));
        }
    }

    public BizMessage taxTaskFailMsg(Long taxTaskId) {
        return taxTaskId == null ? null : taskFails().get(taxTaskId);
    }

    /** Fails a tax unit and the keys already built for it. */
    public void taxUnitFail(BizMessage message, Long taxUnitId) {
        taxUnitFail(message, Arrays.asList(taxUnitId));
    }

    public void taxUnitFail(BizMessage message, Collection<Long> taxUnitIds) {
        Set<Long> failed = new HashSet<>();
        for (Long id : taxUnitIds) {
            if (id != null && unitFails().putIfAbsent(id, message) == null) {
                failed.add(id);
            }
        }
        bizData().forEach((key, unit) -> {
            if (failed.contains(unit.getTaxUnitId())) {
                doBizFailByDataKey(message, key);
            }
        });
    }

    public BizMessage taxUnitFailMsg(Long taxUnitId) {
        return taxUnitId == null ? null : unitFails().get(taxUnitId);
    }

    // ---- logging and result ----

    private synchronized EffectLogger effect() {
        if (effectLogger == null) {
            effectLogger = new EffectLogger("TaxCalContext", getOperateKey(), LOG);
        }
        return effectLogger;
    }

    public void logStart(String point) {
        effect().start(point);
    }

    public void logEnd(String point) {
        effect().end(point);
    }

    public void logEnd(String point, String detail) {
        effect().end(point, detail);
    }

    public void logError(String message, Throwable e) {
        effect().error(message, e);
    }

    @Override
    protected boolean asList() {
        return true;
    }

    /** Adds what the run published for the caller: tax-derived results (itemsRes) and the raw basic id. */
    @Override
    protected Map<String, Object> resultOf(String key, TaxCalUnit unit) {
        Map<String, Object> result = super.resultOf(key, unit);
        if (unit != null) {
            if (unit.getSrcData("itemsRes") != null) {
                result.put("itemsRes", unit.getSrcData("itemsRes"));
            }
            if (unit.getExtraParam("rawBasicId") != null) {
                result.put("rawBasicId", unit.getExtraParam("rawBasicId"));
            }
        }
        return result;
    }
}
