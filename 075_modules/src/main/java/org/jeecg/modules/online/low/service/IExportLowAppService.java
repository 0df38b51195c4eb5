/*
 * Declares export of the low-code apps named in appIds as a download called zipName written to the
 * servlet response, and import of apps from an uploaded file using a data type and import mode.
 */
package org.jeecg.modules.online.low.service;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

public interface IExportLowAppService {
    void exportLowApp(String appIds,String zipName,HttpServletResponse response);

    /**
     * 导入低代码应用
     *
     * @param file        文件
     * @param inputType   导入数据类型
     * @param importModel 导入模式
     */
    void importLowApp(MultipartFile file, String inputType, String importModel);

    /**
     * Batch form of exportLowApp, taking the same arguments.
     */
    void batchExportLowApp(String appIds,String zipName,HttpServletResponse response);

    void importBatchLowApp(MultipartFile file, String inputType, String importModel);

}
