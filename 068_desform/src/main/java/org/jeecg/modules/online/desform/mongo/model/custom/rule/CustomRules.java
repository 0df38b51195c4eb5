package org.jeecg.modules.online.desform.mongo.model.custom.rule;

import lombok.Data;

/**
 * 自定义规则
 */
@Data
public class CustomRules {

    /**
     * 删除规则
     */
    private DeleteRule delete;

}
