/*
 * Holds the name and cell data of one Excel sheet, with each row's cell values keyed by row
 * number.
 */
package org.jeecg.modules.online.desform.vo.excel;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Excel Sheet页信息
 *
 */
@Data
public class DesignUploadExcelSheet {
    /**
     * sheet名称
     */
    private String sheetName;
    /**
     * sheet页数据
     * key：行号
     * value：行数据集合
     */
    private Map<Integer, List<String>> sheetData;

    public DesignUploadExcelSheet() {

    }

    /**
     * sheetData stays null until its setter is called.
     */
    public DesignUploadExcelSheet(String sheetName) {
        this.sheetName = sheetName;
    }
}
