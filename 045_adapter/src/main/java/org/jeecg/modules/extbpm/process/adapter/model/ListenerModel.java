package org.jeecg.modules.extbpm.process.adapter.model;

import lombok.Data;

/*
 * 监听器实体类
 *
 */
@Data
public class ListenerModel {

    /**
     * 监听器ID
     */
    private String id;

    /**
     * 事件名称
     */
    private String eventType;

    /**
     * 监听器来源
     */
    private String listenerType;

    /**
     * 监听器值
     */
    private String value;

}
