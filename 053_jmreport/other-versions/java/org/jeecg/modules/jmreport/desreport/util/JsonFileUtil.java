/*
 * Reads and writes JSON text files that hold map data. writeJsonFile stores a string as UTF-8
 * inside a directory. loadJson first looks in a fixed classpath folder and then falls back to that
 * directory on disk. Each disk path goes through resolveInside, which rejects names whose
 * canonical path leaves the directory. Reads funnel into readStream; read failures are logged and
 * become an empty string, while write failures become JimuReportException.
 */
package org.jeecg.modules.jmreport.desreport.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.StringUtils;

@Slf4j
public class JsonFileUtil {
	/**
	 * 生成json文件，地图数据
	 */
	public static void writeJsonFile(String jsonStr, String path, String name)  {
		try{
			// An IOException from the containment check lands in the catch below, so a name that
			// escapes the directory surfaces as JimuReportException.
			File file = resolveInside(path, name);
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			// Returns false for an existing file; the FileOutputStream below then truncates it, so
			// old content is replaced.
			file.createNewFile();
			Writer write = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			write.write(jsonStr);
			write.flush();
			write.close();
		}catch (Exception e) {
			log.error(e.getMessage(), e);
			throw new JimuReportException("json文件生成失败，查看文件路径是否正确");
		}
	}

	public String loadJson(String path, String name) {
		String classPath = "static/jmreport/desreport_/regionaljson/mapjson";
		// cleanPath folds '..' segments, so name '../x.json' becomes
		// 'static/jmreport/desreport_/regionaljson/x.json'; that fails the prefix test below and
		// skips the classpath.
		String resourcePath = StringUtils.cleanPath(classPath + File.separator + name);
		String jsonStr = "";
		if (resourcePath.startsWith(classPath + "/")) {
			jsonStr = readClasspathJson(resourcePath);
		}
		// A missing or empty classpath resource falls back to the same name under the disk
		// directory.
		if (OkConvertUtils.isEmpty(jsonStr)) {
			jsonStr = readJsonFile(path, name);
		}
		return jsonStr;
	}

	/**
	 * 读取json文件
	 */
	public String readJsonFile(String path, String name) {
		try {
			InputStream stream = new BufferedInputStream(new FileInputStream(resolveInside(path, name)));
			return readStream(stream);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			return "";
		}
	}

	/**
	 * 解析文件路径，文件须位于目录之内
	 */
	private static File resolveInside(String path, String name) throws IOException {
		File file = new File(path + File.separator + name);
		String basePath = new File(path + File.separator).getCanonicalPath();
		// The trailing separator keeps the prefix test exact: base '/data/map/' rejects
		// '/data/map2/a.json'.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("文件路径不在目录范围内: " + name);
		}
		return file;
	}

	/**
	 * 读取json文件
	 */
	public String readClasspathJson(String staticPath) {
		InputStream stream = null;
		try {
			stream = new ClassPathResource(staticPath).getInputStream();
			return readStream(stream);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			return "";
		}
	}

	/**
	 * 文件流读取
	 */
	public static String readStream(InputStream stream) {
		BufferedReader br = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
		String line = "";
		StringBuilder responseStrBuilder = new StringBuilder();
		try {
			// readLine strips line terminators, so the result is all lines joined with no
			// separator.
			while ((line = br.readLine()) != null) {
				responseStrBuilder.append(line);
			}
			stream.close();
		} catch (IOException e) {
			log.error(e.getMessage(), e);
			return "";
		}
		return responseStrBuilder.toString();
	}
}
