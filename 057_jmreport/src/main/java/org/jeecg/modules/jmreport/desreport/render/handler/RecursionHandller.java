/*
 * Hooks for handling map, object and list values by key while building a JSON result; each has a
 * pass-through default, so implementers override only what they need.
 */
package org.jeecg.modules.jmreport.desreport.render.handler;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

public interface RecursionHandller {

    /**
     * By default the map is ignored and the result object is returned unchanged.
     */
    default JSONObject doMap(String key, Map map, JSONObject jsonObject) {
        return jsonObject;
    }

    /**
     * By default this returns the nested object itself, not the result object.
     */
    default JSONObject doObj(String key, JSONObject obj, JSONObject jsonObject) {
        return obj;
    }

    /**
     * By default the list is returned untouched and currExpand is not used.
     */
    default List<JSONObject> doList(String key, List<JSONObject> list, JSONObject jsonObject, String currExpand) {
        return list;
    }
}
