package kd.sit.sitcs.business.api.biz;

import java.util.Map;

import kd.sit.sitbp.common.api.BizService;

/**
 * 计算服务接口
 *
 */
public interface TaxCalService extends BizService {

    /**
     * Key names read from the params map of matchCalTaxFiles. srcDataKey is required there;
     * taxTaskId and taxFileId are optional.
     */
    String PARAM_NAME_SRC_DATA_KEY = "srcDataKey";

    /**
     * Optional key of matchCalTaxFiles that limits matching to one calculation task.
     */
    String PARAM_NAME_TAX_TASK_ID = "taxTaskId";

    /**
     * Optional key of matchCalTaxFiles that limits matching to one declaration file.
     */
    String PARAM_NAME_TAX_FILE_ID  = "taxFileId";


    /**
     * 根据计算原数据重新计算之前的预校验
     *
     * @param params 计算参数<br>
     *               cal_Task_Id:计算任务ID
     *               dataKeys: 重新计算的申报主表原数据标识Key
     * @return 执行结果<br>
     *         intValue 执行结果标识状态
     *                  if(true)错误：不能重新计算（有锁定状态无法重新计算）
     *                  if(false) 正常：完结后待补发，已发放的暂时不需要处理
     *         strValueErrorList 错误信息（返回国际化）
     */
    Map<String,Object> calculatePreValidate(Map<String,Object> params);

    /**
     * 个税计算：计算前的数据匹配
     * @param params key:srcDataKey 必填，申报原数据
     *               key:taxTaskId  可选，计算任务
     *               key:taxFileId  可选, 申报档案
     * @return key:execResult; 计算结果状态
     *        key: execMsg; 执行信息:待完善
     *        key: dataIds; 匹配成功的档案ID, 分割字符串
     */
    Map<String,Object> matchCalTaxFiles(Map<String,Object> params);

    /**
     * @Description 个税计算
     * @params params cal_Task_Id:计算任务ID   taxTaskIds:计算任务ID s   dataKeys:申报主表原数据
     * @return Map<String, Object> intValue 成功与否标识:0 代表成功，1 代表失败
     * strValueErrorList：错误信息
     */
    Map<String,Object> calculate(Map<String,Object> params);

    /**
     * @Description 计算任务取消预校验
     * @params [params] taxTaskIds 计算任务id
     * @return java.util.Map<java.lang.String,java.lang.Object> strValueError 错误信息(返回国际化)
     */
    Map<String,Object> cancelCalculatePreValidate(Map<String,Object> params);

    /**
     * @Description 取消计算
     * @params params cal_Task_Id:计算任务ID intValue：计算任务ID StatusDataKeyf:状态,申报主表原数据ID
     * @return Map<String, Object> strValueError 错误信息(返回国际化)
     */
    Map<String,Object> cancelCalculate(Map<String,Object> params);

    /**
     * @Description 计算资源的释放，包括锁的释放和中间计算表数据的释放
     * @params [params] taxTaskIds :计算任务ID  dataKeys:申报主表原数据
     * @return java.util.Map<java.lang.String,java.lang.Object> strValueError 错误信息(返回国际化)
     */
    Map<String,Object> releaseOpResource(Map<String,Object> params);

    /**
     * @Description 检查计算数据状态
     * @params [params]
     * taxTaskId:计算任务ID
     * dataKeys:申报主表原数据
     * retentionTime:计算表数据保留时间（单位：天）
     * @return java.util.Map<java.lang.String,java.lang.Object> strValueStatusDataKey 申报主表原数据ID 状态Key
     */
    Map<String,Object> getDataStatus(Map<String,Object> params);

    /**
     * @Description 提供方法：获取字段数据
     * @params [params]
     * Key:bizSrcDataKey 申报主表原数据业务主键
     * Key:calDataKey    申报主表原数据主键
     * Key:taxCalDataKey 计算过程数据主键
     * Key:payrollDataKey 工资主键
     * Key:functionIds:取数函数主键(多个;分割)
     * Key:calItemIds:项目(个税或者薪酬均可)
     * @return Map<String, Object>
     * 1 获取值的结果List<Map<String,Object>中每个map包括：
     * Key： calDataKey：名称，Value值
     * Key： taxCalDataKey;
     * Key:  payrollDataKey 由此上看，整个工资项目的key均可以获取到，但是当前列表中忽略payroll，因为group by结果过于复杂
     * Key： functioname1: Key1:value1;Key2:value2... 当前用户的单个方法名+主键为key唯一，值为map，为外部使用函数，
     */
    Map<String, Object> getDataValue(Map<String, Object> params);

    /**
     * @Description 计算失败时，中间表数据清除
     * @params [params] dataKeys:申报主表原数据
     * @return java.util.Map<java.lang.String,java.lang.Object> strValueError 错误信息(返回国际化)
     */
    Map<String, Object> deleteData(Map<String, Object> params);

    /**
     * 计算任务取消时，申报主表状态的更新
     */
    Map<String, Object> updateSrcDataStatus(Map<String, Object> params);

}
