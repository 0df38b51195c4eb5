/*
 * An UploadConverter for image widgets; the entries it builds depend on the widget type taken from
 * the model.
 */
package org.jeecg.modules.online.desform.dict.convert;

import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * 图片上传转换类
 */
public class ImageUploadConverter extends UploadConverter {
    public ImageUploadConverter(DesformWidget model) {
        super(model);
    }
}
