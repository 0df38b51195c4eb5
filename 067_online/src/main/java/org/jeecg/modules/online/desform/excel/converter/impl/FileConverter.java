/*
 * Handles file widgets by passing the widget straight to QiniuFileConverter and adding no
 * behaviour.
 */
package org.jeecg.modules.online.desform.excel.converter.impl;

import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * 文件字段转化器
 *
 */
public class FileConverter extends QiniuFileConverter {

    public FileConverter(DesformWidget widget) {
        super(widget);
    }

}
