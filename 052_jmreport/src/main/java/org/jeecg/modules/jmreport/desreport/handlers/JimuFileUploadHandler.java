/*
 * Stores an uploaded multipart file in a business subdirectory under the configured upload root
 * and returns its path relative to that root, with forward slashes. The subdirectory is rejected
 * if it contains ../ or ..\ or if its canonical path falls outside the root. The stored name is
 * chosen by a NamesakeStrategy (timestamp suffix, counter suffix or original name), then sanitised
 * and stripped of leading dots before the bytes are written. I/O failures are logged and turned
 * into a JimuReportException.
 */
package org.jeecg.modules.jmreport.desreport.handlers;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.ReportUtil2;
import org.jeecg.modules.jmreport.config.oss.JmReportUploadConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文件上传处理器,供具体业务使用的
 *
 */
@Component("jimuFileUploadHandler")
public class JimuFileUploadHandler {


    private static final Logger logger = LoggerFactory.getLogger(JimuFileUploadHandler.class);

    /**
     * 本地上传的根目录配置
     */
    @Autowired
    private JmReportUploadConfig jimuReportUploadConfig;

    /**
     * 【系统内置】文件上传
     *
     * @param mf    文件
     * @param bizPath 业务目录
     * @return 上传文件的【相对路径】
     */
    public String upload(MultipartFile mf, String bizPath) {
        // The two-argument form uses the timestamp suffix, so repeated uploads of one name get
        // different names unless they fall in the same millisecond.
        return upload(mf, bizPath, NamesakeStrategy.RENAME_TIMESTAMP);
    }

