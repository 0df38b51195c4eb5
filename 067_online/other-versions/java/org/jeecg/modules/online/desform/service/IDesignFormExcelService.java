package org.jeecg.modules.online.desform.service;

import java.io.IOException;

import org.apache.poi.ss.usermodel.Workbook;
import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.vo.excel.DesignExportModel;
import org.jeecg.modules.online.desform.vo.excel.DesignImportModel;
import org.jeecg.modules.online.desform.vo.excel.DesignUploadExcelInfo;
import org.springframework.web.multipart.MultipartFile;

/**
 * @Description 表单-数据导入导出服务
 */
public interface IDesignFormExcelService {

    /**
     * @Description: 根据表单Code以及导出条件生成excel
     * @param designForm
     * @param exportModel
     * @param desformCode
     */
    Workbook getDataWorkbook(DesignForm designForm, DesignExportModel exportModel, String desformCode);

    /**
     * 根据表单Code以及导出条件生成excel
     * @param sheetIndex
     * @param designForm
     * @param exportModel
     * @param desformCode
     * @return
     */
    Workbook getDataSheetWorkbook(int sheetIndex, DesignForm designForm, DesignExportModel exportModel, String desformCode);

    /**
     * 上传excel并预览
     * @param file
     * @param desformCode
     * @return
     */
    DesignUploadExcelInfo uploadExcel(MultipartFile file, String desformCode) throws IOException;

    /**
     * 执行导入
     * @param importModel
     * @return
     * @throws Exception
     */
    Result<?> doImportData(DesignImportModel importModel) throws Exception;

}
