/*
 * Describes one uploaded Excel file for a form: its code, key and name, plus its sheets collected
 * in order of addition.
 */
package org.jeecg.modules.online.desform.vo.excel;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Excel 导入来源文件
 *
 */
@Data
public class DesignUploadExcelInfo {

    private String designFormCode;

    private String fileKey;

    private String fileName;

    List<DesignUploadExcelSheet> sheetList = new ArrayList<>();

    /**
     * The list starts empty, so sheets can be added without creating it first.
     */
    public void addSheet(DesignUploadExcelSheet sheet) {
        this.sheetList.add(sheet);
    }
}
