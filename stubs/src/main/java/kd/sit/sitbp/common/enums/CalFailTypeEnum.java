// Stand-in for the suite's tax calculation failure types.
package kd.sit.sitbp.common.enums;

import java.io.Serializable;

import kd.sit.sitbp.common.api.BizMessage;

/**
 * Why a request, task, unit or data key failed. Codes are ResultStatusEnum offsets: the two
 * "already calculated, but" cases are warnings (WARN + n), everything else is an error (ERROR + n).
 */
public enum CalFailTypeEnum {
    ERROR(0, "发生未知错误。"),
    DATA_NOT_FOUND(31, "数据不存在。"),
    PARAM_NOT_COMPLETE(32, "参数不完整。"),
    ITEM_NOT_MAPPING_SALARY(33, "项目没有映射配置。"),
    TAX_UNIT_NOT_EXISTS(34, "纳税单位不存在。"),
    TAX_TASK_NOT_EXISTS(35, "个税任务不存在。"),
    TAX_TASK_END(36, "个税任务已经结束。"),
    TAX_UNIT_IN_TASK_DECLARED(37, "个税任务对应的纳税单位已经申报。"),
    TAX_TASK_ADD_CAT_FAIL(38, "个税任务添加种类失败。"),
    CAL_RULE_FAIL(39, "没有有效的计算规则。"),
    CAL_FORMULA_FAIL(40, "计算公式错误。"),
    CURRENCY_NOT_SUPPORT(41, "个税任务不支持该货币。"),
    EXCHANGE_NOT_EXISTS(42, "没有汇率信息。"),
    CAT_TAXPAYER_NOT_MATCH(43, "个税种类的纳税人类型与档案不一致。"),
    ITEM_NOT_EXIST(44, "个税项目不在个税任务中。"),
    TAX_FILE_NOT_EFFECT(45, "没有有效的个税档案。"),
    FILE_QUIT_TAX(46, "该个税档案已停止算税。"),
    PERSON_NOT_SUBMIT(47, "人员未报送，不能参与计算。"),
    FILE_NOT_LATEST_DECLARED(48, "个税档案版本不是最近报送的版本。"),
    PREPARE_DATA_NOT_READY_FAIL(49, "算税数据未准备完成，不能参与计算。"),
    RAW_DATA_LOCK(50, "源数据已锁定。"),
    DATA_REPORTED(51, "算税数据已申报。"),
    RE_DELETE(52, "数据已删除。"),
    FILE_NOT_DECLARE(-2, "已计算成功，但人员未报送。"),
    PREPARE_DATA_NOT_READY_WARN(-3, "已计算成功，但算税数据未准备完成。");

    private final int code;
    private final String text;

    /** A negative offset marks a warning: WARN + |offset|. */
    CalFailTypeEnum(int offset, String text) {
        this.code = offset < 0 ? ResultStatusEnum.WARN.getCode() - offset : ResultStatusEnum.ERROR.getCode() + offset;
        this.text = text;
    }

    public int getCode() {
        return code;
    }

    /** A message of this type; a null text falls back to the type's own. */
    public FailInstance of(String message) {
        return new FailInstance(this, message);
    }

    /** One failure: its type and text. */
    public static class FailInstance implements BizMessage, Serializable {
        private static final long serialVersionUID = 1L;
        private final CalFailTypeEnum type;
        private final String message;

        FailInstance(CalFailTypeEnum type, String message) {
            this.type = type;
            this.message = message == null ? type.text : message;
        }

        @Override
        public int getStatus() {
            return type.code;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return type + "(" + type.code + "): " + message;
        }
    }
}
