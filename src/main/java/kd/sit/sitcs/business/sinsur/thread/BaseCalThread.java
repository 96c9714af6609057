/*
 * Calculates insurance base amounts for a batch of insurance files, then either returns the values
 * to the caller or saves them to the files. execute locks the files' persons unless fileEdit is
 * set, and keeps the rule's formulas whose insurance types are selected. It then fetches each
 * formula's dependent data per file, drops files that fail the standard or fetch checks, and runs
 * the formula engine on the rest. Every failure is kept by file id in errMap, which later steps
 * read to skip files and which the finally block turns into the record's counts and one detail row
 * per queried file. getStdAndFileInfo must fill the two standard maps before the checks and
 * packing methods read them.
 */
package kd.sit.sitcs.business.sinsur.thread;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.service.formula.cal.service.DefaultHRMPCalcService;
import kd.hr.hbp.business.service.formula.cal.template.FormulaParse;
import kd.hr.hbp.business.service.formula.cal.vo.CalAllParamVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalItemVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalRecordVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultDetailVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultVO;
import kd.hr.hbp.business.service.formula.cal.vo.FormulaVO;
import kd.hr.hbp.business.service.formula.cal.vo.FunctionVO;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sit.hcsi.common.entity.basecal.BaseCalFormulaEntity;
import kd.sdk.sit.hcsi.common.entity.basecal.BaseCalParam;
import kd.sdk.sit.hcsi.service.sinsurfilebase.SinSurFileBaseHelper;
import kd.sdk.sit.sitbp.service.spi.SInsurCalItemUniCodeResolver;
import kd.sit.sitbp.business.basecal.BaseCalHelper;
import kd.sit.sitbp.business.basecal.BaseCalMutexUtils;
import kd.sit.sitbp.common.cal.impl.unicode.insurance.SInsurItemUniCodeResolver;
import kd.sit.sitbp.common.enums.BaseCalTypeEnum;
import kd.sit.sitbp.common.enums.InsurTypeAttrEnum;
import kd.sit.sitbp.common.util.GlobalParam;
import kd.sit.sitbp.common.util.SITListUtil;
import kd.sit.sitbp.common.util.SITStringUtils;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;

/**
 * All run state lives in instance fields and errMap is only ever added to, so one instance serves
 * one call of execute.
 */
public class BaseCalThread implements Runnable {

    private static final Log log = LogFactory.getLog(BaseCalHelper.class);

    /**
     * Resource project passed to every ResManager.loadKDString lookup in this class.
     */
    private static final String SIT_SITCS_BUSINESS = "sit-sitcs-business";

    /**
     * Caller's request context, copied onto the running thread at the start of execute so queries
     * and the trace id in insertDetails use it.
     */
    private RequestContext context;

    private BaseCalParam param;

    /**
     * File id to the file's own standard id at bsed; filled only for CHANGE_BASE and otherwise
     * left null, which dealBase and insertDetails test.
     */
    private Map<Long, Long> sinsurFileAndRefStdMap = null;

    /**
     * Standard id to the insurance type ids valid at bsed; a standard missing here makes packing
     * record an error and makes checkFetchItem skip the file's checks.
     */
    private Map<Long, Set<Long>> stdInsurTypeMap = null;

    /**
     * File id to error message; any entry marks the file failed, so later steps skip it and the
     * finally block counts it. put replaces an earlier message, putIfAbsent keeps it.
     */
    private Map<Long, String> errMap = new HashMap<>(16);

    /**
     * Files of this run; their count minus errMap's size gives the success count written to the
     * record.
     */
    private List<Long> fileIds;

    public BaseCalThread(RequestContext context, BaseCalParam param, List<Long> fileIds) {
        this.context = context;
        this.param = param;
        this.fileIds = fileIds;
    }

    @Override
    public void run() {
        // The returned map is dropped here, so on the thread path the outcome is only what gets
        // saved: bases, the record and detail rows.
        execute();
    }

