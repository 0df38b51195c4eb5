/*
 * Describes one uploaded Excel file for a form and collects its sheets in sheetList, which starts
 * empty.
 */
package org.jeecg.modules.online.desform.vo.excel;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 业务表单Excel导入参数
 *
 */
@Data
public class DesignUploadExcelInfo {

    /**
     * 业务表单代码
     */
    private String designFormCode;
    /**
     * 文件编码
     */
    private String fileKey;
    /**
     * 文件名称
     */
    private String fileName;
    /**
     * sheet集合
     */
    List<DesignUploadExcelSheet> sheetList = new ArrayList<>();

    /**
     * Appends in call order, with no check for a repeated sheet name.
     */
    public void addSheet(DesignUploadExcelSheet sheet) {
        sheetList.add(sheet);
    }

}
