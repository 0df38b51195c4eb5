package org.jeecg.modules.jmreport.desreport.render.handler.callback;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Called while {@code RenderUtil.flattenGroups} turns grouped data back into rows: for the rows of a
 * leaf group, for each row, and for each nested group. Each step keeps what it is given by default.
 */
public interface GroupRowCallback {

    default List<JSONObject> handleList(String key, List<JSONObject> list, JSONObject groupObj, String groupKey) {
        return list;
    }

    default JSONObject handleItem(String key, JSONObject item, JSONObject groupObj) {
        return item;
    }

    default JSONObject handleGroup(String key, Map group, JSONObject groupObj) {
        return groupObj;
    }
}
