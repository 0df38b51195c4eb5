/*
 * Carries a form-data export request as a Lombok bean with generated accessors; only the
 * super-query getter is hand-written.
 */
package org.jeecg.modules.online.desform.vo.excel;

import java.util.Map;

import lombok.Data;
import org.jeecg.common.util.oConvertUtils;

@Data
public class DesignExportModel {
    /** 设计器表单编码 */
    private String code;

    /** 视图编码 */
    private String listViewId;

    /** 导出的字段 */
    private String fieldKeyString;

    /** 是否导出汇总行 */
    private Boolean showSummary;

    /** 导出的子表 */
    private String subTables;

    /** 导出方式 */
    private String exportType;

    /** 高级查询条件 */
    private String superQuery;

    /** 查询条件 */
    private Map<String, String[]> parameterMap;

    /** 选中的数据id */
    private String selectedIds;

    /** 高级查询条件为空时返回空JSON对象 */
    public String getSuperQuery() {
        // A null or empty condition becomes the empty JSON object "{}", so callers always get a
        // string that parses as JSON.
        if (oConvertUtils.isEmpty(superQuery)) {
            return "{}";
        }
        return superQuery;
    }
}
