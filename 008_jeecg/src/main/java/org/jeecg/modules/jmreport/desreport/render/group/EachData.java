/*
 * Data holder pairing a group field name with the current JSON object.
 */
package org.jeecg.modules.jmreport.desreport.render.group;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

@Data
public class EachData {
    private String fieldName; // 分组字段名
    private JSONObject obj; // 当前的obj信息
}
