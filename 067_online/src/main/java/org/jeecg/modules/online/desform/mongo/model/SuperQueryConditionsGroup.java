/*
 * Groups query conditions with the single match type that combines them.
 */
package org.jeecg.modules.online.desform.mongo.model;

import java.util.List;

import lombok.Data;

@Data
public class SuperQueryConditionsGroup {

    /**
     * 条件匹配方式
     */
    private String matchType;

    private List<SuperQueryCondition> queryItems;
}
