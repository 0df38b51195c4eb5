/*
 * Describes one uploaded Excel file by form code, file key and name, and collects its sheets,
 * which callers append one at a time through addSheet.
 */
package org.jeecg.modules.online.desform.vo.excel;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * @Description: 上传文件信息
 */
@Data
public class DesignUploadExcelInfo {

    /**
     * desform编码
     */
    private String designFormCode;

    /**
     * 文件标识
     */
    private String fileKey;

    /**
     * 文件名
     */
    private String fileName;

    /**
     * sheet集合
     */
    List<DesignUploadExcelSheet> sheetList = new ArrayList<>();

    /**
     * Appends with no null or duplicate check, so sheets keep their call order.
     */
    public void addSheet(DesignUploadExcelSheet sheet) {
        sheetList.add(sheet);
    }
}
