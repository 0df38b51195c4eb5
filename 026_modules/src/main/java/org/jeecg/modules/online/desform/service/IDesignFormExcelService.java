/*
 * Declares Excel export and import of form data on Apache POI Workbook and Spring MultipartFile.
 * It covers building workbooks from a DesignForm and export settings, reading an uploaded file for
 * a form given by id or code, and running the import.
 */
package org.jeecg.modules.online.desform.service;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.poi.ss.usermodel.Workbook;
import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.vo.excel.DesignExportModel;
import org.jeecg.modules.online.desform.vo.excel.DesignImportModel;
import org.jeecg.modules.online.desform.vo.excel.DesignUploadExcelInfo;
import org.springframework.web.multipart.MultipartFile;

/**
 * @Description: 在线表单-Excel导入导出Service
 */
public interface IDesignFormExcelService {

    Workbook getDataWorkbook(DesignForm designForm, DesignExportModel exportModel, String viewIdOrApiUrl) throws UnsupportedEncodingException;

    /**
     * Takes an extra int argument and, unlike getDataWorkbook, declares no checked exception.
     */
    Workbook getDataSheetWorkbook(int i, DesignForm designForm, DesignExportModel exportModel, String viewIdOrApiUrl);

    DesignUploadExcelInfo  uploadExcel(MultipartFile file, String desformIdOrCode) throws IOException;

    Result<?> doImportData(DesignImportModel importModel) throws Exception;
}