    public Map<String, Object> execute() {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hcsi_sinsurfile");
        // Ids not found are absent from files and get no detail row, yet they still count in
        // fileIds.size() for the record.
        DynamicObjectCollection files = helper.queryOriginalCollection("id,number,person.id,employee.id,welfarepayer.id,welfarepayer.placeofwelfare.id,status,personindexid", new QFilter("id", "in", fileIds).toArray());
        // 加锁，fileEdit为true时不加锁
        Collection<Long> lockPersonIndexids = null;
        // When fileEdit is true no lock is taken and lockPersonIndexids stays null for the finally
        // block; addCalMutexData may also put errors into errMap.
        if(param.getFileEdit() == null || !param.getFileEdit()) {
            lockPersonIndexids = BaseCalMutexUtils.addCalMutexData(files, errMap, "cal", param.getRecordId());
        }
        try {
            // Must come before the queries below, since they and the trace id read later rely on
            // the caller's context.
            RequestContext.copyAndSet(this.context);
            getStdAndFileInfo();
            CalAllParamVO paramVO = new CalAllParamVO();
            // 取数项标识和计算项映射 uniCode-calItemVO
            Map<String, CalItemVO> calItemMap = Maps.newHashMapWithExpectedSize(param.getFormulaMap().size() * 8);
            paramVO.setUniqueCodeCalItemMap(calItemMap);
            // 计算公式集合 - 每行计算公式对应一条
            List<FormulaVO> calFormulaList = Lists.newArrayListWithExpectedSize(param.getFormulaMap().size());
            // 算法函数集合 - 公式内使用的函数集合
            List<FunctionVO> functionVOList = Lists.newArrayListWithExpectedSize(param.getFormulaMap().size() * 4);
            // Dependency category key to the union of fields used by all selected formulas, so
            // each category is fetched once for all files.
            Map<String, Set<String>> dependMapCatRule = new HashMap<>(64);
            DynamicObject rule = param.getRule();
            DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
            Map<Long, DynamicObject> itemMap = new HashMap<>(entryentity.size());
            List<BaseCalFormulaEntity> usedFormulas = new ArrayList<>(10);
            // 筛选本次使用的公式
            dealFormula(calItemMap, calFormulaList, functionVOList, dependMapCatRule, entryentity, itemMap, usedFormulas);
            // The types message appears when types were selected but no rule entry matches them;
            // the generic one appears when no types were selected and the rule has no entries.
            if (usedFormulas.size() == 0) {
                List<Long> sinsurtypeIds = param.getSinsurtypeIds();
                if (!SITListUtil.isEmpty(sinsurtypeIds)) {
                    // 查询险种名称
                    String typeNameStr = getTypeNameStrFromDb(sinsurtypeIds);
                    throw new KDBizException(ResManager.loadKDString("在基数生效日期时点，匹配到的基数计算规则版本中未维护“{0}”的计算公式。", "BaseCalThread_7", SIT_SITCS_BUSINESS, typeNameStr));
                }
                throw new KDBizException(ResManager.loadKDString("无可计算的险种项目。", "BaseCalThread_2", SIT_SITCS_BUSINESS));
            }
            // 传入算法的参数
            List<String> paramIds = fileIds.stream().map(String::valueOf).collect(Collectors.toList());
            // 取数
            Map<Long, Map<String, String>> fetchErrMap = fetchDependData(files, paramVO, dependMapCatRule);
            // Only this calculation type checks the selected standard against each payer's linked
            // standards.
            if (BaseCalTypeEnum.ADD_OR_CHANGE_STD.getCode().equals(param.getCaltype())) {
                // 校验 基数生效日期-参保单位未参保标准，记录报错。
                checkStd(files, paramIds);
            }
            // 校验取数
            checkFetchItem(usedFormulas, paramIds, paramVO.getParamIdToParamMap(), fetchErrMap);
            // 计算 Map<档案id,Map<公式唯一标识,值>>
            Map<Long, Map<String, CalResultVO>> resultMap = new HashMap<>(files.size());
            // 计算公式引擎
            DefaultHRMPCalcService service = DefaultHRMPCalcService.getInstance();
            try {
                // cal registers the compiled formulas under the name "cal1", which the finally
                // below clears whether or not calc succeeds.
                cal(paramVO, calFormulaList, functionVOList, paramIds, resultMap, service);
            } catch (Exception e) {
                log.error(e);
                String message = ResManager.loadKDString("计算公式引擎异常{0}", "LocalCalTaxCalTask_5", SIT_SITCS_BUSINESS, e.getMessage());
                // This exception reaches the outer catch, which gives its message to every file.
                throw new KDBizException(message);
            } finally {
                service.clear("cal1");
            }
            // 批处理业务操作，只返回计算结果
            if(param.getFileEdit() != null && param.getFileEdit()) {
                Map<String, Object> result = new HashMap<>();
                if(errMap.size() > 0) {
                    // Every put uses the same key, so with several failed files only the message
                    // iterated last is returned.
                    errMap.forEach((fileId, errMsg) -> {
                        result.put("errMsg", errMsg);
                    });
                    return result;
                }
                Map<Long, Map<Long, BigDecimal>> baseResultFromCalResult = getBaseResultFromCalResult(files, itemMap, usedFormulas, resultMap);
                result.put("data", baseResultFromCalResult);
                result.put("bsed", param.getBsed());
                result.put("calType", param.getCaltype());
                return result;
            }
            // 计算结果落库
            dealBase(files, itemMap, usedFormulas, resultMap);
        } catch (Throwable e) {
            log.error("计算报错：", e);
            String message = e.getMessage();
            // toString gives the exception class name, so the stored message is not empty.
            if (SITStringUtils.isEmpty(message)) {
                message = e.toString();
            }
            for (Long fileId : fileIds) {
                errMap.put(fileId, message);
            }
            // 批处理业务操作，只返回计算结果
            if(param.getFileEdit() != null && param.getFileEdit()) {
                Map<String, Object> result = new HashMap<>();
                errMap.forEach((fileId, errMsg) -> {
                    result.put("errMsg", errMsg);
                });
                return result;
            }
            // On the thread path the outcome is read from the record and detail rows, not from
            // this value.
            return null;
        } finally {
            // Runs on every exit, including returns from the fileEdit path; e.g. 10 files with 3
            // errors records 7 successes and 3 failures.
            BaseCalHelper.updateCalRecord(param.getRecordId(), fileIds.size() - errMap.size(), errMap.size());
            // Detail rows are written on the fileEdit path too.
            insertDetails(files);
            // remove context中的缓存
            GlobalParam.remove();
            // 移除数据锁
            BaseCalMutexUtils.deleteCalMutexData(lockPersonIndexids);
        }
        return null;
    }

