/*
 * Callback contract that receives a widget type with previous and current JSON objects and returns
 * nothing.
 */
package org.jeecg.modules.online.desform.callback.widget;

import com.alibaba.fastjson.JSONObject;

import org.jeecg.modules.online.desform.constant.WidgetTypes;

/**
 * 组件类型操作接口
 */
public interface WidgetTypeAction {

    void execute(WidgetTypes widgetType, JSONObject previous, JSONObject current);
}
