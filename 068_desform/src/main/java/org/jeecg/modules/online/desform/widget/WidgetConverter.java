/*
 * Passes a single form widget to the base converter's constructor.
 */
package org.jeecg.modules.online.desform.widget;

import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

public class WidgetConverter extends BaseWidgetConverter {
    public WidgetConverter(DesformWidget widget) {
        super(widget);
    }
}