    /**
     * Walks the rule entries in order and fills the caller's collections from each selected
     * formula, so the engine, fetch and packing all see the same formula set.
     */
    private void dealFormula(Map<String, CalItemVO> calItemMap, List<FormulaVO> calFormulaList, List<FunctionVO> functionVOList, Map<String, Set<String>> dependMapCatRule, DynamicObjectCollection entryentity, Map<Long, DynamicObject> itemMap, List<BaseCalFormulaEntity> usedFormulas) {
        for (DynamicObject entry : entryentity) {
            Long formulaId = entry.getLong("calformula.id");
            BaseCalFormulaEntity formula = param.getFormulaMap().get(formulaId);
            if (formula == null) {
                // Aborts the whole run through the outer catch in execute.
                throw new KDBizException("not find formula version!");
            }
            // 跳过非本次计算险种的公式
            Long sinsurtTypeId = formula.getSinsurtTypeId();
            List<Long> sinsurtypeIds = param.getSinsurtypeIds();
            // An empty or absent type list means no filter, so every entry's formula is used.
            if (!SITListUtil.isEmpty(sinsurtypeIds) && !sinsurtypeIds.contains(sinsurtTypeId)) {
                continue;
            }
            usedFormulas.add(formula);
            // 所有计算公式集合
            calFormulaList.add(formula.getCalFormula());
            // 基数项目
            Long itemId = formula.getResultItemId();
            // Keyed by result item id, a later entry with the same result item replaces the
            // earlier insurance item.
            itemMap.put(itemId, entry.getDynamicObject("insuritem"));
            // 算法函数集合
            functionVOList.addAll(formula.getFunctionVOList());
            // 依赖项
            Map<String, Set<String>> dependentMap = formula.getDependentMap();
            if (!CollectionUtils.isEmpty(dependentMap)) {
                dependentMap.forEach((k, v) -> {
                    if (!CollectionUtils.isEmpty(v)) {
                        // Merges by category, e.g. one formula needing {FI: a} and another {FI: b}
                        // give {FI: a, b}.
                        Set<String> itemKeys = dependMapCatRule.computeIfAbsent(k, kt -> new HashSet<>(16));
                        itemKeys.addAll(v);
                    }
                });
            }
            // 取数和计算项的映射
            calItemMap.putAll(formula.getUniqueCodeCalItemMap());
        }
    }

    /**
     * Builds insurance type id to base attribute id to calculated value for the fileEdit path,
     * reading each used formula's result from each calculated file.
     */
    private Map<Long, Map<Long, BigDecimal>> getBaseResultFromCalResult(DynamicObjectCollection files, Map<Long, DynamicObject> itemMap, List<BaseCalFormulaEntity> usedFormulas, Map<Long, Map<String, CalResultVO>> resultMap) {
        // 最终组装的结果 Map<险种id,Map<基数属性id,计算结果>>
        Map<Long, Map<Long, BigDecimal>> baseMap = new HashMap<>(16);
        for (DynamicObject file : files) {
            Map<String, CalResultVO> resultVO = resultMap.get(file.getLong("id"));
            // Files that failed have no results and add nothing.
            if (resultVO == null) {
                continue;
            }
            for (BaseCalFormulaEntity formula : usedFormulas) {
                long itemId = formula.getResultItemId();
                DynamicObject item = itemMap.get(itemId);
                long welfareTypeId = formula.getSinsurtTypeId();
                SInsurItemUniCodeResolver resolver = new SInsurItemUniCodeResolver();
                // Results are keyed by the unicode of the result item id, the same scheme
                // packBaseStdParams uses.
                CalResultVO calResultVO = resultVO.get(resolver.uniCode(String.valueOf(itemId)));
                BigDecimal calResultValue = (BigDecimal) calResultVO.getCalResultValue();
                long attrId = item.getLong("insurancetypeattr.id");
                // Keys carry no file id, so with several files a later file's value replaces an
                // earlier one for the same type and attribute.
                Map<Long, BigDecimal> attrValueMap = baseMap.computeIfAbsent(welfareTypeId, o1 -> new HashMap<>(16));
                attrValueMap.put(attrId, calResultValue);
            }
        }
        return baseMap;
    }

    private String getTypeNameStrFromDb(List<Long> sinsurtypeIds) {
        HRBaseServiceHelper sinsurtypeHelper = new HRBaseServiceHelper("sitbs_welfaretype");
        DynamicObjectCollection types = sinsurtypeHelper.queryOriginalCollection("id,name", new QFilter("id", "in", sinsurtypeIds).toArray());
        // Names are joined with "、" for the error message.
        return types.stream().map(o -> o.getString("name")).collect(Collectors.joining("、"));
    }

