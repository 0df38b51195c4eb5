/*
 * Holds the parameters of one form-data export request; Lombok generates the accessors for every
 * field except superQuery, whose getter is written by hand.
 */
package org.jeecg.modules.online.desform.vo.excel;

import java.util.Map;

import lombok.Data;

import org.jeecg.common.util.oConvertUtils;

/**
 * 业务表单导出
 *
 */
@Data
public class DesignExportModel {
    private String code;
    /**
     * 列表授权的字段
     */
    private String listViewId;
    /**
     * 导出的字段
     */
    private String fieldKeyString;
    /**
     * 导出合计
     */
    private Boolean showSummary;
    /**
     * 子表标识，isSubTable，noSubTable
     */
    private String subTables;
    /**
     * 是否全部导出 all：导出全部;curr:当前页;
     */
    private String exportType;
    /**
     * 高级查询条件
     */
    private String superQuery;
    /**
     * 导出查询条件
     */
    private Map<String, String[]> parameterMap;
    /**
     * 选中导出的行id
     */
    private String selectedIds;

    public String getSuperQuery() {
        // When superQuery is judged empty, the getter returns "{}", an empty JSON object, rather
        // than null or blank text.
        if (oConvertUtils.isEmpty(superQuery)) {
            return "{}";
        }

        return superQuery;
    }
}
