package org.jeecg.modules.online.desform.mongo.model.custom.rule;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import lombok.Data;

/**
 * 删除规则
 */
@Data
public class DeleteRule {

    /**
     * 是否启用
     */
    private boolean enabled;
    /**
     * 条件类型
     */
    private String conditionType;
    /**
     * 条件
     */
    private List<JSONObject> conditionsGroup;
    /**
     * 何时允许删除
     */
    private String allowDelete;
    /**
     * 提示信息
     */
    private String tipMessage;

}