    /**
     * Fails each file whose insurance payer has no link to the selected standard at bsed, then
     * drops failed files from paramIds.
     */
    private void checkStd(DynamicObjectCollection files, List<String> paramIds) {
        List<Long> welfarepayerIds = files.stream().map(o1 -> o1.getLong("welfarepayer.id")).collect(Collectors.toList());
        // Payer id to the standard ids it links at bsed; a payer with no link is absent and its
        // files fail.
        Map<Long, Set<Long>> companyStds = getCompanyStds(welfarepayerIds);
        // Queried once and used only for the standard's name in the message.
        DynamicObject sinsurStd = HRBaseServiceHelper.create("sitbs_sinsurstd").queryOne("name", param.getSinsurstdId());
        for (DynamicObject file : files) {
            long welfarepayerId = file.getLong("welfarepayer.id");
            Set<Long> stds = companyStds.get(welfarepayerId);
            if(stds != null && stds.contains(param.getSinsurstdId()) ) {
                continue;
            }
            errMap.put(file.getLong("id"), ResManager.loadKDString("在基数生效日期时点，该档案所在的参保单位未关联此参保标准“{0}”", "BaseCalThread_5", SIT_SITCS_BUSINESS, sinsurStd.getString("name")));
        }
        // Also drops files that already had errors, such as ones added while locking.
        paramIds.removeIf(paramId -> errMap.containsKey(Long.valueOf(paramId)));
    }

    /**
     * Compiles the formulas under "cal1", evaluates them for the given ids, and splits the outcome
     * into resultMap for successes and errMap for failures.
     */
    private void cal(CalAllParamVO paramVO, List<FormulaVO> calFormulaList, List<FunctionVO> functionVOList, List<String> paramIds, Map<Long, Map<String, CalResultVO>> resultMap, DefaultHRMPCalcService service) throws Exception {
        FormulaParse formulaClassImpl = service.createClassImpl("cal1", calFormulaList, functionVOList);
        Map<String, CalResultDetailVO> result = service.calc(formulaClassImpl, null, paramVO, paramIds);
        for (String paramId : paramIds) {
            Long fileId = Long.valueOf(paramId);
            CalResultDetailVO resultDetail = result.get(paramId);
            CalRecordVO calRecord = resultDetail.getCalRecord();
            if (calRecord.isSuccess()) {
                Map<String, CalResultVO> sumResultMap = resultDetail.getSumResultMap();
                // Stores the file's sum results keyed by item unicode, which the packing methods
                // read.
                resultMap.put(fileId, sumResultMap);
            } else {
                errMap.put(fileId, ResManager.loadKDString("计算公式：{0}", "BaseCalThread_6", SIT_SITCS_BUSINESS, calRecord.getErrorMsg()));
            }
        }
    }

    /**
     * Fills the fetched dependency data into paramVO before the engine runs and returns the fetch
     * errors per file.
     */
    private Map<Long, Map<String, String>> fetchDependData(DynamicObjectCollection files, CalAllParamVO paramVO, Map<String, Set<String>> dependMapCatRule) {
        Map<Long, Map<String, String>> fetchErrMap = new HashMap<>(files.size());
        // 结构为 Map<档案id, Map<取数项唯一标识,值>>
        Map<String, Map<String, Object>> paramIdToParamMap = Maps.newHashMapWithExpectedSize(fileIds.size());
        // Set on paramVO before filling, so the resolvers write into the same map instance that
        // the engine later reads.
        paramVO.setParamIdToParamMap(paramIdToParamMap);
        dependMapCatRule.forEach((key, value) -> {
            SInsurCalItemUniCodeResolver resolverBy = SInsurCalItemUniCodeResolver.getResolverBy(key);
            // Each category's resolver fetches its fields at bsed for all files, writing values by
            // param id and errors by file id.
            resolverBy.fecthData(paramIdToParamMap, fetchErrMap, files, value, param.getBsed());
        });
        return fetchErrMap;
    }

    /**
     * For CHANGE_BASE, each file's own standard at bsed is used. Otherwise only the selected
     * standard is used and sinsurFileAndRefStdMap stays null. dealBase and insertDetails use that
     * null to tell the modes apart.
     */
    private void getStdAndFileInfo() {
        // 变更基数时取各档案关联的参保标准，否则使用界面选择的参保标准
        if (SITStringUtils.equals(param.getCaltype(), BaseCalTypeEnum.CHANGE_BASE.getCode())) {
            sinsurFileAndRefStdMap = BaseCalHelper.getSinsurFileAndRefStd(fileIds, param.getBsed());
            // Loads types only for standards that the files reference.
            stdInsurTypeMap = BaseCalHelper.getInsuranceStandardInsuranceType(sinsurFileAndRefStdMap.values(), param.getBsed());
        } else {
            stdInsurTypeMap = BaseCalHelper.getInsuranceStandardInsuranceType(Collections.singletonList(param.getSinsurstdId()), param.getBsed());
        }
    }

