/*
 * Extends the node bean with data used when a process starts. This covers who started it and the
 * form permissions, the start type and task id, and timer, condition, signal and message trigger
 * settings. It also holds two further listener lists. Values go in and out through plain setters
 * and getters that store and return references. equals, hashCode and toString here cover only the
 * fourteen fields declared in this class, and canEqual keeps comparisons with plain Node objects
 * symmetric.
 */
package org.jeecg.modules.extbpm.process.adapter.entity;

import java.util.List;

import org.jeecg.modules.extbpm.process.adapter.model.ListenerModel;

/**
 * 节点解析
 */
public class ProcessData extends Node {

    /**
     * 流程发起人
     */
    private String initiator;

    /**
     * 流程表单操作权限
     */
    private List<FormOperate> formOperates;

    /**
     * 流程开始节点发起类型
     */
    private String startType;

    /**
     * 流程开始发起 TaskId
     */
    private String startTaskId;

    /**
     * 触发器 时间
     */
    private String timeDate;

    /**
     * 触发器 周期
     */
    private String timeCycle;

    /**
     * 触发器 周期数据
     */
    private ChildAttr attr;

    /**
     * 触发器 条件触发 类型
     */
    private String timeType;

    /**
     * 触发器 条件
     */
    private String entTime;

    /**
     * 触发器 信号触发时的信号名称
     */
    private String signalEventName;

    /**
     * 触发器 消息触发时的消息名称
     */
    private String messageEventName;

    /**
     * 触发器 是否创建开始节点
     */
    private Boolean createStartNode;

    /**
     * 监听器
     */
    private List<ListenerModel> eventListeners;

    /**
     * 执行监听器
     */
    private List<ListenerModel> executeListeners;

    /**
     * Getters return the stored objects directly, so changes a caller makes to a returned list
     * show up in this object and in its hash code.
     */
    public String getInitiator() {
        return initiator;
    }

    public List<FormOperate> getFormOperates() {
        return formOperates;
    }

    public String getStartType() {
        return startType;
    }

    public String getStartTaskId() {
        return startTaskId;
    }

    public String getTimeDate() {
        return timeDate;
    }

    public String getTimeCycle() {
        return timeCycle;
    }

    /**
     * attr holds the ChildAttr value for the trigger cycle alongside timeCycle. Both fields are
     * compared and hashed independently.
     */
    public ChildAttr getAttr() {
        return attr;
    }

    public String getTimeType() {
        return timeType;
    }

    public String getEntTime() {
        return entTime;
    }

    public String getSignalEventName() {
        return signalEventName;
    }

    public String getMessageEventName() {
        return messageEventName;
    }

    /**
     * This is a Boolean, so it has three states: null, true and false. A caller that unboxes an
     * unset value to boolean gets a NullPointerException.
     */
    public Boolean getCreateStartNode() {
        return createStartNode;
    }

    /**
     * eventListeners and executeListeners are separate from the listenerData and taskListenerData
     * lists inherited from Node. None of those inherited lists take part in this class's equals or
     * hashCode.
     */
    public List<ListenerModel> getEventListeners() {
        return eventListeners;
    }

    public List<ListenerModel> getExecuteListeners() {
        return executeListeners;
    }

    /**
     * Setters store the argument as given, with no copy, validation or null check. The final
     * modifier only stops the parameter from being reassigned inside the method.
     */
    public void setInitiator(final String initiator) {
        this.initiator = initiator;
    }

    public void setFormOperates(final List<FormOperate> formOperates) {
        this.formOperates = formOperates;
    }

    /**
     * startType is free text here; nothing in this class limits which values it may take.
     */
    public void setStartType(final String startType) {
        this.startType = startType;
    }

    public void setStartTaskId(final String startTaskId) {
        this.startTaskId = startTaskId;
    }

    public void setTimeDate(final String timeDate) {
        this.timeDate = timeDate;
    }

    public void setTimeCycle(final String timeCycle) {
        this.timeCycle = timeCycle;
    }

    public void setAttr(final ChildAttr attr) {
        this.attr = attr;
    }

    public void setTimeType(final String timeType) {
        this.timeType = timeType;
    }

