/*
 * Reuses FileConverter as is; the image widget type selects the image-specific entry fields.
 */
package org.jeecg.modules.online.desform.converter.widget;

import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

public class ImageConverter extends FileConverter {

    public ImageConverter(DesformWidget widget) {
        super(widget);
    }

}