    /**
     * Packs the calculated values of each file that has no error into one of three save lists,
     * sends each non-empty list, and records per-file save failures in errMap.
     */
    private void dealBase(DynamicObjectCollection files, Map<Long, DynamicObject> itemMap, List<BaseCalFormulaEntity> usedFormulas, Map<Long, Map<String, CalResultVO>> resultMap) {
        // 新增基数参数组装
        List<Map<String, Object>> newBaseStdParams = new ArrayList<>(files.size());
        // 变更基数和参保标准参数数据组装
        List<Map<String, Object>> changeBaseStdParams = new ArrayList<>(files.size());
        // 只变更基数参数组装
        List<Map<String, Object>> changeBaseParams = new ArrayList<>(files.size());
        for (DynamicObject file : files) {
            // 判断是否已经计算报错，报错的到后面写入错误信息
            Long fileId = file.getLong("id");
            // Files that failed earlier keep their message and are not saved.
            if (errMap.containsKey(fileId)) {
                continue;
            }
            // 用户界面上参保标准id
            Long sinstdId = param.getSinsurstdId();
            // 如果是变更基数
            if (SITStringUtils.equals(param.getCaltype(), BaseCalTypeEnum.CHANGE_BASE.getCode()) && sinsurFileAndRefStdMap != null) {
                // 档案自己的参保标准id
                sinstdId = sinsurFileAndRefStdMap.get(fileId);
                // A missing standard and an id of 0 are both treated as no standard, and the file
                // is not packed.
                if (sinstdId == null || sinstdId == 0) {
                    errMap.putIfAbsent(fileId, ResManager.loadKDString("档案暂无基数设置，无法变更基数。", "BaseCalThread_0", SIT_SITCS_BUSINESS));
                    continue;
                }
            }
            // 档案计算结果map
            Map<String, CalResultVO> itemValueMap = resultMap.get(fileId);
            SInsurItemUniCodeResolver resolver = new SInsurItemUniCodeResolver();
            // 非变更基数时，组装参保标准及基数参数
            if (!SITStringUtils.equals(param.getCaltype(), BaseCalTypeEnum.CHANGE_BASE.getCode())) {
                // Here sinstdId is the selected standard, so every file looks up the same type
                // set.
                packBaseStdParams(itemMap, usedFormulas, newBaseStdParams, changeBaseStdParams, file, sinstdId, itemValueMap, resolver);
            } else {
                // 只变更基数，按档案、险种组装参数
                packChangeBaseParams(itemMap, usedFormulas, changeBaseParams, file, sinstdId, itemValueMap, resolver);
            }
        }
        SinSurFileBaseHelper basehelper = new SinSurFileBaseHelper();
        // Each list is sent only when non-empty; dealResult adds per-file failures or throws on
        // status 500.
        if (newBaseStdParams.size() > 0) {
            Map<String, Object> baseResultMap = basehelper.saveSinSurFileStdAndBases(newBaseStdParams);
            dealResult(baseResultMap, errMap);
        }
        if (changeBaseStdParams.size() > 0) {
            Map<String, Object> baseResultMap = basehelper.hisChangeSinSurFileStdAndBases(changeBaseStdParams);
            dealResult(baseResultMap, errMap);
        }
        if (changeBaseParams.size() > 0) {
            // The change-only list goes through the dispatched file service; its unique codes
            // carry "#type", so dealChangeBaseResult parses them.
            Map<String, Object> baseResultMap = (Map) DispatchServiceHelper.invokeBizService("sit", "hcsi", "ISinsurFileService", "hisChangeSinSurFileBases", new Object[]{changeBaseParams});
            dealChangeBaseResult(baseResultMap, errMap);
        }
    }

