/*
 * Converts upload-widget values between comma-separated URLs in a cell and a JSON array of file
 * objects. Import builds one object per URL and adds fields that depend on whether the widget is
 * an image or a file upload. Export pulls each object's url back out and joins the results with
 * commas.
 */
package org.jeecg.modules.online.desform.excel.converter.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.excel.converter.channel.ForeseeConvert;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * 七牛文件上传
 * 
 */
public class QiniuFileConverter extends ForeseeConvert {

	/**
	 * Widget type captured at construction; only IMGUPLOAD and FILE_UPLOAD add fields beyond url.
	 */
	private WidgetTypes type;

	public QiniuFileConverter(DesformWidget widget) {
		this.type = widget.getType();
		this.model = widget.getModel();
	}

	@Override
	public Object converterToVal(String text) {

		if (StringUtils.isNotBlank(text)) {
			// 多文件以逗号分割
			String[] urls = text.split(",");
			JSONArray files = new JSONArray(urls.length);
			for (String url : urls) {
				JSONObject file = new JSONObject();
				file.put("url", url);
				// Takes the part after the last slash or backslash, so "a/b/x.png" gives "x.png".
				String fileName = FilenameUtils.getName(url);
				if (type == WidgetTypes.IMGUPLOAD) {
					file.put("key", fileName);
					file.put("percent", 100);
					file.put("status", "success");
				} else if (type == WidgetTypes.FILE_UPLOAD) {
					file.put("uid", System.currentTimeMillis());
					file.put("name", fileName);
				}
				files.add(file);
			}
			return files;
		}
		return text;
	}

	@Override
	public String converterToTxt(String value) {
		if (StringUtils.isNotBlank(value)) {
			// 可以存在多个文件
			String returnStr = "";
			// Any value containing "[" is parsed as a JSON array of objects; a parse failure or a
			// non-object element throws instead of falling back.
			if (value.contains("[")) {
				JSONArray files = JSON.parseArray(value);
				List<String> urls = files.stream().map(JSONObject.class::cast)
						.map(file -> file.getString("url")).collect(Collectors.toList());
				returnStr = String.join(",", urls);
			} else {
				returnStr = value;
			}
			return returnStr;
		}
		return value;
	}

}
