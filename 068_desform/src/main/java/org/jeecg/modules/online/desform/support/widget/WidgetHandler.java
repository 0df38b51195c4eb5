package org.jeecg.modules.online.desform.support.widget;

import java.util.Map;

import org.jeecg.common.exception.JeecgBootException;

/**
 * Converts one widget type's value between submitted form data, stored value and display text;
 * instances come from WidgetHandlerFactory.
 */
public interface WidgetHandler {
	
	/**
	 * 转换为后台值来存储，来源于前台传递的内容
	 * @param widgetValue
	 * @return
	 */
	public Object getValue2(String widgetValue) throws JeecgBootException;
	
	/**
	 * 获取组件的显示文本，来源于后台查询出来的存储值
	 * @param widgetValue
	 * @return
	 */
	public Object getDisplayText(String widgetValue);
	
	/**
	 * 获取组件的配置项
	 * @return
	 */
	public Map<String, String> getConfig();
	
	
	/**
	 * 转换组件的值（来源于前台传递的值）  返回String 类型, 用于在关联列表时，获取关联表单对应的字段值
	 * widgetValue是String类型的， 如果特殊情况需要使用MAP，需要从上下文中获取数据
	 * @param widgetValue
	 * @return
	 */
	public Object resolveValue(String widgetValue) throws JeecgBootException;
}
