/*
 * Holds one sheet's name and its data, a map from Integer keys to lists of cell strings.
 */
package org.jeecg.modules.online.desform.vo.excel;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * @Description: 导入临时文件和sheet信息
 */
@Data
public class DesignUploadExcelSheet {

    /**
     * sheet名称
     */
    private String sheetName;

    /**
     * sheet值
     */
    private Map<Integer, List<String>> sheetData;

    public DesignUploadExcelSheet() {
    }

    /**
     * Leaves sheetData null until a setter fills it.
     */
    public DesignUploadExcelSheet(String sheetName) {
        this.sheetName = sheetName;
    }
}
