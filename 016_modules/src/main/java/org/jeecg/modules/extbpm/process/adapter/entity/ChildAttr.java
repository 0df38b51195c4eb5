/*
 * Holds the configuration of one process node as a flat set of fields, grouped by node kind:
 * approval, multi-instance, scripts, timers, forms, start events, service triggers, AI requests
 * and loops. Lombok's @Data generates the getters, setters, equals, hashCode and toString, so the
 * class only stores values. A node fills in just the fields for its kind, and nothing here checks
 * which fields belong together. Ten Boolean flags start with fixed true or false values; every
 * other field starts as null.
 */
package org.jeecg.modules.extbpm.process.adapter.entity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import lombok.Data;

import org.jeecg.modules.extbpm.process.adapter.entity.condition.ConditionGroup;
import org.jeecg.modules.extbpm.process.adapter.model.ApproverModel;

/**
 * 节点属性定义
 */
@Data
public class ChildAttr {

    //审批相关
    private Boolean approvalEnabled;
    private String approvalMethod;
    /**
     * 审批方式
     */
    private String approvalMode;
    /**
     * 任务去重
     */
    private Integer sameMode;
    /**
     *  审批人为空时的处理方式
     */
    private Integer assigneeIsEmpty;
    /**
     *  跳过审批节点
     */
    private Integer skipApproval;
    private Boolean applyUserNode;

    // 多实例相关
    private String calledElement;
    private String loopCardinality;
    /**
     * A wrapper Boolean that starts as null, so unboxing it directly, as in an if test, throws
     * NullPointerException when it was never set. Read it through Boolean.TRUE.equals or check for
     * null first; the same holds for every Boolean field here that has no initializer.
     */
    private Boolean isSequential;
    private String collection;
    private String elementVariable;
    private String completionCondition;

    // 任务相关
    private String expressionType;
    private String expressionValue;
    private String resultVariable;

    // 通用属性
    private String description;

    // 脚本任务
    private String scriptFormat ;
    private String scriptContent ;

    // 定时器任务
    private String timeDate;
    private String timeCycle;
    private String timeType;

    // 接收任务
    private String templateContext;
    private String jsonContext;

    /**
     * The Lombok getter hands back this same array, so changing its elements changes the node.
     * Because the field is an array, equals and hashCode compare its elements rather than the
     * reference, so two nodes with equal user ids compare equal.
     */
    private String[] toUserIds;

    private String toUserExpression;

    private String[] toUserNames;

    private String type;

    private String title;

    private String[] copyToUserIds;

    private String copyUserExpression;

    private String[] copyToUserName;

    private String formModel;
    private String formTableName;
    private String formTableCode;
    private String formTableMainCode;
    private String linkFormTableCode;
    private String linkFormTableField;
    private Integer linkFormTableType;
    private Integer formTableSourceType;
    private String titleField;
    //表单来源任务Id
    private String formTableSourceTaskId;
    private String formTableSourceCode;
    private String formTableSourceNodeType;
    private Integer formTableSourceGetDataType;
    private String formType;
    private String updateFields;
    private String searchFieldGroup;
    private String sortField;
    private String sortType;
    //无数据时的处理方式
    private Integer noDataType;
    private Integer getDataType;
    private Integer selectType;
    private String tenantId;
    /**
     * Unlike the other counts this one is a Long, so it must be null-checked before unboxing, and
     * mixed arithmetic with the Integer fields widens to long.
     */
    private Long limitNum;
    private Boolean ignoreSortRule;

    // 开始、结束事件
    //startType，开始事件类型
    private String startType;
    private String beginDate;
    private String endDate;
    private String beginDateStr;
    private String endDateStr;
    private String startEventType;
    private String startCondition;
    private String[] conditionFields;
    private String[] userFormTableField;
    private String[] deptFormTableField;
    private String[] roleFormTableField;

