/*
 * An UploadConverter for file widgets; the JSON it builds depends on the widget type taken from
 * the model.
 */
package org.jeecg.modules.online.desform.dict.convert;

import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * 文件上传转换类
 */
public class FileUploadConverter extends UploadConverter {
    public FileUploadConverter(DesformWidget model) {
        super(model);
    }
}
