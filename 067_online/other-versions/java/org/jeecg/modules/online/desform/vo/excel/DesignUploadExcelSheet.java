/*
 * Holds one sheet of an uploaded Excel file: its name and its data as integer-keyed lists of
 * strings.
 */
package org.jeecg.modules.online.desform.vo.excel;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * excel文件的一个sheet页数据
 *
 */
@Data
public class DesignUploadExcelSheet {

    public DesignUploadExcelSheet() {
    }

    public DesignUploadExcelSheet(String sheetName) {
        this.sheetName = sheetName;
    }

    private String sheetName;

    private Map<Integer, List<String>> sheetData;

}
