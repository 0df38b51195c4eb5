package org.jeecg.modules.jmreport.common.constant;

/**
 * 报表工具类 - 专属属性 key 常量
**/
public class ReportPropertyKeys {

    // ==================== 下拉搜索配置 ====================
    /**
     * 下拉搜索分页大小
     */
    public static final String selectSearchPageSizeKey = "selectSearchPageSize";

    // ==================== 排序方向 ====================
    /**
     * 排序的 key
     */
    public static final String orderKey = "order";

    /**
     * 升序标记
     */
    public static final String ascKey = "asc";

    /**
     * 降序标记
     */
    public static final String descKey = "desc";

    // ==================== 表单验证规则 ====================
    /**
     * 必填项验证规则 key
     */
    public static final String requiredKey = "required";

    // ==================== 树形选择 ====================
    /**
     * 树形多选开关的 key
     */
    public static final String treeMultipleKey = "treeMultiple";

    // ==================== 字典数据源 ====================
    /**
     * 字典数据源 key
     */
    public static final String dictDbSourceKey = "dictDbSource";
}
