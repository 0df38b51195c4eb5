/*
 * Streams a stored file to the HTTP response as a download, taken either from object storage or
 * from the local upload directory. A path starting with http is fetched from MinIO or OSS: the
 * configured store is tried first, and the other one is tried if the first returns null. Any other
 * path is read from disk under uploadpath. Both branches set the download name, then share one
 * copy loop and a finally block that closes both streams. An IOException becomes a 404 status and
 * a log entry instead of reaching the caller.
 */
package org.jeecg.modules.eoa.filemanage.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.util.MinioUtil;
import org.jeecg.common.util.filter.SsrfFileTypeFilter;
import org.jeecg.common.util.oss.OssBootUtil;
import org.jeecg.modules.eoa.filemanage.entity.EoaFile;
import org.jeecg.modules.eoa.filemanage.mapper.EoaFileMapper;
import org.jeecg.modules.eoa.filemanage.service.IEoaFileService;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 文件管理表 服务实现类
 * </p>
 *
 */
@Slf4j
@Service("eoaFileServiceImpl")
public class EoaFileServiceImpl extends ServiceImpl<EoaFileMapper, EoaFile> implements IEoaFileService {

    @Override
    public void viewAndDownload(String filePath, String uploadpath, String uploadType, HttpServletResponse response) {
        // Both streams are declared here so that the finally block can close whichever one was
        // opened.
        InputStream bis = null;
        OutputStream out = null;
        try {
            // 判断文件类型
            SsrfFileTypeFilter.checkDownloadFileType(filePath);
            if (filePath.startsWith("http")) {
                //远程文件解析
                filePath = filePath.replace("..", "").replace("../", "");
                //获取文件名称
                String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                if ("minio".equals(uploadType)) {
                    // The bucket is the first segment after the MinIO base, so base plus
                    // eoa/x/a.pdf gives bucket eoa and object name /x/a.pdf. This relies on the
                    // base ending just where the bucket begins.
                    String bucketName = filePath.replace(MinioUtil.getMinioUrl(), "").split("/")[0];
                    bis = MinioUtil.getMinioFile(bucketName, filePath.replace(MinioUtil.getMinioUrl() + bucketName, ""));
                    if (bis == null) {
                        bis = OssBootUtil.getOssFile(filePath, "eoafile");
                    }
                } else {
                    // Any uploadType other than minio tries OSS first.
                    bis = OssBootUtil.getOssFile(filePath, "eoafile");
                    if (bis == null) {
                        String bucketName = filePath.replace(MinioUtil.getMinioUrl(), "").split("/")[0];
                        bis = MinioUtil.getMinioFile(bucketName, filePath.replace(MinioUtil.getMinioUrl() + bucketName, ""));
                    }
                }
                // Re-encoding as ISO-8859-1 carries the UTF-8 bytes of the name unchanged into the
                // header.
                response.addHeader("Content-Disposition", "attachment;fileName=" + new String(fileName.getBytes("UTF-8"), "iso-8859-1"));
            } else {
                //本地文件解析
                filePath = filePath.replace("..", "").replace("../", "");
                // One trailing comma is dropped, so a.pdf, becomes a.pdf.
                if (filePath.endsWith(",")) {
                    filePath = filePath.substring(0, filePath.length() - 1);
                }
                // The file is read from path. realPath repeats the uploadpath prefix but is used
                // only for getName, whose last segment is the same as path's.
                String path = uploadpath + File.separator + filePath;
                String realPath = uploadpath + File.separator + path;
                File file = new File(realPath);
                // A missing file throws FileNotFoundException, which is an IOException, so the
                // request ends with a 404.
                bis = new BufferedInputStream(new FileInputStream(path));

                response.addHeader("Content-Disposition", "attachment;fileName=" + new String(file.getName().getBytes("UTF-8"), "iso-8859-1"));
            }
            response.setContentType("application/force-download");
            out = response.getOutputStream();
            // If both stores returned null, the headers are still sent with an empty body, not a
            // 404.
            if (null != bis) {
                byte[] b = new byte[1024];
                int i;
                // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
                while ((i = bis.read(b)) > 0) {
                    out.write(b, 0, i);
                }
                response.flushBuffer();
            }

        } catch (IOException e) {
            // setStatus only has an effect if the response is not yet committed, so a failure
            // during the copy leaves a partial body.
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            log.error("预览文件失败" + e.getMessage());
        } finally {
            // Each close has its own try, so a failure closing the input does not stop the output
            // from being closed.
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
    }
}
