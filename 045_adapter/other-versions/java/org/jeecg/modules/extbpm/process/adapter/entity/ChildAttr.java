package org.jeecg.modules.extbpm.process.adapter.entity;

import lombok.Data;

/**
 * 子流程
 */
@Data
public class ChildAttr {

    /**
     * 审批方式
     */
    private Boolean approvalEnabled;

    /**
     * 并行或者串行
     */
    private String approvalMethod;

    /**
     * The Boolean and Integer fields in this class are wrappers and may be null, so unboxing them
     * without a null check throws.
     */
    private String approvalMode;

    /**
     * 相邻节点审批人重复规则
     */
    private Integer sameMode;

    /**
     * 人员为空处理
     */
    private Integer noHander;
    /**
     * 调用元素
     */
    private String calledElement;
    /**
     * A String, not a number, so it holds a fixed count or an expression as written.
     */
    private String loopCardinality;

    /**
     * 多实例成员
     */
    private Boolean isSequential;
    /**
     * This and the next two fields, with loopCardinality and isSequential, hold the BPMN
     * multi-instance settings as plain strings, so any expression in them is kept as entered and
     * unchecked.
     */
    private String collection;
    private String elementVariable;
    private String completionCondition;
    /**
     * type = condition,bpmn:FormalExpression.、
     * bpmn:ScriptTask
     * <p>
     * type = date,bpmn:dateExpression
     * <p>
     * type = cycle,bpmn:cycleExpression
     * <p>
     * type = Duration,bpmn:durationExpression
     */
    private String expressionType;
    /**
     * type = condition,bpmn:FormalExpression默认EL表达式、
     * bpmn:ScriptTask script
     * <p>
     * type = date,bpmn:dateExpression 直接值
     * <p>
     * type = cycle,bpmn:cycleExpression 直接值
     * <p>
     * type = Duration,bpmn:durationExpression 直接值
     */
    private String expressionValue;
    private String resultVariable;


    /**
     * 表达式格式化
     */
    private String description;

    /**
     *  从表达式枚举获取
     */
    private String scriptFormat;

    /**
     * 表达式内容
     */
    private String scriptContent;

    /**日期*/
    private String timeDate;

    /**时间延迟*/
    private String timeCycle;

    /**时间类型*/
    private String timeType;

    private String templateContext;

    /**消息指定流程变量或流程变量值*/
    private String[] toUserIds;
    /**
     * The generated getter and setter store and return this very array, so a caller that edits the
     * returned array changes this object.
     */
    private String [] toUserNames;
    /**
     * 指定 流程变量
     direct 指定发给谁
     value 流程变量值
     */
    private String type;

    /**消息标题*/
    private String title;

    /**
     * 抄送给谁
     */
    private String [] copyToUserIds;

    private String [] copyToUserName;
/**------------------------
 * 从表参数 start
 * ---------------------**/
    /**
     * 创建方式
     * 动态：dynamic
     * 现有：existing
     * 选择已有表单编码
     */
    private String formModel;

    /**表名*/
    private String formTableName;
    /**表编码*/
    private String formTableCode;

    /**关联主表编码*/
    private String linkFormTableCode;
    /**关联主表关联的字段*/
    private String linkFormTableField;
    /**标题字段*/
    private String titleField;
    /**数据来源taskId*/
    private String formTableSourceTaskId;
    /**数据来源节点类型*/
    private String formTableSourceNodeType;

    /**子流程中0.普通子流程1.从主表获取数据2.查询数据3.查询数据获取N条数据*/
    private Integer formTableSourceGetDataType;

    /**操作类型  ADD("add", "添加"), UPDATE("update", "修改"), SEARCH("search", "查询");*/
    private String formType;
    /**修改字段*/
    private String updateFields;
    /**查询条件字段*/
    private String searchFieldGroup;

    /**排序字段*/
    private String sortField;
    /**排序类型 asc desc*/
    private String sortType;
    /**默认处理：1拦截不能提交2 终止，3 忽略提交;获取数据按照dataType 参数 0获取N条 1 获取1条*/
    private Integer noDataType;
    /**0默认获取所有数据 1默认获取1条  2动态获取 */
    private Integer getDataType;

    /**
     * 获取数据方式 0获取N条 1 获取1条
     */
    private Integer selectType;
    /**
     * 表单动态获取数据 数量限制
     */
    private Long limitNum;

    /**
     * 启用排序规则
     */
    private Boolean ignoreSortRule;
    /**
     * 启动方式
     */
    private String startType;
    //开始时间
    private String beginDate;
    //结束时间
    private String endDate;
    /**
     * 消息，信号，错误，计时器，存入流程变量，流程启动初始化变量
     */
    private String startEventType;
    /**
     * 启动条件，根据xml 解析生成条件
     */
    private String startCondition;
    /**
     * 启动条件，前台json -xml model:
     */
    private String conditionFields;

/**------------------------
 * 从表参数 end
 * ---------------------**/

}
