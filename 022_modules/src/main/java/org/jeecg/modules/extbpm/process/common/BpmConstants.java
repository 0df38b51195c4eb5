/*
 * Holds design constants: the unpublished process status and the form-triggered start type.
 */
package org.jeecg.modules.extbpm.process.common;

/**
 * 流程设计常量
 */
public final class BpmConstants {

    /** 流程状态：未发布 */
    public static final Integer PROCESS_STATUS = 0;

    /** 发起方式：表单数据触发（流程绑定表单） */
    public static final String START_TYPE_FORM = "tableEvent";

    private BpmConstants() {
    }
}
