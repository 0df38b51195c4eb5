package org.jeecg.modules.jmreport.desreport.util;

import org.apache.commons.io.FilenameUtils;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.springframework.web.multipart.MultipartFile;

/**
 * Checks a file uploaded as a file data source: only the kinds of file its schema reads (csv, json, xls, xlsx).
 */
public class FileUploadValidator {

	private static final String[] ALLOWED = {"csv", "json", "xls", "xlsx"};

	public static void validate(MultipartFile file) {
		String ext = FilenameUtils.getExtension(file.getOriginalFilename());
		for (String allowed : ALLOWED) {
			if (allowed.equalsIgnoreCase(ext)) {
				return;
			}
		}
		throw new JimuReportException("上传文件类型不支持: " + ext);
	}
}