    /**
     * Builds one save entry per file with the standard link and a base for every insurance type of
     * the standard, e.g. types {10, 20} with one type-10 employee formula yielding 5000 give type
     * 10 insured with employee 5000 and company null, and type 20 uninsured with both null.
     */
    private void packBaseStdParams(Map<Long, DynamicObject> itemMap, List<BaseCalFormulaEntity> usedFormulas, List<Map<String, Object>> newBaseStdParams, List<Map<String, Object>> changeBaseStdParams, DynamicObject file, Long sinstdId, Map<String, CalResultVO> itemValueMap, SInsurItemUniCodeResolver resolver) {
        // A 根据档案对应的参保标准信息组装
        Set<Long> insurTypes = stdInsurTypeMap.get(sinstdId);
        long fileId = file.getLong("id");
        if (insurTypes == null) {
            errMap.put(fileId, ResManager.loadKDString("未匹配到有效的参保标准版本。", "BaseCalThread_3", SIT_SITCS_BUSINESS));
            return;
        }
        Map<String, Object> baseParams = new HashMap<>(16);
        // The plain file id lets dealResult map a failure back with Long.valueOf.
        baseParams.put("uniqueCode", String.valueOf(fileId));
        Map<String, Object> sinSurFileStd = new HashMap<>(16);
        sinSurFileStd.put("sinSurFileId", fileId);
        sinSurFileStd.put("bsed", param.getBsed());
        sinSurFileStd.put("sinSurStdId", sinstdId);
        baseParams.put("sinSurFileStd", sinSurFileStd);
        // 险种基数列表
        List<Map<String, Object>> baseList = new ArrayList<>(10);
        baseParams.put("sinSurFileBases", baseList);
        // 险种、基数数据map <险种id，参数数据>
        Map<Long, Map<String, Object>> sinsurTypeMap = new HashMap<>(16);
        // 遍历险种 B所有的险种+2个默认基数属性【个人缴费基数、单位缴费基数】
        for (Long insurType : insurTypes) {
            // Every type of the standard starts uninsured with the two default attributes empty,
            // so types without formulas are still sent.
            Map<String, Object> base = new HashMap<>(16);
            base.put("welfareTypeId", insurType);
            base.put("bsed", param.getBsed());
            base.put("insured", false);
            List<Map<String, Object>> insuranceItemList = new ArrayList<>(10);
            // 个人
            Map<String, Object> personItem = new HashMap<>(16);
            personItem.put("insurancePropId", InsurTypeAttrEnum.PAY_BASE_OF_EMPLOYEE.getId());
            // 不计算默认为null
            personItem.put("insurancePropValue", null);
            // 公司
            Map<String, Object> companyItem = new HashMap<>(16);
            companyItem.put("insurancePropId", InsurTypeAttrEnum.PAY_BASE_OF_COMPANY.getId());
            // 不计算默认为null
            companyItem.put("insurancePropValue", null);
            insuranceItemList.add(personItem);
            insuranceItemList.add(companyItem);
            base.put("insuranceItem", insuranceItemList);
            sinsurTypeMap.put(insurType, base);
            baseList.add(base);
        }
        // C遍历计算公式
        for (BaseCalFormulaEntity formula : usedFormulas) {
            long itemId = formula.getResultItemId();
            DynamicObject item = itemMap.get(itemId);
            long welfareTypeId = formula.getSinsurtTypeId();
            // D 公式计算结果
            CalResultVO calResultVO = itemValueMap.get(resolver.uniCode(String.valueOf(itemId)));
            BigDecimal calResultValue = (BigDecimal) calResultVO.getCalResultValue();
            // E 根据险种查找B中的基数数据
            Map<String, Object> base = sinsurTypeMap.get(welfareTypeId);
            // Formulas for types outside the standard are dropped.
            if (base != null) {
                List<Map<String, Object>> insuranceItemList = (List) base.get("insuranceItem");
                if (insuranceItemList != null) {
                    // 标记参保
                    base.put("insured", true);
                    long attrId = item.getLong("insurancetypeattr.id");
                    for (Map<String, Object> insuranceItem : insuranceItemList) {
                        Long insurancePropId = (Long) insuranceItem.get("insurancePropId");
                        // The Long is unboxed, so ids compare by value.
                        if (attrId == insurancePropId) {
                            insuranceItem.put("insurancePropValue", calResultValue);
                        }
                    }
                }
            }
        }
        // 档案状态为C时走变更，否则走新增
        if (SITStringUtils.equals(file.getString("status"), "C")) {
            changeBaseStdParams.add(baseParams);
        } else {
            newBaseStdParams.add(baseParams);
        }
    }

    /**
     * Builds change entries only for types in the file's standard, one entry per type, holding one
     * item per formula of that type.
     */
    private void packChangeBaseParams(Map<Long, DynamicObject> itemMap, List<BaseCalFormulaEntity> usedFormulas, List<Map<String, Object>> changeBaseParams, DynamicObject file, Long sinstdId, Map<String, CalResultVO> itemValueMap, SInsurItemUniCodeResolver resolver) {
        // 险种、基数数据map <险种id，参数数据>
        Map<Long, Map<String, Object>> sinsurTypeMap = new HashMap<>(16);
        // A 根据档案对应的参保标准信息组装
        Set<Long> insurTypes = stdInsurTypeMap.get(sinstdId);
        long fileId = file.getLong("id");
        if (insurTypes == null) {
            errMap.put(fileId, ResManager.loadKDString("未匹配到有效的参保标准版本。", "BaseCalThread_3", SIT_SITCS_BUSINESS));
            return;
        }
        // B遍历计算公式
        for (BaseCalFormulaEntity formula : usedFormulas) {
            // 单个险种的变更参数
            Map<String, Object> baseParams = new HashMap<>(16);
            // 基数项目
            long itemId = formula.getResultItemId();
            Long welfareTypeId = formula.getSinsurtTypeId();
            // C档案id#险种id 便于将返回数据定位到档案
            baseParams.put("uniqueCode", fileId + "#" + welfareTypeId);
            if (!insurTypes.contains(welfareTypeId)) {
                continue;
            }
            DynamicObject item = itemMap.get(itemId);
            // D公式计算结果
            CalResultVO calResultVO = itemValueMap.get(resolver.uniCode(String.valueOf(itemId)));
            // 取计算结果
            BigDecimal calResultValue = (BigDecimal) calResultVO.getCalResultValue();
            // E 根据险种查询 是否存在于sinsurTypeMap
            Map<String, Object> base = sinsurTypeMap.get(welfareTypeId);
            List<Map<String, Object>> insuranceItemList = new ArrayList<>(10);
            // A second formula of the same type appends its item to the existing list, e.g. type 7
            // employee and company formulas give one "5#7" entry with two items.
            if (base != null) {
                insuranceItemList = (List) base.get("insuranceItem");
            } else {
                // 险种不存在，则新增，创建出此险种下的变更参数，包含险种下所有明细
                base = new HashMap<>(16);
                base.put("sinSurFileId", fileId);
                base.put("welfareTypeId", welfareTypeId);
                base.put("bsed", param.getBsed());
                base.put("insured", true);
                base.put("insuranceItem", insuranceItemList);
                sinsurTypeMap.put(welfareTypeId, base);
                // Only the first formula of a type adds baseParams; later ones only extend the
                // shared item list.
                baseParams.put("sinSurFileBase", base);
                changeBaseParams.add(baseParams);
            }
            Map<String, Object> insuranceItem = new HashMap<>(16);
            insuranceItem.put("insurancePropId", item.getLong("insurancetypeattr.id"));
            insuranceItem.put("insurancePropValue", calResultValue);
            insuranceItemList.add(insuranceItem);
        }
    }

