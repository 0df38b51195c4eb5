/*
 * Image widgets reuse the file-upload conversion, and the widget's own type picks the extra fields
 * written on import.
 */
package org.jeecg.modules.online.desform.excel.converter.impl;

import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * 处理图片，逻辑和文件上传一致，导出的url也为图片的url
 * 
 */
public class PictureConverter extends QiniuFileConverter {

	public PictureConverter(DesformWidget widget) {
		super(widget);
	}

}
