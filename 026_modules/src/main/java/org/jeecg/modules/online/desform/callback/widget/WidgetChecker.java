/*
 * Callback contract that takes a design-form widget and a JSON object named top and returns a
 * boolean result.
 */
package org.jeecg.modules.online.desform.callback.widget;

import com.alibaba.fastjson.JSONObject;

import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * 组件检查接口
 */
public interface WidgetChecker {

    boolean execute(DesformWidget widget, JSONObject top);
}
