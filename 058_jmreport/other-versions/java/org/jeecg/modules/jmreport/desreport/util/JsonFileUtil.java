/*
 * Reads and writes UTF-8 JSON text files. loadJson first looks a map JSON name up as a classpath
 * resource under the built-in map folder, then falls back to a file of the same name under a
 * caller-given directory. writeJsonFile creates parent directories and overwrites the target file.
 * Both read paths check the name with isWithinFolder, and every read goes through readStream.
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

@Slf4j
public class JsonFileUtil {
    

    /**
     * Any failure, including parent directories that mkdirs cannot create, is logged and rethrown
     * as JimuReportException. An existing file is truncated by FileOutputStream and then
     * overwritten.
     */
    public static void writeJsonFile(String jsonStr,String path,String name){
        try {
            //获取文件路径
            File file = new File(path+File.separator+name);
            if(!file.getParentFile().exists()){
                file.getParentFile().mkdirs();
            }
           // 创建文件
           file.createNewFile();
           Writer write = new OutputStreamWriter(new FileOutputStream(file),"UTF-8");
           // 字符串写入文件
           write.write(jsonStr);
           write.flush();
           write.close();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new JimuReportException("json文件生成失败，查看文件路径是否正确");
        }
    }
    
    /**
     * 加载json文件
     * @param path
     * @param name
     * @return
     */
    public String loadJson(String path,String name) {
        // 先读内置 classpath 文件，读不到再读自定义路径下的同名文件
        String mapJsonFolder = "static/jmreport/desreport_/regionaljson/mapjson";
        // The name is resolved against the map folder as a relative filesystem path. A name such
        // as ../x.json that climbs out of the folder returns an empty string before anything is
        // read.
        if(!isWithinFolder(mapJsonFolder, name)){
            log.warn("地图json文件名不合法: {}", name);
            return "";
        }
        String jsonStr = readClasspathResource(mapJsonFolder + File.separator + name);
        // The fallback runs when the resource is missing (the error is logged and the read returns
        // empty) or when the resource is blank.
        if(OkConvertUtils.isEmpty(jsonStr)){
            jsonStr = readFile(path,name);
        }
        return jsonStr;
    }
    
    public String readFile(String path,String name) {
        if(!isWithinFolder(path, name)){
            log.warn("文件路径不合法: {}", name);
            return "";
        }
        try {
            InputStream stream = new BufferedInputStream(new FileInputStream(path + File.separator + name));
            return readStream(stream);
        } catch (IOException e) {
            log.error(e.getMessage(),e);
            return "";
        }
    }

    /**
     * Canonicalizing both paths resolves .. segments and symbolic links before the check.
     * Path.startsWith compares whole name components, so a base named data rejects data2/x. A null
     * name or an I/O error gives false.
     */
    private static boolean isWithinFolder(String folder, String name) {
        if (name == null) {
            return false;
        }
        try {
            File base = new File(folder + File.separator).getCanonicalFile();
            File target = new File(folder + File.separator + name).getCanonicalFile();
            return target.toPath().startsWith(base.toPath());
        } catch (IOException e) {
            return false;
        }
    }

    public String readClasspathResource(String staticPath) {
        InputStream stream = null;
        try {
            stream = new ClassPathResource(staticPath).getInputStream();
            return readStream(stream);
        } catch (IOException e) {
            log.error(e.getMessage(),e);
            return "";
        }
    }
    
    public static String readStream(InputStream stream){
        BufferedReader br = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        String line = "";
        StringBuilder responseStrBuilder = new StringBuilder();
        try {
            // readLine strips line terminators and they are not added back, so multi-line text
            // comes back as a single line. An I/O error while reading yields an empty string.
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
