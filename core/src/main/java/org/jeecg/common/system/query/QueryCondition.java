package org.jeecg.common.system.query;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * One condition of a super query: field, field type, database type, rule and value.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class QueryCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String field;

    private String type;

    private String dbType;

    private String rule;

    private String val;
}
