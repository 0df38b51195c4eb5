package org.jeecg.modules.extbpm.process.adapter.entity.condition;

import java.util.List;

import org.jeecg.modules.extbpm.process.adapter.entity.Conditions;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * @description 分组条件
 */
@Setter
@Getter
@ToString
@EqualsAndHashCode
public class ConditionGroup {

    /**
     * groupId
     */
    private String id;

    /**
     * 组内多个条件之间的匹配方式
     */
    private String matchType;

    /**
     * memo: 分组内条件
     */
    private List<Conditions> queryItems;

}