    /**
     * 【系统内置】文件上传
     * 注意：
     * (1)上传目录使用的是当前配置目录
     * (2)该方法会按照传入的方式处理上传的文件名字
     *
     * @param mf    文件
     * @param bizPath 业务目录
     * @param namesakeStrategy 重命名处理方式
     * @return 上传文件的【相对路径】
     */
    public String upload(MultipartFile mf, String bizPath, NamesakeStrategy namesakeStrategy) {

        // This is a text check for parent-directory segments; isInsideDir below adds a second
        // check on resolved paths.
        boolean hasLastDir = bizPath.contains("../") || bizPath.contains("..\\");

        if (OkConvertUtils.isNotEmpty(bizPath) && hasLastDir) {
            throw new JimuReportException("上传目录bizPath，格式非法！");
        }
        try {
            // 文件上传根路径,这里的上传路径已经配置好了
            String ctxPath = jimuReportUploadConfig.getPath().getUpload();
            String fileName = null;
            if(null == namesakeStrategy){
                namesakeStrategy = NamesakeStrategy.RENAME_TIMESTAMP;
            }

            /**
             * 设置文件存储路径
             */
            // 文件夹路径，相对路径
            File dir = new File(ctxPath + File.separator + bizPath + File.separator);
            // Both paths are resolved canonically, so a bizPath whose real location leaves the
            // upload root, for instance through a symbolic link, is rejected even though it passed
            // the text check.
            if (!isInsideDir(new File(ctxPath + File.separator), dir)) {
                throw new JimuReportException("上传目录bizPath，格式非法！");
            }
            if (!dir.exists()) {
                dir.mkdirs();// 创建文件根目录
            }

             fileName = mf.getOriginalFilename();   // 获取文件名
            /**
             * 文件命名
             */
            if(NamesakeStrategy.RENAME_TIMESTAMP.equals(namesakeStrategy)){
                if(OkConvertUtils.isNotEmpty(fileName)  && fileName.contains(".")){
                    // The millisecond timestamp goes before the last dot, so "report.v2.xlsx"
                    // becomes "report.v2_<millis>.xlsx"; a name without a dot just gets
                    // "_<millis>" appended.
                    fileName = fileName.substring(0, fileName.lastIndexOf(".")) + "_" + System.currentTimeMillis() + fileName.substring(fileName.lastIndexOf("."));
                }else{
                    fileName = fileName + "_" + System.currentTimeMillis();
                }
            }
            else if(NamesakeStrategy.RENAME_COUNT.equals(namesakeStrategy)){
                if(OkConvertUtils.isEmpty(fileName)){
                    fileName = "JmUpFile";
                }
                try {
                    // makeUniqueFile picks the first free name in the target directory, so "a.txt"
                    // becomes "a_1.txt" or "a_2.txt"; if it throws, the error is logged and the
                    // original name is kept.
                    File uniqueFile = makeUniqueFile(new File(dir,fileName));
                    fileName = uniqueFile.getName();
                } catch (Exception e) {
                    logger.error(e.getMessage());
                }
            }else{
                // 使用原文件名，已经存在的会被覆盖掉
            }
            if(OkConvertUtils.isEmpty(fileName)){
                throw new JimuReportException("上传文件失败,文件名为空！");
            }
            // Sanitising runs after every strategy, so the name written to disk and returned may
            // differ from what the renaming step produced.
            fileName = ReportUtil2.sanitizeFileName(fileName);

            //去除文件名之前的点
            while(fileName.startsWith(".")){
                // Leading dots are removed one at a time, so "..cfg" is stored as "cfg" and the
                // saved name never starts with a dot.
                fileName = fileName.substring(1);
            }

            String savePath = dir.getPath() + File.separator + fileName;
            File savefile = new File(savePath);
            FileCopyUtils.copy(mf.getBytes(), savefile);
            String dbpath = null;
            if (OkConvertUtils.isNotEmpty(bizPath)) {
                dbpath =  bizPath + File.separator + fileName;
            } else {
                dbpath = fileName;
            }
            // Backslashes from the platform separator or from bizPath are turned into slashes, so
            // bizPath "img" and file "a.txt" yield "img/a.txt" on any platform.
            if (dbpath.contains("\\")) {
                dbpath = dbpath.replace("\\", "/");
            }
            return dbpath;
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
        // This line is reached only after an IOException has been logged; every successful run
        // returns above.
        throw new JimuReportException("文件上传失败");
    }

    /**
     * 判断目录是否位于根目录之内
     */
    private static boolean isInsideDir(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The trailing separator stops a sibling such as /data/upload2 from passing as inside
        // /data/upload; the root itself also counts as inside, which lets an empty bizPath
        // through.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * 获取不重名的文件
     *
     */
    public static File makeUniqueFile(final File file) {
        // 如果文件还不存在,也就是文件名不重复,则直接返回
        if (!file.exists()) {
            return file;
        }
        // 否则,获取文件的父目录
        File candidate = new File(file.getAbsolutePath());
        File parentDir = candidate.getParentFile();
        int count = 1;
        // 获取扩展名和不带有扩展名的文件名
        String extension = FilenameUtils.getExtension(candidate.getName());
        String baseName = FilenameUtils.getBaseName(candidate.getName());
        // The counter starts at 1 and rises until a name is free, and the extension is added again
        // after the counter each time.
        do {
            // 按照该格式组合文件名：filename_count.extension
            candidate = new File(parentDir, baseName + "_" + (count++) + "." + extension);
        } while (candidate.exists());
        return candidate;
    }

    public enum NamesakeStrategy{
        /**
         * 文件名后追加时间戳保存（系统自动处理）
         */
        RENAME_TIMESTAMP,
        /**
         * 重复文件名追加序号保存（系统自动处理）
         */
        RENAME_COUNT,
        /**
         * 原文件名保存(使用原文件名)，重复时会覆盖文件
         */
        COVER;

        /**
         * 返回values()数组的拷贝
         * @return
         */
        public static NamesakeStrategy[] copyValues() {
            return NamesakeStrategy.values().clone();
        }

        /**
         * 根据名称获取枚举值
         * @param name 传入的name
         * @return
         */
        public static NamesakeStrategy fromName(String name){
            // Enum.valueOf throws IllegalArgumentException for an unknown name and
            // NullPointerException for null.
            return Enum.valueOf(NamesakeStrategy.class, name);
        }
    }
}
