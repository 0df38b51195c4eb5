/*
 * Writes one file-operation log row per call through the mapper. logSuccess, logError and logMove
 * fill in a fixed result string and fixed extra fields, then delegate to logOperation.
 * logOperation generates the id, derives a missing file name from the path, stamps the creator and
 * time, and inserts the row. Exceptions thrown while building or inserting the row are logged and
 * not rethrown, so a failed log write does not interrupt the caller.
 */
package org.jeecg.modules.lehuo.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.Date;
import java.util.UUID;

import org.jeecg.modules.lehuo.entity.CbaFileLog;
import org.jeecg.modules.lehuo.mapper.CbaFileLogMapper;
import org.jeecg.modules.lehuo.service.ICbaFileLogService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 文件操作日志表 服务实现类
 * </p>
 *
 * @Description: 文件操作日志表
 */
@Service
public class CbaFileLogServiceImpl extends ServiceImpl<CbaFileLogMapper, CbaFileLog> implements ICbaFileLogService {

    private static final Logger log = LoggerFactory.getLogger(CbaFileLogServiceImpl.class);

    @Autowired
    private CbaFileLogMapper cbaFileLogMapper;

    @Override
    public void logOperation(String operationType, String filePath, String oldFilePath, String fileName,
            Long fileSize, String fileType, String fileExt, String result, String errorMsg, String remark) {
        try {
            // The local entity is also named log and hides the static logger, which is why the
            // catch block qualifies the logger with the class name.
            CbaFileLog log = new CbaFileLog();
            // The id is a random UUID with its dashes removed, giving 32 hex characters.
            log.setId(UUID.randomUUID().toString().replace("-", ""));
            log.setOperationType(operationType);
            log.setFilePath(filePath);
            log.setOldFilePath(oldFilePath);
            // 如果fileName为空，尝试从filePath提取文件名
            if (fileName == null || fileName.trim().isEmpty()) {
                if (filePath != null && !filePath.isEmpty()) {
                    int lastSlash = filePath.lastIndexOf('/');
                    // Only '/' is treated as a separator: "/a/b/c.mp4" gives "c.mp4", while
                    // "/a/b/", "c.mp4" and a backslash path all keep the whole path as the name.
                    if (lastSlash >= 0 && lastSlash < filePath.length() - 1) {
                        fileName = filePath.substring(lastSlash + 1);
                    } else {
                        fileName = filePath; // 如果没有路径分隔符，使用整个filePath作为文件名
                    }
                } else {
                    fileName = "未知文件";
                }
            }
            log.setFileName(fileName);
            log.setFileSize(fileSize);
            log.setFileType(fileType);
            log.setFileExt(fileExt);
            log.setOperationResult(result);
            log.setErrorMessage(errorMsg);
            // The creator is the fixed string "system", not the logged-in user.
            log.setCreateBy("system");
            log.setCreateTime(new Date());
            log.setRemark(remark);

            cbaFileLogMapper.insert(log);
        } catch (Exception e) {
            CbaFileLogServiceImpl.log.error("记录操作日志失败: {}", e.getMessage(), e);
        }
    }

    @Override
    public void logSuccess(String operationType, String filePath, String fileName, Long fileSize,
            String fileType, String fileExt) {
        logOperation(operationType, filePath, null, fileName, fileSize, fileType, fileExt, "SUCCESS", null, null);
    }

    @Override
    public void logError(String operationType, String filePath, String errorMsg) {
        // 从filePath提取文件名
        String fileName = null;
        // A name is taken only when a '/' is followed by text; otherwise it stays null and
        // logOperation derives it from the whole path or uses the placeholder.
        if (filePath != null && !filePath.isEmpty()) {
            int lastSlash = filePath.lastIndexOf('/');
            if (lastSlash >= 0 && lastSlash < filePath.length() - 1) {
                fileName = filePath.substring(lastSlash + 1);
            }
        }
        logOperation(operationType, filePath, null, fileName, null, null, null, "FAILED", errorMsg, null);
    }

    @Override
    public void logMove(String oldFilePath, String newFilePath, String fileName, Long fileSize,
            String fileType, String fileExt) {
        // The new path goes into filePath and the old one into oldFilePath, and the remark records
        // both.
        logOperation("MOVE", newFilePath, oldFilePath, fileName, fileSize, fileType, fileExt, "SUCCESS", null,
                String.format("从 %s 移动到 %s", oldFilePath, newFilePath));
    }

}
