/*
 * Writes JSON text to disk and reads text files as UTF-8 from the classpath or a local directory.
 * readRegionalJson chains the readers: it tries the bundled map JSON on the classpath first and
 * falls back to a local directory. The read methods return an empty string on I/O failure instead
 * of throwing, and that empty string is the signal the fallback checks.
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

/**
 * 报表文件读写工具类
 */
@Slf4j
public class ReportFileUtil {
    /**
     * json文件写入
     */
    public static void writeJsonFile(String content, String path, String fileName){
        try {
            File jsonFile = new File(path+File.separator+fileName);
            // Missing parent directories are created so a new path works. An existing file is
            // truncated and overwritten.
            if(!jsonFile.getParentFile().exists()){
                jsonFile.getParentFile().mkdirs();
            }
            jsonFile.createNewFile();
            Writer write = new OutputStreamWriter(new FileOutputStream(jsonFile),"UTF-8");
            write.write(content);
            write.flush();
            write.close();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // Any failure is logged and rethrown as JimuReportException with a fixed message.
            throw new JimuReportException("json文件生成失败，查看文件路径是否正确");
        }
    }

    /**
     *读取地图json文件
     */
    public String readRegionalJson(String desRegionalJsonPath, String path){
        String readPath = "static/jmreport/desreport_/regionaljson/mapjson" + File.separator + path ;
        //先从静态文件读取
        String result = readClasspathFile(readPath);
        // An empty result from the classpath reader, which includes a missing resource, triggers
        // the local lookup.
        if(OkConvertUtils.isEmpty(result)){
            //如果没有自定义读取本地的
            result = readLocalFile(desRegionalJsonPath,path);
        }
        return result;
    }

    /**
     * 读取文件
     */
    public String readLocalFile(String desPath, String fileName) {
        try {
            InputStream in = new BufferedInputStream(new FileInputStream(desPath + File.separator + fileName));
            return readStream(in);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            // A missing or unreadable file is logged and gives "".
            return "";
        }
    }

    /**
     * 读取classpath 路径文件
     */
    public String readClasspathFile(String url) {
        InputStream in = null;
        String result = "";
        try {
            in = new ClassPathResource(url).getInputStream();
            result = readStream(in);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return "";
        }
        return result;
    }

    /**
     * 读取流内容
     */
    public static String readStream(InputStream in){
        BufferedReader br;
        br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        StringBuilder sb = new StringBuilder();
        try {
            while ((line = br.readLine()) != null) {
                // Lines are joined without separators, so line breaks are dropped. This suits JSON
                // but changes multi-line text.
                sb.append(line);
            }
            // After a successful read, the caller's stream is closed here.
            in.close();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return "";
        }
        return sb.toString();
    }
}
