/*
 * Defines the task-node actions, add-sign and reject, each bound to a code that both getValue and
 * toString return.
 */
package org.jeecg.modules.extbpm.process.enums;

/**
 * 节点行为枚举
 * 定义任务节点支持的行为类型
 */
public enum ProcessAction {


    /**
     * 加签
     */
    ADD_SIGN("addSign"),


    /**
     * 驳回
     */
    REJECT("reject");

    public static ProcessAction[] getAll() {
        return (ProcessAction[]) ProcessAction.class.getEnumConstants().clone();
    }

    public static ProcessAction fromName(String name) {
        return Enum.valueOf(ProcessAction.class, name);
    }


    private final String value;


    ProcessAction(String value) {
        this.value = value;
    }

    /**
     * 获取节点行为编码
     */
    public String getValue() {
        return value;
    }

    /**
     * 返回节点行为编码
     */
    @Override
    public String toString() {
        // Because toString returns the code, string concatenation or logging yields "reject"
        // rather than the constant name REJECT.
        return value;
    }

}
