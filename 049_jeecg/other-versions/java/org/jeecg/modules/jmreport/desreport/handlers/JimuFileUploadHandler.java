/*
 * Stores an uploaded multipart file under the configured upload root plus an optional
 * sub-directory, and returns the relative path to persist. uploadFileWithStrategy rejects bizPath
 * values that contain parent-directory steps or resolve outside the root. It then picks a file
 * name by the chosen NamesakeStrategy, normalizes it, writes the bytes and converts separators to
 * forward slashes. getAvailableFile supplies numbered names for RENAME_COUNT, while COVER keeps
 * the original name so an existing file is overwritten.
 */
package org.jeecg.modules.jmreport.desreport.handlers;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.ReportJsonUtil;
import org.jeecg.modules.jmreport.config.oss.JmReportUploadConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.multipart.MultipartFile;

@Component("jimuFileUploadHandler")
public class JimuFileUploadHandler {

	private static final Logger log = LoggerFactory.getLogger(JimuFileUploadHandler.class);
	@Autowired
	private JmReportUploadConfig jimuReportUploadConfig;

	/** 文件上传 默认名称处理方式 重命名(时间戳) **/
	public String uploadFile(MultipartFile file, String bizPath) {
		return this.uploadFileWithStrategy(file, bizPath, NamesakeStrategy.RENAME_TIMESTAMP);
	}

	/**
	 * 文件上传 处理命名策略
	 * @param file    文件
	 * @param bizPath 子目录
	 * @param strategy  如果文件名称相同，则重命名
	 * @return String 上传文件路径名称
	 */
	public String uploadFileWithStrategy(MultipartFile file, String bizPath, NamesakeStrategy strategy) {
		// 验证文件上传，防止目录穿越
		String parttenUpwardNode = "../";
		String parttenUpwardNode2 = "..\\";
		if (bizPath == null) {
			bizPath = "";
		}
		// Null was mapped to empty above, so contains cannot fail; both the Unix and the Windows
		// form of the parent step are checked.
		boolean flag = bizPath.contains(parttenUpwardNode) || bizPath.contains(parttenUpwardNode2);
		// 满足条件进行处理
		if (OkConvertUtils.isNotEmpty(bizPath) && flag) {
			throw new JimuReportException("上传目录bizPath，格式非法！");
		}
		try {
			// 本地上传路径
			String uploadpath = this.jimuReportUploadConfig.getPath().getUpload();
			log.info(" --- local upload path : " + uploadpath + " --- ");

			// 数据存储路径解析
			String dbPath = null;
			// 处理命名策略默认值
			if (null == strategy) {
				strategy = NamesakeStrategy.RENAME_TIMESTAMP;
			}

			File uploadFile = new File(uploadpath + File.separator + bizPath + File.separator);
			// Second guard: it compares canonical paths, so a bizPath that leaves the root by
			// other means, such as through a symbolic link, is still rejected.
			if (!uploadFile.getCanonicalFile().toPath().startsWith(new File(uploadpath + File.separator).getCanonicalFile().toPath())) {
				throw new JimuReportException("上传目录bizPath，格式非法！");
			}
			if (!uploadFile.exists()) {
				uploadFile.mkdirs();
			}

			String fileName = file.getOriginalFilename();
			if (NamesakeStrategy.RENAME_TIMESTAMP.equals(strategy)) {
				if (OkConvertUtils.isNotEmpty(fileName) && fileName.contains(".")) {
					// The timestamp goes before the last dot, so report.xlsx becomes
					// report_<millis>.xlsx; a name without a dot, or an empty or null one, gets
					// the suffix appended, e.g. null becomes "null_<millis>".
					fileName = fileName.substring(0, fileName.lastIndexOf("."))
							+ "_" + System.currentTimeMillis()
							+ fileName.substring(fileName.lastIndexOf("."));
				} else {
					fileName += "_" + System.currentTimeMillis();
				}
			} else if (NamesakeStrategy.RENAME_COUNT.equals(strategy)) {
				if (OkConvertUtils.isEmpty(fileName)) {
					fileName = "JmUpFile";
				}
				try {
					File desFile = getAvailableFile(new File(uploadFile, fileName));
					fileName = desFile.getName();
				} catch (Exception e) {
					// If numbering fails the original name is kept, so the write below may replace
					// an existing file.
					log.error(e.getMessage());
				}
			}

			if (OkConvertUtils.isEmpty(fileName)) {
				throw new JimuReportException("上传文件失败,文件名为空！");
			}
			// 过滤文件名并去掉开头的点
			String newFileName = ReportJsonUtil.normalizeFileName(fileName);
			// E.g. "..cfg" becomes "cfg"; a name made only of dots becomes empty.
			while (newFileName.startsWith(".")) {
				newFileName = newFileName.substring(1);
			}
			String path = uploadFile.getPath() + File.separator + newFileName;
			File files = new File(path);
			// 文件写入
			FileCopyUtils.copy(file.getBytes(), files);
			dbPath = null;
			if (OkConvertUtils.isNotEmpty(bizPath)) {
				dbPath = bizPath + File.separator + newFileName;
			} else {
				dbPath = newFileName;
			}

			// The returned path always uses forward slashes, whatever File.separator is on the
			// running platform.
			if (dbPath.contains("\\")) {
				dbPath = dbPath.replace("\\", "/");
			}

			return dbPath;
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			throw new JimuReportException("文件上传失败");
		}
	}

	/**
	 * 重命名 - 文件序列方式
	 *
	 * @param desFile  目标文件
	 * @return 新文件
	 */
	public static File getAvailableFile(File desFile) {
		File result = desFile;
		if (!desFile.exists()) {
			return result;
		}
		File parent = new File(desFile.getAbsolutePath());
		parent = parent.getParentFile();
		int count = 1;
		String extName = FilenameUtils.getExtension(desFile.getName());
		String baseName = FilenameUtils.getBaseName(desFile.getName());
		// The counter starts at 1 and rises until an unused name is found: if report.pdf and
		// report_1.pdf exist, the result is report_2.pdf. A name without an extension still gets a
		// trailing dot, e.g. "data_1.".
		do {
			result = new File(parent, baseName + "_" +  (count++) + "." + extName);
		} while (result.exists());
		return result;
	}

	/**
	 * 文件命名策略
	 */
	public enum NamesakeStrategy {
		/** 重命名 - 时间戳命名方式 **/
		RENAME_TIMESTAMP,
		/** 重命名 - 文件序列命名方式 **/
		RENAME_COUNT,
		/** 覆盖 **/
		COVER;

		/**
		 * 获取所有策略列表
		 * @return 系统策略
		 */
		public static NamesakeStrategy[] getAllStrategies() {
			return NamesakeStrategy.values().clone();
		}

		/**
		 * 策略 fromName
		 * @param name 名称
		 * @return 策略
		 */
		public static NamesakeStrategy fromName(String name) {
			// Throws IllegalArgumentException for an unknown name and NullPointerException for
			// null, as Enum.valueOf does.
			return Enum.valueOf(NamesakeStrategy.class, name);
		}
	}
}
