/*
 * File helpers for the report module: saving a stream to disk, sending a file to an HTTP response
 * as an attachment, recursive delete and zip, path containment checks, reading report resources
 * and choosing a free file name. readBytes routes /jmreport/img/ paths and other non-http paths to
 * readUploadedFile, which resolves them under the configured upload directory and refuses any path
 * whose canonical form lies outside it. http(s) URLs are fetched only if the SSRF check does not
 * throw. isInsideDirectory, a comparison of canonical paths, is the containment test shared by
 * isPathSafe and readUploadedFile.
 */
package org.jeecg.modules.jmreport.common.util;

import javax.servlet.http.HttpServletResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.common.util.filter.SsrfFileTypeFilter;
import org.jeecg.modules.jmreport.config.oss.JmReportUploadConfig;
import org.jeecg.modules.jmreport.desreport.util.HttpsUtil;

/**
 * @apiNote 文件工具类
 */
@Slf4j
public class FileUtil {

    /**
     * Creates missing parent directories, then copies the stream in 8 KB chunks. An IOException is
     * logged and rethrown as RuntimeException, and the output is closed in finally. The input
     * stream is left open for the caller.
     */
    public static void saveStream(InputStream is,
                                  String fileStr) throws IOException {
        log.debug("开始保存文件");
        File targetFile = prepareFile(fileStr);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(targetFile);
            int offset;
            byte[] buffer = new byte[8 * 1024];
            // A null stream reads as end-of-data at once, so it produces an empty file.
            while ((offset = (is != null ? is.read(buffer) : -1)) != -1) {
                fos.write(buffer, 0, offset);
            }
            if (fos.getFD().valid()) {
                fos.flush();
            } else {
                throw new RuntimeException("保存文件失败,源文件不存在");
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException("保存文件失败,源文件不存在");
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
        log.debug("文件保存成功");
    }

    /**
     * 下载文件
     */
    public static void downloadFile(HttpServletResponse response, String filePath, String fileName) {
        response.setCharacterEncoding("UTF-8");
        // 获取文件
        File file = new File(filePath);
        // A missing file or an empty name throws before any content header is set.
        if (!file.exists()) {
            throw new NullPointerException("Specified file not found");
        }
        // 指定返回的形式文件流
        if (fileName == null || fileName.isEmpty()) {
            throw new NullPointerException("The file name can not null");
        }
        response.setHeader("content-type", "application/octet-stream");
        //指明文件的格式.
        response.setContentType("application/octet-stream");
        try {
            // The name is URL-encoded so non-ASCII names survive the header; exposing
            // Content-Disposition lets cross-origin browser scripts read it.
            response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(fileName, "UTF-8"));
            response.setHeader("Access-Control-Expose-Headers", "Content-Disposition");
        } catch (UnsupportedEncodingException e) {
            log.error(e.getMessage(), e);
        }
        byte[] buffer = new byte[1024];
        try (
                // 1.得到文件输入流
                FileInputStream fis = new FileInputStream(file);
                // 2.通过输入流把文件读取到缓冲区
                BufferedInputStream bis = new BufferedInputStream(fis);
        ) {
            // 3.通过response获取输出流
            OutputStream os = response.getOutputStream();
            // 4.把buffer缓存的内容输出到浏览器
            int bytesRead = bis.read(buffer);
            // Errors while copying are logged and not rethrown, so the client may get a shortened
            // body with no error status.
            while (bytesRead != -1) {
                os.write(buffer, 0, bytesRead);
                bytesRead = bis.read(buffer);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * 递归删除文件
     */
    public static boolean deleteRecursive(String filePath) {
        // A blank path counts as already deleted.
        if (StringUtils.isBlank(filePath)) {
            return true;
        }
        return deleteRecursive(new File(filePath));
    }

    /**
     * Children are deleted first because File.delete removes only empty directories; child results
     * are ignored, so the return value reports only the top entry.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] listFiles = fileOrDirectory.listFiles();
            if (listFiles != null) {
                for (File child : listFiles) {
                    deleteRecursive(child);
                }
            }
        }
        return fileOrDirectory.delete();
    }

    /**
     * Only parent directories are created; the file itself is not.
     */
    public static File prepareFile(String fileStr){
        File file = new File(fileStr);
        File parentDir = file.getParentFile();
        ensureDirectory(parentDir);
        return file;
    }
    public static void ensureDirectory(File dir){
        if (!dir.exists()){
            dir.mkdirs();
        }
    }

    /**
     * 压缩文件
     */
    public static void zipFile(String zipPath, String targetPath) throws Exception {
        // The root entry takes the target's own name, so zipping a folder named report gives
        // entries such as report/a.txt.
        ZipOutputStream zipos = new ZipOutputStream(Files.newOutputStream(Paths.get(zipPath)));
        BufferedOutputStream bos = new BufferedOutputStream(zipos);
        File file = new File(targetPath);
        addToZip(zipos, bos, file, file.getName());
        // Closing the buffered stream first pushes its remaining bytes into the zip stream before
        // the zip's central directory is written.
        bos.close();
        zipos.close();
    }

    /**
     * 递归压缩
     */
    private static void addToZip(ZipOutputStream zipos, BufferedOutputStream bos, File file, String path) throws Exception {
        if (file.isDirectory()) {
            File[] list = file.listFiles();
            // An empty directory gets an entry ending in "/" so it still appears in the archive.
            if (list.length == 0) {
                zipos.putNextEntry(new ZipEntry(path + "/"));
            } else {
                for (File each : list) {
                    addToZip(zipos, bos, each, path + "/" + each.getName());
                }
            }
        } else {
            zipos.putNextEntry(new ZipEntry(path));
            FileInputStream fis = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(fis);
            int content;
            // Bytes go through bos, which wraps zipos; the flush moves them into the current entry
            // before the next putNextEntry starts another one.
            while((content = bis.read()) != -1){
                bos.write(content);
            }
            bos.flush();
            bis.close();
            fis.close();
        }
    }

    //region 路径安全校验

    /**
     * 校验路径是否安全
     * 检查规范化后的路径是否仍位于基准目录之内
     * 
     * @param relativePath 相对路径
     * @return true 安全 / false 不安全
     */
    public static boolean isPathSafe(String relativePath) {
        // Null or empty counts as safe.
        if (relativePath == null || relativePath.isEmpty()) {
            return true;
        }
        
        try {
            // The path is resolved against the canonical working directory, so "../x" lands
            // outside it and gives false.
            File base = new File(".").getCanonicalFile();
            return isInsideDirectory(base, new File(base, relativePath));
        } catch (IOException e) {
            return false;
        }
    }
    //endregion

    //region 工具类函数

    public static byte[] readBytes(String path){
        InputStream inputStream = null;
        byte[] reportBytes = new byte[0];
        URL url = null;
        // The part after /jmreport/img (leading slash kept) is URL-decoded and read from the
        // upload directory, e.g. …/jmreport/img/a%20b.png becomes /a b.png; a missing or rejected
        // file gives the empty array.
        if (path.contains("/jmreport/img/")) {
            //本系统上传的文件，从上传目录读取；读不到时同取不到的网络文件一样给出空内容
            byte[] uploaded = readUploadedFile(URLDecoder.decode(path.substring(path.indexOf("/jmreport/img/") + "/jmreport/img".length()), StandardCharsets.UTF_8));
            return uploaded == null ? reportBytes : uploaded;
        }
        // Any other path containing "http" is treated as a URL.
        if (path.contains("http")) {
            try {
                //只取公网地址的文件，不访问本机及内网地址
                SsrfFileTypeFilter.checkSsrfHttpUrl(path);
                url = new URL(path);
            } catch (MalformedURLException | RuntimeException ve) {
                ve.printStackTrace();
                return reportBytes;
            }
            if (path.contains("https")) {
                try {
                    // If this fails the empty array is returned.
                    reportBytes = HttpsUtil.httpGet(path);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("GET");
                    con.setConnectTimeout(50 * 1000);//设置连接超时时间，单位为毫秒
                    inputStream = con.getInputStream();
                    reportBytes = readStream(inputStream);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else{
            // Unlike the /jmreport/img/ branch, a failure here returns null rather than an empty
            // array.
            reportBytes = readUploadedFile(path);
        }
        return reportBytes;
    }

    /**
     * Reads to end of stream, then closes it.
     */
    private static byte[] readStream(InputStream inputStream) throws Exception{
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        inputStream.close();
        return outStream.toByteArray();
    }

    private static byte[] readUploadedFile(String path){
        JmReportUploadConfig jmReportConfig = JimuSpringContextUtils.getBean(JmReportUploadConfig.class);
        File downloadFile = new File(jmReportConfig.getPath().getUpload() + File.separator + path);
        byte[] reportBytes = null;
        // Paths such as "../secret" that resolve outside the upload directory are rejected with
        // null.
        if (!isInsideDirectory(new File(jmReportConfig.getPath().getUpload() + File.separator), downloadFile)) {
            log.error("下载文件路径不合法:::" + path);
            return reportBytes;
        }
        try {
            // A missing file and other read errors both leave the result null.
            reportBytes = Files.readAllBytes(downloadFile.toPath());
        }catch (NoSuchFileException e) {
            log.error("下载文件路径未找到:::" + jmReportConfig.getPath().getUpload() + File.separator + path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return reportBytes;
    }

    private static boolean isInsideDirectory(File baseDir, File target) {
        try {
            // Canonical paths resolve ".." and symbolic links, and Path.startsWith compares whole
            // name elements, so /upload2 is not inside /upload; an IOException counts as outside.
            return target.getCanonicalFile().toPath().startsWith(baseDir.getCanonicalFile().toPath());
        } catch (IOException e) {
            return false;
        }
    }
    //endregion

    public synchronized static String uniquePath(String filePath) {
        // A path that is free comes back unchanged as given, while a renamed one comes back
        // absolute.
        File file = new File(filePath);
        if (!file.exists()) {
            return filePath;
        }
        String parent = file.getParent();
        String filename = file.getName();
        // The extension starts at the last dot, so report.tar.gz becomes report.tar(1).gz.
        int lastDotIndex = filename.lastIndexOf('.');
        String name = filename;
        String ext = "";
        if (lastDotIndex != -1) {
            name = filename.substring(0, lastDotIndex);
            ext = filename.substring(lastDotIndex);
        }
        int index = 1;
        File candidate;
        // Counts up from 1 until a name is free, e.g. a.txt → a(1).txt → a(2).txt.
        do {
            String newName = name + "(" + index + ")" + ext;
            candidate = new File(parent, newName);
            index++;
        } while (candidate.exists());
        return candidate.getAbsolutePath();
    }
}