    /**
     * Writes one detail row per queried file, marking it failed with its errMap message or
     * succeeded, in one batch save.
     */
    private void insertDetails(DynamicObjectCollection files) {
        DynamicObjectType detailType = EntityMetadataCache.getDataEntityType("hcsi_basecaldetail");
        HRBaseServiceHelper detailHelper = new HRBaseServiceHelper("hcsi_basecaldetail");
        List<DynamicObject> details = new ArrayList<>(files.size());
        // Trace id of the context set at the start of execute.
        String traceId = RequestContext.get().getTraceId();
        for (DynamicObject file : files) {
            DynamicObject detail = (DynamicObject) detailType.createInstance();
            long fileId = file.getLong("id");
            // 档案id
            detail.set("sinsurfile", fileId);
            String errMsg = errMap.get(fileId);
            // 计算状态 默认成功，有错误时置为失败
            detail.set("calstatus", "1");
            if (errMsg != null) {
                if(errMsg.length() > 120) {
                    // Messages are cut to 120 characters, e.g. a 150-character message keeps its
                    // first 120.
                    errMsg = errMsg.substring(0 , 120);
                }
                detail.set("calstatus", "0");
                detail.set("errmsg", errMsg);
            }
            //所属人员
            detail.set("person", file.getLong("person.id"));
            // 档案
            detail.set("sinsurfile", fileId);
            // 错误信息
            detail.set("errmsg", errMsg);
            // 参保标准
            detail.set("sinsurstd", param.getSinsurstdId());
            // 计算记录id
            detail.set("record", param.getRecordId());
            // traceId
            detail.set("traceid", traceId);
            if (sinsurFileAndRefStdMap != null) {
                // For CHANGE_BASE the file's own standard replaces the selected one and is null
                // for a file without one.
                detail.set("sinsurstd", sinsurFileAndRefStdMap.get(fileId));
            }
            details.add(detail);
        }
        detailHelper.save(details.toArray(new DynamicObject[0]));
    }

    /**
     * Checks, per remaining file, every dependency of the formulas whose type is in the file's
     * standard, records the first problem, and drops failed files from paramIds.
     */
    private void checkFetchItem(List<BaseCalFormulaEntity> usedFormulas, List<String> paramIds, Map<String, Map<String, Object>> paramIdToParamMap, Map<Long, Map<String, String>> fetchErrMap) {
        // 迭代所有档案，每个档案只记录第一条错误
        fileLoop:
        for (String paramId : paramIds) {
            Long fileId = Long.valueOf(paramId);
            Map<String, String> unicodeErrMap = fetchErrMap.get(fileId);
            // 当前档案取到的数
            Map<String, Object> dependValueMap = paramIdToParamMap.get(paramId);
            // 用户界面上参保标准id
            Long stdId = param.getSinsurstdId();
            // 如果是变更基数
            if (SITStringUtils.equals(param.getCaltype(), BaseCalTypeEnum.CHANGE_BASE.getCode())) {
                // 档案自己的参保标准id
                stdId = sinsurFileAndRefStdMap.get(fileId);
                if (stdId == null) {
                    errMap.put(fileId, ResManager.loadKDString("档案在基数生效时间未关联参保标准，无法调整基数。", "BaseCalThread_8", SIT_SITCS_BUSINESS));
                }

            }
            Set<Long> stdInsurTypes = stdInsurTypeMap.get(stdId);
            // A standard without a type set skips the checks, so such a file still reaches cal.
            if (stdInsurTypes == null) {
                continue;
            }
            // 检验每个公式依赖
            for (BaseCalFormulaEntity usedFormula : usedFormulas) {
                // 参保标准中含有此险种的公式
                if (!stdInsurTypes.contains(usedFormula.getSinsurtTypeId())) {
                    continue;
                }
                Map<String, Set<String>> dependentMap = usedFormula.getDependentMap();
                if (CollectionUtils.isEmpty(dependentMap)) {
                    continue;
                }
                for (Map.Entry<String, Set<String>> entry : dependentMap.entrySet()) {
                    String k = entry.getKey();
                    // Dependencies under "II" are not checked here.
                    if ("II".equals(k)) {
                        continue;
                    }
                    Set<String> v = entry.getValue();
                    SInsurCalItemUniCodeResolver resolverBy = SInsurCalItemUniCodeResolver.getResolverBy(k);
                    if (!CollectionUtils.isEmpty(v)) {
                        for (String field : v) {
                            String uniCode = resolverBy.uniCode(field);
                            if (unicodeErrMap != null) {
                                String errMsg = unicodeErrMap.get(uniCode);
                                // A fetch error for the field is reported as given and ends this
                                // file's checks.
                                if (errMsg != null) {
                                    errMap.put(fileId, errMsg);
                                    continue fileLoop;
                                }
                            }
                            // A non-null fetched value passes the field.
                            if (dependValueMap != null && dependValueMap.get(uniCode) != null) {
                                continue;
                            }
                            // A missing value gets a fetch-failed message for "FI" fields and a
                            // value-not-found message for all other categories.
                            if ("FI".equals(k)) {
                                errMap.put(fileId, ResManager.loadKDString("计算时，基数取值项目“{0}”取数失败。", "BaseCalThread_4", SIT_SITCS_BUSINESS, resolverBy.getUnicodeName(uniCode)));
                            } else {
                                errMap.put(fileId, ResManager.loadKDString("计算时，引用的“{0}”未找到值。", "BaseCalThread_1", SIT_SITCS_BUSINESS, resolverBy.getUnicodeName(uniCode)));
                            }
                            continue fileLoop;
                        }
                    }
                }
            }
        }
        // Removed so cal skips them; this also drops files that failed in earlier steps.
        paramIds.removeIf(paramId -> errMap.containsKey(Long.valueOf(paramId)));
    }

