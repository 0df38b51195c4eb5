package org.jeecg.modules.eoa.filemanage.service;

import com.baomidou.mybatisplus.extension.service.IService;

import javax.servlet.http.HttpServletResponse;

import org.jeecg.modules.eoa.filemanage.entity.EoaFile;

/**
 * <p>
 * 文件管理表 服务类
 * </p>
 *
 */
public interface IEoaFileService extends IService<EoaFile> {
    /**
     * 统一预览下载方法
     * @param filePath 文件路径
     * @param uploadpath 本地上传base.path
     * @param uploadType 云存储类型上传方式
     * @param response HttpServletResponse
     */
    void viewAndDownload(String filePath, String uploadpath, String uploadType, HttpServletResponse response);
}
