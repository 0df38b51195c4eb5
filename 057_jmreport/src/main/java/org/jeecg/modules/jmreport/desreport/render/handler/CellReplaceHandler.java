/*
 * Callback that takes a row's JSON data and a cell value and returns replacement text.
 */
package org.jeecg.modules.jmreport.desreport.render.handler;

import com.alibaba.fastjson.JSONObject;

public interface CellReplaceHandler {

    String handler(JSONObject rowData, String cellValue);
}
