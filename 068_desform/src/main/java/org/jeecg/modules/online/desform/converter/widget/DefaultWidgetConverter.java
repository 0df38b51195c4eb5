/*
 * Passes the widget straight to FileConverter and inherits all of its conversion behaviour
 * unchanged.
 */
package org.jeecg.modules.online.desform.converter.widget;

import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * Description: 默认转化的控件
 */
public class DefaultWidgetConverter extends FileConverter {
    public DefaultWidgetConverter(DesformWidget widget) {
        super(widget);
    }
}
