package org.jeecg.modules.extbpm.process.adapter.constant;

/**
 * 消息队列
 */
public class MiniQueueConstant {

    /** 流程启动消息队列  */
    public static final String MQ_QUERY_NAME = "jeecg_process_start";

    /** 信号启动流程消息队列 */
    public static final String MQ_QUERY_SIGNAL_NAME = "jeecg_process_signal_start";



}
