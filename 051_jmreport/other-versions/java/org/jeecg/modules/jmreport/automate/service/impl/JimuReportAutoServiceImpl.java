/*
 * Validates an automatic report export request and passes it to AutoExportTask along with the
 * resolved Python script path. It later serves a finished batch as a zip download. The batch
 * number links both halves: it names the batch's directory under the task's download path, and its
 * leading characters carry the creation time used for expiry.
 */
package org.jeecg.modules.jmreport.automate.service.impl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;

import org.jeecg.modules.jmreport.automate.conf.AutomateConfigBean;
import org.jeecg.modules.jmreport.automate.handler.PyExecHandler;
import org.jeecg.modules.jmreport.automate.model.JimuReportAutoExportVO;
import org.jeecg.modules.jmreport.automate.service.IJimuReportAutoService;
import org.jeecg.modules.jmreport.automate.task.AutoExportTask;
import org.jeecg.modules.jmreport.common.util.DateUtils;
import org.jeecg.modules.jmreport.common.util.FileUtil;
import org.jeecg.modules.jmreport.common.util.ObjectUtil;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("jimuReportAutoServiceImpl")
public class JimuReportAutoServiceImpl implements IJimuReportAutoService {
    private static final Logger log = LoggerFactory.getLogger(JimuReportAutoServiceImpl.class);


    private static final String AUTO_EXPORT_SCRIPT = "auto_export.py";
    private static final String TEMP_EXPORT_DIR = "/tmp/.scr/";

    @Autowired
    AutomateConfigBean automateConfigBean;

    @Autowired
    AutoExportTask autoAsyncTasks;
    @Autowired
    private HttpServletResponse response;

    @Autowired
    PyExecHandler pyExecHandler;

    @Override
    public Result<?> autoExport(JimuReportAutoExportVO jimuReportAutoExportVO) {

        if (null == jimuReportAutoExportVO) {
            return Result.error("参数不能为空");
        }

        if (ObjectUtil.isEmpty(jimuReportAutoExportVO.getReportParams())
                && ObjectUtil.isEmpty(jimuReportAutoExportVO.getReportIds())) {
            return Result.error("请选择需要导出的报表");
        }

        if (ObjectUtil.isEmpty((Object) jimuReportAutoExportVO.getReceiverEmail())) {
            return Result.error("请输入接收通知的邮箱地址");
        }

        if (ObjectUtil.isEmpty((Object) this.automateConfigBean.getPyPath())) {
            return Result.error("请先设置python目录");
        }


        String scriptPath = pyExecHandler.resolveScript(AUTO_EXPORT_SCRIPT);
        autoAsyncTasks.runExport(jimuReportAutoExportVO, scriptPath);


        return Result.OK("成功开始自动导出");
    }

    @Override
    public Result<?> download(String batchNo) {
        if (ObjectUtil.isEmpty((Object) batchNo)) {
            return Result.error("批次号不能为空");
        }

        // The final six characters are not part of the timestamp, so anything shorter cannot hold
        // one.
        if (batchNo.length() < 6) {
            return Result.error("批次号错误");
        }

        // 批次号只作为目录名使用，不允许跳出下载目录
        if (batchNo.contains("..") || batchNo.contains("/") || batchNo.contains("\\")) {
            return Result.error("批次号错误");
        }

        int expired = this.automateConfigBean.getExport().getExpired();

        if (expired > 0) {
            try {
                // The timestamp is everything before the final six characters, parsed as
                // yyyyMMddHHmmss, so a 20-character batch number yields its first 14. Text that
                // does not parse is reported as a wrong batch number; an expiry of zero or less
                // skips this check.
                Date createTime = new SimpleDateFormat("yyyyMMddHHmmss").parse(batchNo.trim().substring(0, batchNo.length() - 6));
                // Rejects the batch when DateUtils counts more days between now and its creation
                // time than the configured limit.
                if (DateUtils.dateDiff(DateUtils.DiffType.DAY, new Date(), createTime) > expired) {
                    return Result.error("文件已过期");
                }
            } catch (NumberFormatException | ParseException e) {
                return Result.error("批次号错误");
            }

        }


        String atoExportDownloadPath = autoAsyncTasks.getAtoExportDownloadPath();

        String downloadDir = atoExportDownloadPath + batchNo;

        if (!new File(downloadDir).exists()) {
            return Result.error("下载目录不存在");
        }

        String zipName = batchNo + ".zip";

        // The archive is written beside the batch directory and named after the batch.
        String zipPath = atoExportDownloadPath + File.separator + zipName;

        try {
            // A compression failure is only logged; the download below still runs on whatever file
            // is at zipPath.
            compressToZip(zipPath, downloadDir);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        FileUtil.downloadFile(response, zipPath, zipName);

        return null;
    }

    /**
     * 压缩
     *
     * @param zipFileName 生成的压缩文件路径
     * @param sourcePath  待压缩的目录
     * @throws Exception
     */
    private void compressToZip(String zipFileName, String sourcePath)
            throws Exception {
        //创建ZIP
        ZipOutputStream zout = new ZipOutputStream(Files.newOutputStream(Paths.get(zipFileName)));
        //输出缓存流
        BufferedOutputStream bout = new BufferedOutputStream(zout);

        File sources = new File(sourcePath);

        // Entry names start at the source directory's own name, so a directory abc123 holding
        // r.xlsx becomes abc123/r.xlsx.
        addToZip(zout, bout, sources, sources.getName());

        bout.close();
        zout.close();
    }

    /**
     * 向压缩路径中添加文件
     *
     * @param zout    压缩输出流
     * @param bout    压缩输出流的缓存流
     * @param sources 待添加的文件或目录
     * @param baseDir 在压缩包中的路径
     * @throws Exception
     */
    private void addToZip(ZipOutputStream zout, BufferedOutputStream bout, File sources, String baseDir)
            throws Exception {
        // Recurses through directories, adding one path segment per level. An empty directory
        // still gets an entry ending in a slash, so it appears in the archive.
        if (sources.isDirectory()) {
            File[] files = sources.listFiles();
            if (files.length == 0) {
                ZipEntry zen = new ZipEntry(baseDir + "/");
                zout.putNextEntry(zen);
            } else {
                for (File file : files) {
                    addToZip(zout, bout, file, baseDir + "/" + file.getName());
                }
            }
        } else {
            //添加ZipEntry
            ZipEntry zen = new ZipEntry(baseDir);
            zout.putNextEntry(zen);

            FileInputStream fin = new FileInputStream(sources);
            BufferedInputStream bin = new BufferedInputStream(fin);
            //缓存流中输出文件这个ZipEntry中
            int before = bin.read();
            // Copies the file byte by byte through the shared buffer into the entry opened just
            // above.
            while (before != -1) {
                bout.write(before);
                before = bin.read();
            }
            // Flushing before the next entry opens keeps this file's buffered bytes inside its own
            // entry.
            bout.flush();

            bin.close();
            fin.close();
        }
    }


}
