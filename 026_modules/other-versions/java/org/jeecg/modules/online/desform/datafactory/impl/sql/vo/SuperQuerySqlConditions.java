/*
 * Holds the parts of an advanced-query SQL condition: a MyBatis-Plus QueryWrapper, the parameter
 * values its SQL refers to, and a user data-permission SQL string.
 */
package org.jeecg.modules.online.desform.datafactory.impl.sql.vo;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.util.Map;

import lombok.Data;

import org.jeecg.modules.online.desform.entity.DesignFormData;

/**
 * 高级查询子数据实体类。子数据包括：`AND SQL`、`自定义值`、`用户数据权限`
 *
 * @Description: 高级查询子数据实体类
 */
@Data
public class SuperQuerySqlConditions {
    /**
     * SQL条件构造
     */
    private QueryWrapper<DesignFormData> queryWrapper;

    /**
     * SQL中用户参数数据集合
     */
    private Map<String, Object> valueMap;

    /**
     * 用户数据权限SQL
     */
    private String userDataIdSql;

    /**
     * 合并参数数据到valueMap，valueMap为空时直接使用传入的集合
     * @param valueMap valueMap
     */
    public void putAllValueMap(Map<String, Object> valueMap) {
        if (valueMap == null) return;
        // A null argument is ignored, and the first map passed in is kept by reference rather than
        // copied, so later merges write into that caller's map.
        if (this.valueMap == null) this.valueMap = valueMap;
        else this.valueMap.putAll(valueMap);
    }
}
