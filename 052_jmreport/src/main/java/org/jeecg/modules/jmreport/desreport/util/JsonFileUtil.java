/*
 * Reads and writes UTF-8 JSON text files. A static writer creates missing parent directories, and
 * loadJson looks a name up first under a fixed classpath directory of map JSON files, falling back
 * to a file on disk. The read paths report failures by logging and returning an empty string, so
 * callers see the same result for a missing file, an unreadable one and an empty one.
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

import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;

/**
 * json文件读写
 *
 */
public class JsonFileUtil {

    private static final Logger LOG = LoggerFactory.getLogger(JsonFileUtil.class);



    /**
     * 写入json文件
     *
     * @param jsonStr
     * @param path
     * @param name
     */
    public static void writeJsonFile(String jsonStr, String path, String name) {
        try {
            File file = new File(path + File.separator + name);
            // Missing parent directories are created so a fresh path can be written.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            // createNewFile does nothing when the file exists; the FileOutputStream below then
            // truncates it, so the old content is fully replaced.
            file.createNewFile();
            Writer write = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            write.write(jsonStr);
            write.flush();
            write.close();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            // Any I/O or encoding failure becomes a JimuReportException; the original cause is
            // only logged.
            throw new JimuReportException("json文件生成失败，查看文件路径是否正确");
        }
    }

    /**
     * 读取json文件
     *
     * @param path
     * @param name
     */
    public String loadJson(String path, String name) {
        // The classpath copy wins; path is used only when that lookup yields an empty result, as
        // happens when the resource does not exist.
        String jsonStr = loadJsonFromClasspath("static/jmreport/desreport_/regionaljson/mapjson" + File.separator + name);
        if (OkConvertUtils.isEmpty(jsonStr)) {
            jsonStr = loadJsonFromFile(path, name);
        }
        return jsonStr;
    }

    /**
     * 读取文件映射配置
     *
     * @param path
     * @param name
     * @return
     */
    public String loadJsonFromFile(String path, String name) {
        try {
            // A missing file throws FileNotFoundException, an IOException, so it is logged and an
            // empty string returned.
            InputStream stream = new BufferedInputStream(new FileInputStream(path + File.separator + name));
            return readStream(stream);
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        }
        return "";
    }

    /**
     * 读取类路径下json文件内容
     * @param staticPath
     * @return
     */
    public String loadJsonFromClasspath(String staticPath) {
        InputStream stream = null;
        try {
            // ClassPathResource throws an IOException when the resource is absent, which is logged
            // here before returning an empty string.
            stream = new ClassPathResource(staticPath).getInputStream();
            return readStream(stream);
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
        }
        return "";
    }

    /**
     * 流转字符串
     * @param stream
     * @return
     */
    public static String readStream(InputStream stream) {
        BufferedReader br = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        String line = "";
        StringBuilder responseStrBuilder = new StringBuilder();
        try {
            //读取获取的行数据
            while ((line = br.readLine()) != null) {
                responseStrBuilder.append(line);
            }
            //关闭流
            stream.close();
        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
            return "";
        }
        return responseStrBuilder.toString();
    }
}
