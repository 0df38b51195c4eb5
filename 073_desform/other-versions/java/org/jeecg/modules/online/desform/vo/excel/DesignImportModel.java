/*
 * Holds the parameters for importing an Excel file into a form: the target form code, the uploaded
 * file key, the sheets to read, the column-to-field mapping, the duplicate-handling options, and
 * nested models for sub-table imports. Lombok @Data generates the plain accessors, and the two
 * hand-written getters supply defaults for the trigger flag and for the sheet list.
 */
package org.jeecg.modules.online.desform.vo.excel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import org.jeecg.common.util.oConvertUtils;

/**
 * 设计器 excel - 导入参数模型
 */
@Data
public class DesignImportModel {
    
    public static final String SHEET_NAME_SEPARATOR = ":";

    private String designFormCode; // 设计器编码
    private String fileKey; // 文件key
    private String sheetName; // sheetName（多个以 : 分隔）
    private Map<String,String> relationMap; // excel列与字段对应关系 key:字段列明, value:excel头部列明

    private Boolean duplicateCheckStatus; //是否进行重复性检测
    private String duplicateDataHandle; //重复数据配置
    private String duplicateBasisField; //重复数据判定字段
    private Boolean triggerProcess; //是否触发流程

    /**
     * Defaults to false, so a row error stops the import unless the caller asks for it to be
     * skipped.
     */
    private Boolean skipErrorRow = false; // 导入时是否跳过错误行

    private boolean isSubTable; // 是否是子表导入 true：子表
    private Map<String, DesignImportModel> subRelationMap; // 子表导入关系
    private Map<String,String> matchFields; // 匹配字段
    private String subTableKey; // 子表KEY
    
    /**
     * 是否触发流程 注意：默认true
     * @return true/false
     */
    public boolean getTriggerProcess() {
        // Only an explicit false turns this off; a null (unset) value and true both give true.
        if (triggerProcess != null && !triggerProcess.equals(true)) {
            return false;
        }
        return true;
    }

    /**
     * 获取sheetNames (从原有sheetName解析)
     * @return sheetNames
     */
    public Set<String> getSheetNames() {
        // A name that oConvertUtils.isEmpty treats as empty gives a new empty set rather than
        // null.
        if (oConvertUtils.isEmpty(sheetName)) {
            return new HashSet<>();
        }

        // For example, "a:b:a" splits into a, b, a and becomes the set {a, b}, because the set
        // drops the duplicate.
        String[] names = sheetName.split(SHEET_NAME_SEPARATOR);
        return new HashSet<>(Arrays.asList(names));
    }
}
