/*
 * Lombok bean holding the target form code, the uploaded file key and the field-to-Excel-header
 * mapping for an import.
 */
package org.jeecg.modules.online.desform.vo.excel;

import java.util.Map;

import lombok.Data;

@Data
public class DesignImportModel {

    /**
     * 设计器表单编码
     */
    private String designFormCode;

    /**
     * 上传文件标识
     */
    private String fileKey;

    /**
     * 上传文件字段 和 excel head的对应关系
     */
    private Map<String, String> relationMap;
}
