/*
 * Lombok-generated bean holding a field name and a fastjson JSON object.
 */
package org.jeecg.modules.jmreport.desreport.render.model;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

/**
 * 语法数据
 */
@Data
public class EachData {
    /**
     * 传参字段名
     */
    private String fieldName;
    /**
     * Null until set, since nothing here initializes it.
     */
    private JSONObject obj;
}
