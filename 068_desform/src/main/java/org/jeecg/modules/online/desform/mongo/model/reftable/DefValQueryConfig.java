package org.jeecg.modules.online.desform.mongo.model.reftable;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import lombok.Data;

/**
 * 关联表默认值查询配置
 */
@Data
public class DefValQueryConfig {

    /**
     * 关联表
     */
    private String linkTableCode;
    /**
     * 查询条件
     */
    private List<JSONObject> queryConditions;

    /**
     * 查询结果映射
     */
    private List<JSONObject> queryMapping;
    
}
