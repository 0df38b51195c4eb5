/*
 * Lists the operators a branch condition can use, each with its lower-case code, a display label
 * and the types it accepts. fromValue turns a stored code back into a constant. The predicate
 * methods group operators so callers can test an operator's category without listing constants;
 * EQUALS and NOT_EQUALS belong to none of these groups.
 */
package org.jeecg.modules.extbpm.process.enums;

import java.util.Arrays;
import java.util.List;

import lombok.Getter;

/**
 * 条件操作符枚举
 * 定义分支条件节点支持的所有操作符
 */
@Getter
public enum ConditionOperator {
    EQUALS("eq", "等于", Arrays.asList("string", "number", "date")),

    NOT_EQUALS("ne", "不等于", Arrays.asList("string", "number", "date")),

    GREATER_THAN("gt", "大于", Arrays.asList("number", "date")),

    GREATER_THAN_OR_EQUAL("gte", "大于等于", Arrays.asList("number", "date")),

    LESS_THAN("lt", "小于", Arrays.asList("number", "date")),

    LESS_THAN_OR_EQUAL("lte", "小于等于", Arrays.asList("number", "date")),

    IN("in", "在列表中", Arrays.asList("string", "number")),

    NOT_IN("not_in", "不在列表中", Arrays.asList("string", "number")),

    CONTAINS("contains", "包含", Arrays.asList("string")),

    NOT_CONTAINS("not_contains", "不包含", Arrays.asList("string")),

    CONTAINS_EQUALS("contains_equals", "包含等于", Arrays.asList("string")),

    IS_EMPTY("is_empty", "为空", Arrays.asList("string", "number")),

    IS_NOT_EMPTY("is_not_empty", "不为空", Arrays.asList("string", "number")),

    /**
     * For the two department-manager operators the list holds field names (applyUserId,
     * lastAssignee) rather than data types, so supportsType("applyUserId") is true and
     * supportsType("string") is false.
     */
    IS_DEPARTMENT_MANAGER("is_department_manager", "部门负责人", Arrays.asList("applyUserId", "lastAssignee")),

    IS_NOT_DEPARTMENT_MANAGER("is_not_department_manager", "不是部门负责人", Arrays.asList("applyUserId", "lastAssignee"));

    /**
     * Returns a copy of the constants array, so changing the result cannot affect later lookups.
     */
    public static ConditionOperator[] getAll() {
        return (ConditionOperator[]) ConditionOperator.class.getEnumConstants().clone();
    }

    /**
     * Matches the constant name such as NOT_IN, not the code; an unknown name throws
     * IllegalArgumentException.
     */
    public static ConditionOperator fromName(String name) {
        return Enum.valueOf(ConditionOperator.class, name);
    }

    private final String value;

    private final String label;

    private final List<String> supportedTypes;

    ConditionOperator(String value, String label, List<String> supportedTypes) {
        this.value = value;
        this.label = label;
        this.supportedTypes = supportedTypes;
    }

    /**
     * 根据编码获取枚举值
     * 忽略大小写
     */
    public static ConditionOperator fromValue(String operatorValue) {
        if (operatorValue == null) {
            return null;
        }
        // Input is trimmed and lower-cased before a case-insensitive compare, so " NOT_IN "
        // resolves to NOT_IN through its code not_in; null or no match gives null.
        String lowerValue = operatorValue.toLowerCase().trim();
        for (ConditionOperator operatorEnum : getAll()) {
            if (operatorEnum.getValue().equalsIgnoreCase(lowerValue)) {
                return operatorEnum;
            }
        }
        return null;
    }


    /**
     * 检查操作符是否支持指定的数据类型
     */
    public boolean supportsType(String dataType) {
        // This is an exact, case-sensitive list lookup: "String" is not supported even where
        // "string" is.
        return supportedTypes.contains(dataType);
    }


    /**
     * 是否为关系运算符
     */
    public boolean isRelational() {
        return this == GREATER_THAN || this == GREATER_THAN_OR_EQUAL || this == LESS_THAN || this == LESS_THAN_OR_EQUAL;
    }

    /**
     * 是否为空值检查
     */
    public boolean isEmptyCheck() {
        // Only these two operators count as empty checks; they take no comparison value beyond the
        // field itself.
        return this == IS_EMPTY || this == IS_NOT_EMPTY;
    }

    public boolean isDepartmentManagerCheck() {
        return this == IS_DEPARTMENT_MANAGER || this == IS_NOT_DEPARTMENT_MANAGER;
    }

    /**
     * 是否支持有序比较（大小比较）
     */
    public boolean isOrderedComparison() {
        return this == GREATER_THAN || this == GREATER_THAN_OR_EQUAL || this == LESS_THAN || this == LESS_THAN_OR_EQUAL;
    }

    /**
     * 是否为集合操作符
     */
    public boolean isCollectionOperator() {
        return this == IN || this == NOT_IN || this == CONTAINS || this == NOT_CONTAINS || this == CONTAINS_EQUALS;
    }
}
