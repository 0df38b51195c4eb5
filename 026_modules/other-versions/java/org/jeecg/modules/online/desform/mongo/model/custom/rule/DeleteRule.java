/*
 * Lombok data holder for a delete rule: an on/off flag, a list of raw JSON condition groups with
 * their join type, and allowDelete and tipMessage strings.
 */
package org.jeecg.modules.online.desform.mongo.model.custom.rule;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode
@ToString
public class DeleteRule {

    private boolean enabled;

    /**
     * AND | OR
     */
    private String conditionType;

    private List<JSONObject> conditionsGroup;

    private String allowDelete;
    private String tipMessage;
}
