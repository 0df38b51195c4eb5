/*
 * One condition: a value and its display name, a form column and its value, an operator type with
 * its name, and a value type.
 */
package org.jeecg.modules.extbpm.process.adapter.entity;

import lombok.Data;

/**
  * 条件类
*/
@Data
public class Conditions {
    /**
     * 条件值
     */
    private String conditionValue;

    private String conditionValueName;
    /**
     * 表单列名称
     */
    private String columnName;
    /**
     * 表单对应的值
     */
    private String columnValue;

    private String optType;

    private String optTypeName;

    private String valueType;
}
