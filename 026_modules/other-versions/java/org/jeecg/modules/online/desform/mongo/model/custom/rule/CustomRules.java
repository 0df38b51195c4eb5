/*
 * Holds a form's custom rules, of which only the delete rule exists; Lombok generates accessors,
 * equals, hashCode and toString.
 */
package org.jeecg.modules.online.desform.mongo.model.custom.rule;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode
@ToString
public class CustomRules {

    /**
     * 删除主表功能
     */
    private DeleteRule delete;
}
