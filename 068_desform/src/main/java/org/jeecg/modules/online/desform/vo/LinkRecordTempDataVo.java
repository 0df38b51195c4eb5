/*
 * Holds a model value, a desform code and a list of JSON rows, with Lombok accessors.
 */
package org.jeecg.modules.online.desform.vo;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import lombok.Data;

@Data
public class LinkRecordTempDataVo {
    private String model;
    private String desformCode;
    private List<JSONObject> dataList;
}