    /**
     * Reads a save reply: status 500 throws, which the outer catch in execute turns into an error
     * on every file; otherwise each failure in data is recorded by file id.
     */
    private void dealResult(Map<String, Object> failResult, Map<Long, String> errMap) {
        if (500 == ((Integer) failResult.get("status"))) {
            String message = BaseDataConverter.convert(failResult.get("message"), String.class);
            throw new KDBizException(message);
        }
        List<Map<Object, Object>> failResults = BaseDataConverter.convert(failResult.get("data"), List.class);
        for (Map<Object, Object> result : failResults) {
            String uniqueCode = BaseDataConverter.convert(result.get("uniqueCode"), String.class);
            String message = BaseDataConverter.convert(result.get("message"), String.class);
            // The unique code is the plain file id set by packBaseStdParams.
            errMap.put(Long.valueOf(uniqueCode), message);
        }
    }

    /**
     * Like dealResult, but unique codes are "fileId#typeId", so a failure on any type fails the
     * whole file.
     */
    private void dealChangeBaseResult(Map<String, Object> failResult, Map<Long, String> errMap) {
        if (500 == (Integer) failResult.get("status")) {
            String message = BaseDataConverter.convert(failResult.get("message"), String.class);
            throw new KDBizException(message);
        }
        List<Map<Object, Object>> failResults = BaseDataConverter.convert(failResult.get("data"), List.class);
        // 将uniqueCode拆分档案id、险种id
        for (Map<Object, Object> result : failResults) {
            String uniqueCode = BaseDataConverter.convert(result.get("uniqueCode"), String.class);
            String message = BaseDataConverter.convert(result.get("message"), String.class);
            // Only the part before "#" is parsed as the file id.
            errMap.put(Long.valueOf(uniqueCode.split("#")[0]), message);
        }
    }

    /**
     * Returns payer id to the standard ids linked in payer reference records whose date range
     * covers bsed and that match the flags below.
     */
    private Map<Long, Set<Long>> getCompanyStds(List<Long> welfarepayerIds) {
        HRBaseServiceHelper companyStdRefHelper = new HRBaseServiceHelper("sitbs_coanddimref");
        QFilter filter = new QFilter("welfarepayer", "in", welfarepayerIds);
        filter.and("bsed", "<=", param.getBsed());
        filter.and("bsled", ">=", param.getBsed());
        filter.and("iscurrentversion", "=", Boolean.FALSE);
        filter.and("enable", "=", "1");
        filter.and("status", "=", "C");
        filter.and("datastatus", "in", Arrays.asList("1","2","0"));
        DynamicObject[] refs = companyStdRefHelper.query("welfarepayer.id,mulsinsurstd", filter.toArray());
        Map<Long, Set<Long>> refMap = new HashMap<>(16);
        if(refs == null) {
            return refMap;
        }
        for (DynamicObject ref : refs) {
            DynamicObjectCollection mulStdDys = ref.getDynamicObjectCollection("mulsinsurstd");
            long welfarepayerId = ref.getLong("welfarepayer.id");
            // A payer with several matching records keeps the set of the last one read.
            refMap.put(welfarepayerId, mulStdDys.stream().map(o1 -> o1.getLong("fbasedataid.id")).collect(Collectors.toSet()));
        }
        return refMap;
    }
}
