/*
 * Describes one branch condition: the field, the rule, a value or begin/end range, and the older
 * designer's condition fields.
 */
package org.jeecg.modules.extbpm.process.adapter.entity;

import lombok.Data;
import org.jeecg.common.system.query.QueryRuleEnum;

@Data
public class Conditions {
    private String val;
    private String type;
    private String columnName;
    private String field;
    private QueryRuleEnum rule;
    private String ruleName;
    private String valueType;
    private String beginVal;
    private String endVal;

    /** 旧版设计器：条件值、表单对应的值、比较方式 */
    private String conditionValue;
    private String columnValue;
    private String optType;

}
