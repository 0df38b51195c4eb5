/*
 * Carries the parameters of a form designer list export as a Lombok data bean. Only the super
 * query getter is written by hand, so it replaces the generated one and turns an empty value into
 * an empty JSON object.
 */
package org.jeecg.modules.online.desform.vo.excel;

import java.util.Map;

import lombok.Data;
import org.jeecg.common.util.oConvertUtils;

/**
 * 表单设计器的导出参数
 *
 */
@Data
public class DesignExportModel {
    /**
     * 表单设计器的code
     */
    private String code;
    /**
     * 列表的id
     */
    private String listViewId;
    /**
     * 勾选导出的字段
     */
    private String fieldKeyString;
    /**
     * 是否显示汇总
     */
    private Boolean showSummary;
    /**
     * 导出数据时 子表的别名
     */
    private String subTables;
    /**
     * 导出类型
     */
    private String exportType;

    /**
     * 高级查询信息，为空时返回 "{}"
     */
    private String superQuery;

    /**
     * 表单query参数
     */
    private Map<String, String[]> parameterMap;

    /**
     * 勾选行的id
     */
    private String selectedIds;

    /**
     * Whatever oConvertUtils.isEmpty treats as empty, such as null, comes back as the text "{}".
     * Callers that parse it then get an empty JSON object instead of a blank string.
     */
    public String getSuperQuery() {
        if (oConvertUtils.isEmpty(superQuery)) {
            return "{}";
        }
        return superQuery;
    }
}
