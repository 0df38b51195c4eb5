package org.jeecg.modules.jmreport.desreport.render.handler.group;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * 转置封装对象类型数据处理
 */
public interface GroupObjectHandler {

    /**
     * 对象类型数据封装
     *
     * @param index 转置坐标
     * @param obj   源集合
     * @param o     返回集合
     * @return JSONObject
     */
    default JSONObject getGroup(String index, Map obj, JSONObject o) {
        return o;
    }

    /**
     * 组装Object类型行对象数据
     *
     * @param index 下标
     * @param row   当前行对象
     * @param o     返回对象
     * @return JSONObject
     */
    default JSONObject getGroupRow(String index, JSONObject row, JSONObject o) {
        return row;
    }

    /**
     * 组装横向行字段对象集合数据
     *
     * @param index 下标索引
     * @param row   当前行集合对象数据
     * @param o     返回对象
     * @param key   当前行Key
     * @return JSONObject
     */
    default List<JSONObject> getGroupRows(String index, List<JSONObject> row, JSONObject o, String key) {
        return row;
    }
}
