/*
 * Holds the start settings of a process: its initiator, form permissions, start type, timed,
 * signal and message triggers, and two listener lists. It extends Node, and Lombok generates the
 * accessors and toString. Equals and hashCode leave out the inherited Node fields, so two
 * instances that differ only in those fields compare equal.
 */
package org.jeecg.modules.extbpm.process.adapter.entity;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.jeecg.modules.extbpm.process.adapter.model.ListenerModel;

/**
 * @Description: 进程
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = false)
@ToString
public class ProcessData extends Node {

    /**
     * 流程发起人
     */
    private String initiator;

    /**
     * 权限
     */
    private List<FormOperate> formOperates;

    /**
     * 启动类型
     */
    private String startType;

    /**
     * 开始节点唯一标识
     */
    private String startTaskId;

    /**
     * 定时开始
     */
    private String timeDate;

    /**
     * 定时开始
     */
    private String timeCycle;

    /**
     * 用于定时开始节点
     */
    private ChildAttr attr;

    /**
     * 定时开始类型
     */
    private String timeType;

    /**
     * 定时开始终止时间
     */
    private String entTime;

    /**
     * 触发器 信号触发时的信号名称
     */
    private String signalEventName;

    /**
     * 触发事件名称
     */
    private String messageEventName;

    /**
     * 是否新建开始节点
     */
    private Boolean createStartNode;

    /**
     * Has no initial value, so it stays null until a setter fills it.
     */
    private List<ListenerModel> eventListeners;

    /**
     * Kept apart from eventListeners and also null until set.
     */
    private List<ListenerModel> executeListeners;
}
