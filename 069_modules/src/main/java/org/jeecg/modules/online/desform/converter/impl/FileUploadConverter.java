/*
 * Handles file upload widgets entirely through WidgetConverter's behaviour and adds nothing beyond
 * passing the widget to it.
 */
package org.jeecg.modules.online.desform.converter.impl;

import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * 文件上传转换器
 */
public class FileUploadConverter extends WidgetConverter {

	public FileUploadConverter(DesformWidget widget) {
		super(widget);
	}

}