    public void setEntTime(final String entTime) {
        this.entTime = entTime;
    }

    public void setSignalEventName(final String signalEventName) {
        this.signalEventName = signalEventName;
    }

    public void setMessageEventName(final String messageEventName) {
        this.messageEventName = messageEventName;
    }

    public void setCreateStartNode(final Boolean createStartNode) {
        this.createStartNode = createStartNode;
    }

    public void setEventListeners(final List<ListenerModel> eventListeners) {
        this.eventListeners = eventListeners;
    }

    public void setExecuteListeners(final List<ListenerModel> executeListeners) {
        this.executeListeners = executeListeners;
    }

    /**
     * Equality compares only the fourteen fields declared in this class and does not consult the
     * inherited Node fields. For example, two instances with different ids but identical start and
     * trigger fields compare equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ProcessData)) return false;
        final ProcessData other = (ProcessData) o;
        // The argument's canEqual must accept this object. Comparing against a plain Node
        // therefore fails at the instanceof check above, and the reverse call fails in
        // Node.canEqual, so the result is the same in both directions.
        if (!other.canEqual((Object) this)) return false;
        final Object this$createStartNode = this.getCreateStartNode();
        final Object other$createStartNode = other.getCreateStartNode();
        // createStartNode is compared as a Boolean. A null value matches only another null, never
        // false.
        if (this$createStartNode == null ? other$createStartNode != null : !this$createStartNode.equals(other$createStartNode))
            return false;
        final Object this$initiator = this.getInitiator();
        final Object other$initiator = other.getInitiator();
        if (this$initiator == null ? other$initiator != null : !this$initiator.equals(other$initiator)) return false;
        final Object this$formOperates = this.getFormOperates();
        final Object other$formOperates = other.getFormOperates();
        // formOperates is compared as a List, so equal elements in a different order still make
        // the objects unequal.
        if (this$formOperates == null ? other$formOperates != null : !this$formOperates.equals(other$formOperates))
            return false;
        final Object this$startType = this.getStartType();
        final Object other$startType = other.getStartType();
        if (this$startType == null ? other$startType != null : !this$startType.equals(other$startType)) return false;
        final Object this$startTaskId = this.getStartTaskId();
        final Object other$startTaskId = other.getStartTaskId();
        if (this$startTaskId == null ? other$startTaskId != null : !this$startTaskId.equals(other$startTaskId))
            return false;
        final Object this$timeDate = this.getTimeDate();
        final Object other$timeDate = other.getTimeDate();
        if (this$timeDate == null ? other$timeDate != null : !this$timeDate.equals(other$timeDate)) return false;
        final Object this$timeCycle = this.getTimeCycle();
        final Object other$timeCycle = other.getTimeCycle();
        if (this$timeCycle == null ? other$timeCycle != null : !this$timeCycle.equals(other$timeCycle)) return false;
        final Object this$attr = this.getAttr();
        final Object other$attr = other.getAttr();
        // attr is compared through ChildAttr's own equals, so its result here depends on how that
        // type defines equality.
        if (this$attr == null ? other$attr != null : !this$attr.equals(other$attr)) return false;
        final Object this$timeType = this.getTimeType();
        final Object other$timeType = other.getTimeType();
        if (this$timeType == null ? other$timeType != null : !this$timeType.equals(other$timeType)) return false;
        final Object this$entTime = this.getEntTime();
        final Object other$entTime = other.getEntTime();
        if (this$entTime == null ? other$entTime != null : !this$entTime.equals(other$entTime)) return false;
        final Object this$signalEventName = this.getSignalEventName();
        final Object other$signalEventName = other.getSignalEventName();
        if (this$signalEventName == null ? other$signalEventName != null : !this$signalEventName.equals(other$signalEventName))
            return false;
        final Object this$messageEventName = this.getMessageEventName();
        final Object other$messageEventName = other.getMessageEventName();
        if (this$messageEventName == null ? other$messageEventName != null : !this$messageEventName.equals(other$messageEventName))
            return false;
        final Object this$eventListeners = this.getEventListeners();
        final Object other$eventListeners = other.getEventListeners();
        // Both listener lists are compared in order and element by element, using each
        // ListenerModel's equals.
        if (this$eventListeners == null ? other$eventListeners != null : !this$eventListeners.equals(other$eventListeners))
            return false;
        final Object this$executeListeners = this.getExecuteListeners();
        final Object other$executeListeners = other.getExecuteListeners();
        if (this$executeListeners == null ? other$executeListeners != null : !this$executeListeners.equals(other$executeListeners))
            return false;
        // This is reached only when all fourteen declared fields matched.
        return true;
    }

    /**
     * Narrowing canEqual to ProcessData is what makes Node.equals reject a ProcessData argument
     * when called on a plain Node. A further subclass with extra fields would need its own
     * override to keep equality symmetric.
     */
    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof ProcessData;
    }

    @Override
    public int hashCode() {
        // The hash uses the same formula as Node, with multiplier 59 and 43 for each null, applied
        // to the same fourteen fields that equals compares. Equal objects therefore hash alike,
        // and inherited fields do not affect the result.
        final int PRIME = 59;
        int result = 1;
        final Object $createStartNode = this.getCreateStartNode();
        // Example: with createStartNode null the first step gives 1*59+43 = 102. With Boolean.TRUE
        // it gives 59 plus Boolean's hash instead, so null, true and false each lead to different
        // starting values.
        result = result * PRIME + ($createStartNode == null ? 43 : $createStartNode.hashCode());
        final Object $initiator = this.getInitiator();
        result = result * PRIME + ($initiator == null ? 43 : $initiator.hashCode());
        final Object $formOperates = this.getFormOperates();
        result = result * PRIME + ($formOperates == null ? 43 : $formOperates.hashCode());
        final Object $startType = this.getStartType();
        result = result * PRIME + ($startType == null ? 43 : $startType.hashCode());
        final Object $startTaskId = this.getStartTaskId();
        result = result * PRIME + ($startTaskId == null ? 43 : $startTaskId.hashCode());
        final Object $timeDate = this.getTimeDate();
        result = result * PRIME + ($timeDate == null ? 43 : $timeDate.hashCode());
        final Object $timeCycle = this.getTimeCycle();
        result = result * PRIME + ($timeCycle == null ? 43 : $timeCycle.hashCode());
        final Object $attr = this.getAttr();
        result = result * PRIME + ($attr == null ? 43 : $attr.hashCode());
        final Object $timeType = this.getTimeType();
        result = result * PRIME + ($timeType == null ? 43 : $timeType.hashCode());
        final Object $entTime = this.getEntTime();
        result = result * PRIME + ($entTime == null ? 43 : $entTime.hashCode());
        final Object $signalEventName = this.getSignalEventName();
        result = result * PRIME + ($signalEventName == null ? 43 : $signalEventName.hashCode());
        final Object $messageEventName = this.getMessageEventName();
        result = result * PRIME + ($messageEventName == null ? 43 : $messageEventName.hashCode());
        final Object $eventListeners = this.getEventListeners();
        result = result * PRIME + ($eventListeners == null ? 43 : $eventListeners.hashCode());
        final Object $executeListeners = this.getExecuteListeners();
        result = result * PRIME + ($executeListeners == null ? 43 : $executeListeners.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // The text starts with "ProcessData(" and lists only this class's fields, so the inherited
        // id, name and other Node fields do not appear in logs printed through it.
        return "ProcessData(initiator=" + this.getInitiator() + ", formOperates=" + this.getFormOperates() +
                ", startType=" + this.getStartType() + ", startTaskId=" + this.getStartTaskId() + ", timeDate=" +
                this.getTimeDate() + ", timeCycle=" + this.getTimeCycle() + ", attr=" + this.getAttr() + ", timeType=" +
                this.getTimeType() + ", entTime=" + this.getEntTime() + ", signalEventName=" + this.getSignalEventName() +
                ", messageEventName=" + this.getMessageEventName() + ", createStartNode=" + this.getCreateStartNode() +
                ", eventListeners=" + this.getEventListeners() + ", executeListeners=" + this.getExecuteListeners() + ")";
    }

}
