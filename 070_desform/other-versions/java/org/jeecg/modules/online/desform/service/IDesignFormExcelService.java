/*
 * Declares Excel export and import for form data. getDataWorkbook builds a POI Workbook for a form
 * and user, uploadExcel reads an uploaded file for a form code into DesignUploadExcelInfo, and
 * doImportData performs the import described by a DesignImportModel.
 */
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
 * <p>
 *  导入导出服务接口类
 */
public interface IDesignFormExcelService {

    Workbook getDataWorkbook(DesignForm table, DesignExportModel params, String userName);

    DesignUploadExcelInfo uploadExcel(MultipartFile file, String code) throws IOException;

    /**
     * Declares plain Exception, so callers must handle a checked exception.
     */
    Result<?> doImportData(DesignImportModel importModel) throws Exception;
}
