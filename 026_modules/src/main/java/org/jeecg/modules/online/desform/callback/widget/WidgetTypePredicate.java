/*
 * Callback contract that returns a boolean from a widget type, its widget JSON and a data JSON
 * object.
 */
package org.jeecg.modules.online.desform.callback.widget;

import com.alibaba.fastjson.JSONObject;

import org.jeecg.modules.online.desform.constant.WidgetTypes;

/**
 * 组件类型判断接口
 */
public interface WidgetTypePredicate {

    boolean execute(WidgetTypes widgetType, JSONObject widget, JSONObject data);
}
