/*
 * Pairs a field name with a JSON object; Lombok @Data generates the accessors.
 */
package org.jeecg.modules.jmreport.desreport.render.bean;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

/**
 * 遍历数据集
 *
 * ${2.name}循环构建
 */
@Data
public class EachData {
    private String fieldName;
    private JSONObject obj;
}
