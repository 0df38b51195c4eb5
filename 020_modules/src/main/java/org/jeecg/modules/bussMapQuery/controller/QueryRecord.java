package org.jeecg.modules.bussMapQuery.controller;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

/** One hit of a map query: the feature's id, name, layer, shape (WKT), extra text, shown fields and business rows. */
@Data
public class QueryRecord {

    private String id;
    private String name;
    private String layerName;
    private String geoinfo;
    private String otherInfo;
    private JSONObject attributes;
    private JSONObject[] subInfos;
}
