/*
 * Callback contract that receives one form widget at a time, with its widget type and parent JSON
 * object.
 */
package org.jeecg.modules.online.desform.util;

import com.alibaba.fastjson.JSONObject;

import org.jeecg.modules.online.desform.constant.WidgetTypes;

/**
 * <p>遍历所有表单配置项</p>
 */
public interface IDesformRecursive {

    void execute(WidgetTypes widgetType, JSONObject widget, JSONObject parent);
}
