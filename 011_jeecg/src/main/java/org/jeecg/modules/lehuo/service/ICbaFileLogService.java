package org.jeecg.modules.lehuo.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.lehuo.entity.CbaFileLog;

/**
 * <p>
 * 文件操作日志表 服务类
 * </p>
 *
 */
public interface ICbaFileLogService extends IService<CbaFileLog> {

    /**
     * 记录文件操作日志
     *
     * @param operationType 操作类型
     * @param fileId 文件ID
     * @param fileName 文件名
     * @param filePath 文件路径
     * @param fileSize 文件大小
     * @param status 操作状态
     * @param operator 操作人
     * @param ip IP地址
     * @param remark 备注
     * @param changeContent 变更内容
     */
    void logOperation(String operationType, String fileId, String fileName, String filePath,
                     Long fileSize, String status, String operator, String ip,
                     String remark, String changeContent);

    /**
     * 记录成功操作日志
     *
     * @param operationType 操作类型
     * @param fileId 文件ID
     * @param fileName 文件名
     * @param fileSize 文件大小
     * @param filePath 文件路径
     * @param operator 操作人
     */
    void logSuccess(String operationType, String fileId, String fileName,
                   Long fileSize, String filePath, String operator);

    /**
     * 记录移动操作日志
     *
     * @param operationType 操作类型
     * @param fileId 文件ID
     * @param fileName 文件名
     * @param fileSize 文件大小
     * @param targetPath 目标路径
     * @param operator 操作人
     */
    void logMove(String operationType, String fileId, String fileName,
                Long fileSize, String targetPath, String operator);

    /**
     * 记录错误日志
     *
     * @param fileId 文件ID
     * @param fileName 文件名
     * @param error 错误信息
     */
    void logError(String fileId, String fileName, String error);
}
