package kd.sit.sitcs.business.constants;

/**
 * 计算结果状态定义，要求每次新增的错误码不能影响已定义的错误码 <br/>
 */

public interface CalResultStatus {

	/** 未知 **/
	int UNKNOWN = 0;
	
	
	/** 计算成功(含本币成功和重新计算证明) **/;
	/**
	 * Success variants sit in 200–299 and each failure kind steps by 100, which leaves room for
	 * sub-codes without touching existing values.
	 */
	int SUCCESS = 200;
	/** 计算成功-本成 **/
	int SUCCESS_LOCALE = 210;
	/** 计算成功-军饷导入 **/
	int SUCCESS_IMPORT = 220;
	
	
	/** 任务错误 **/
	int FAIL_TASK = 300;
	
	/** 不能导入(申报档案错误) **/
	int FAIL_FILE = 400;

	/** 计算规则错误  **/
	int FAIL_CONFIG = 500;

	/** 原始[工资]档案错误  **/
	int FAIL_BIZ_DATA = 600;
}