    // 服务任务
    private String updateVariable;
    private Integer addDataType;
    /**
     * A missing setting leaves this null rather than an empty list, so callers must check for null
     * before iterating; the list is stored by reference, not copied.
     */
    private List<ConditionGroup> conditionGroup;
    private String signalEventName;
    private String triggerField;
    // 数据触发执行类型
    private Integer executeType;
    // 推迟执行 天数
    private Integer plusDate;
    // 推迟执行 单位 时分秒
    private Integer plusDateUnit;
    // 执行时间
    private String executionTime;
    // 范围触发
    private String triggerFieldType;
    // 定时执行类型
    private Integer cycleType;
    private Integer hourType;
    private Integer dayOrWeekType;
    private Integer dayValue;
    private String[] weekValue;
    private Integer monthType;
    /**
     * A min/max pair and an explicit list (hourValues) are both kept, and the day and month groups
     * below repeat this pattern; nothing here enforces min ≤ max or keeps the list within the
     * range.
     */
    private Integer hourValueMin;
    private Integer hourValueMax;
    /**
     * Boxed Integer elements can be null, so unboxing each element needs a guard, unlike an int[].
     */
    private Integer[] hourValues;
    private Integer dayValueMin;
    private Integer dayValueMax;
    private Integer[] dayValues;
    private Integer monthValueMin;
    private Integer monthValueMax;
    private Integer[] monthValues;
    // 子表件数据
    private JSONObject subFormTableObject;
    //回调服务变量填充列表
    private JSONArray variableList;
    private Boolean isMulti;
    /**
     * 接收方式
     */
    private String receiveType;

    // 回退相关
    private Boolean rejectStatus = true;

    // 加签相关
    private Boolean allowAddSign = true;

    // 代理加签相关
    private Boolean allowCountersignAddUser =true;

    // 编辑表单相关
    private Boolean formEditStatus =false;

    // 转办相关
    private Boolean transferStatus =true;
    /**
     * Starts false, so a node built without setting it reads false; calling the setter with null
     * replaces that default, and reading it then needs the same null check as the fields without
     * initializers.
     */
    private Boolean hasResultBranch =false;

    // 抄送相关
    private Boolean ccStatus =true;

    // 发送消息
    private Boolean msgStatus =false;
    //节点超时
    private Integer nodeTimeout;
    /**
     * Defaults to true like the other flags in this group, so a node is opted in unless the flag
     * is explicitly set to false.
     */
    private Boolean selnextUserStatus =true;
    /**
     * Holds a single ApproverModel and stays null until set.
     */
    private ApproverModel approverGroups;

    // 中间采集节点函数相关
    private String funType;
    private String funContext;
    private String funText;
    private String operationMode;
    /**
     * 整数位，小数保留位数
     */
    private Integer decimals;
    /**
     * 时间差字段
     */
    private String dateFieldVal;
    /**
     * 时间差格式
     */
    private String dateFunctionFormat;

    private String dateFieldEndVal;

    /**
     * 子流程层级
     */
    private String level;

    /**
     * 条件分支表单编码（条件分支节点用）
     */
    private String branchForm;
    /**
     * 子流程参数（子流程节点用）
     */
    private JSONArray subFlowSourceInfo;

    /**
     * 复杂流程审批结果辅助分支（主要用于复杂审批流程）
     */
    private Boolean approveResultBranch =false;
    /**
     * 分支条件配置值（主要用于复杂审批流程）
     */
    private String resultVal;

    /**
     * 抄送附带表件相关
     */
    private JSONObject copyTableRels;

    /**
     * AI请求地址
     */
    private String apiUrl;

    /**
     * AI请求方式
     */
    private String httpMethod;

    /**
     * AI请求头
     */
    private JSONArray headers;

    /**
     * AI初始入参字段
     */
    private JSONArray inputParams;

    /**
     * AI解析响应结果，匹配出实际需要的内容
     */
    private JSONArray returnResults;

    /**
     * 超时时间
     */
    private Integer timeout;

    /**
     * 重试次数
     */
    private Integer retryCount;

    /**
     * 请求体
     */
    private String requestBody;

    /**
     * AI返回流程实例ID
     */
    private String aiProcessId;

    /**
     * 分支类型（2 时以节点内容为条件表达式）
     */
    private Integer branchType;

    /**
     * 循环节点：循环方式（record 按数据记录，否则按固定次数）
     */
    private String loopType;

    /**
     * 循环节点：循环次数来源（2 取循环次数字段的值，否则取固定次数）
     */
    private Integer loopCountType;

    /**
     * 循环节点：循环次数字段
     */
    private JSONObject loopCountField;

    /**
     * 循环节点：固定循环次数
     */
    private Integer loopCount;

    /**
     * 循环节点：最大循环次数
     */
    private Integer loopMax;
}
