/*
 * Defines the comparison operators a condition may name. Each has a lowercase code, a Chinese
 * display label and a list of type names it applies to. fromValue maps a stored code back to a
 * constant, ignoring case and surrounding spaces. The is... helpers group constants by kind so
 * callers can branch on categories instead of single values. supportsDataType checks a type name
 * against the constant's list.
 */
package org.jeecg.modules.extbpm.process.operator;

import java.util.Arrays;
import java.util.List;

import lombok.Getter;

/**
 * 条件运算符枚举
 * 用于统一管理条件表达式中使用的比较运算符
 *
 */
@Getter
public enum ConditionOperator {

    // 相等比较
    EQUALS("eq", "等于", Arrays.asList("string", "number", "date")),
    NOT_EQUALS("ne", "不等于", Arrays.asList("string", "number", "date")),

    // 数值比较（范围/排序）
    GREATER_THAN("gt", "大于", Arrays.asList("number", "date")),
    GREATER_THAN_OR_EQUAL("gte", "大于等于", Arrays.asList("number", "date")),
    LESS_THAN("lt", "小于", Arrays.asList("number", "date")),
    LESS_THAN_OR_EQUAL("lte", "小于等于", Arrays.asList("number", "date")),

    // 列表/包含
    IN("in", "在列表中", Arrays.asList("string", "number")),
    NOT_IN("not_in", "不在列表中", Arrays.asList("string", "number")),
    CONTAINS("contains", "包含", Arrays.asList("string")),
    NOT_CONTAINS("not_contains", "不包含", Arrays.asList("string")),
    CONTAINS_EQUALS("contains_eq", "包含等于", Arrays.asList("string")),

    // 空值判断
    IS_EMPTY("is_empty", "为空", Arrays.asList("string", "number")),
    IS_NOT_EMPTY("is_not_empty", "不为空", Arrays.asList("string", "number")),

    // 特殊业务运算符
    IS_DEPARTMENT_MANAGER("is_department_manager", "部门负责人", Arrays.asList("applyUserId", "lastAssignee")),
    IS_NOT_DEPARTMENT_MANAGER("is_not_department_manager", "不是部门负责人", Arrays.asList("applyUserId", "lastAssignee"));

    /**
     * 运算符值
     */
    private final String value;
    
    /**
     * 运算符标签
     */
    private final String label;
    
    /**
     * 支持的数据类型列表
     */
    private final List<String> supportedTypes;

    /**
     * 构造函数
     *
     * @param supportedTypes 支持的数据类型列表
     */
    ConditionOperator(String value, String label, List<String> supportedTypes) {
        this.value = value;
        this.label = label;
        this.supportedTypes = supportedTypes;
    }

    /**
     * 根据运算符值获取枚举实例
     *
     * @param value 运算符值字符串
     * @return 对应的枚举实例，如果未找到则返回null
     */
    public static ConditionOperator fromValue(String value) {
        if (value == null) {
            return null;
        }

        // Normalising first means surrounding spaces are ignored. For example " GTE " becomes
        // "gte" and matches GREATER_THAN_OR_EQUAL.
        String lowerValue = value.toLowerCase().trim();
        // Scans in declaration order and returns the first hit. All codes are distinct, so at most
        // one constant can match.
        for (ConditionOperator operatorEnum : ConditionOperator.allOperators()) {
            if (operatorEnum.getValue().equalsIgnoreCase(lowerValue)) {
                return operatorEnum;
            }
        }

        // 特殊处理有下划线变体的情况
        if ("contains_equals".equals(lowerValue)) {
            // "contains_equals" is accepted as another spelling of contains_eq. Because the input
            // was lowercased, "CONTAINS_EQUALS" also lands here.
            return CONTAINS_EQUALS;
        }

        // Unknown codes and blank input give null rather than an exception, so callers must check
        // the result.
        return null;
    }

    /**
     * 检查运算符是否支持指定的数据类型
     *
     * @param dataType 数据类型
     * @return 是否支持
     */
    public boolean supportsDataType(String dataType) {
        // Exact, case-sensitive list lookup. "Number" does not match "number", and null returns
        // false.
        return supportedTypes.contains(dataType);
    }

    /**
     * 检查运算符是否为范围运算符（数值大小比较）
     *
     * @return 是否为范围运算符
     */
    public boolean isRangeOperator() {
        // The four ordering comparisons gt, gte, lt and lte. These are the operators limited to
        // the number and date types.
        return this == GREATER_THAN || this == GREATER_THAN_OR_EQUAL || 
               this == LESS_THAN || this == LESS_THAN_OR_EQUAL;
    }

    /**
     * 检查运算符是否为空值判断运算符
     *
     * @return 是否为空值判断运算符
     */
    public boolean isEmptyOperator() {
        return this == IS_EMPTY || this == IS_NOT_EMPTY;
    }

    /**
     * 检查运算符是否为部门负责人相关运算符
     *
     * @return 是否为部门负责人相关运算符
     */
    public boolean isDepartmentManagerOperator() {
        return this == IS_DEPARTMENT_MANAGER || this == IS_NOT_DEPARTMENT_MANAGER;
    }
    
    /**
     * 检查运算符是否为排序运算符
     *
     * @return 是否为排序运算符
     */
    public boolean isOrderingOperator() {
        // Tests the same four constants as isRangeOperator, so the two methods always agree.
        return this == GREATER_THAN || this == GREATER_THAN_OR_EQUAL ||
               this == LESS_THAN || this == LESS_THAN_OR_EQUAL;
    }
    
    /**
     * 检查运算符是否为包含运算符
     *
     * @return 是否为包含运算符
     */
    public boolean isContainmentOperator() {
        // Counts IN and NOT_IN as containment alongside the three CONTAINS variants. IS_EMPTY and
        // the equality operators are excluded.
        return this == IN || this == NOT_IN || this == CONTAINS || 
               this == NOT_CONTAINS || this == CONTAINS_EQUALS;
    }

    /**
     * 获取所有运算符
     *
     * @return 所有运算符枚举值数组
     */
    public static ConditionOperator[] allOperators() {
        // Returns a new array on each call, so callers can modify it without affecting the enum.
        return ConditionOperator.values().clone();
    }
}
