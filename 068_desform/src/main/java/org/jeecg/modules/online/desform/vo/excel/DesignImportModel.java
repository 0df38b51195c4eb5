/*
 * Carries the settings for importing an Excel file into a form: the header-to-field mapping, how
 * duplicates are handled, error skipping, and per-sheet child models in subRelationMap, each
 * itself a DesignImportModel. Lombok supplies the plain accessors, while two hand-written getters
 * interpret triggerProcess and sheetName.
 */
package org.jeecg.modules.online.desform.vo.excel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Data;

import org.jeecg.common.util.oConvertUtils;

/**
 * 业务表单Excel导入参数
 *
 */
@Data
public class DesignImportModel {

    /**
     * Delimiter between the sheet names packed into sheetName; getSheetNames splits on it.
     */
    public final static String SHEET_NAME_SEPARATOR = ":";
    /**
     * 业务表单代码
     */
    private String designFormCode;
    /**
     * 文件编码
     */
    private String fileKey;
    /**
     * sheet名称
     */
    private String sheetName;
    /**
     * 字段映射：key:表头名称value：字段名称
     */
    private Map<String, String> relationMap;
    /**
     * 重复数据检查状态
     */
    private Boolean duplicateCheckStatus;
    /**
     * 重复数据处理方式
     */
    private String duplicateDataHandle;
    /**
     * 重复数据判定依据字段
     */
    private String duplicateBasisField;
    /**
     * 是否触发流程
     */
    private Boolean triggerProcess;

    /**
     * true：出错跳过该条数据，不影响其他正常数据导入
     */
    private Boolean skipErrorRow = false;
    /**
     * 判断当前为子表
     */
    private boolean isSubTable;

    /**
     * 子表映射model
     */
    private Map<String, DesignImportModel> subRelationMap;

    /**
     * 子表中表头名称与字段名称的映射关系
     */
    private Map<String, String> matchFields;

    /**
     * 子表主表关联字段 关联字段中字段名称与映射关系中对应的字段值一致代表为同一条数据
     */
    private String subTableKey;

    /**
     * 是否触发流程，必须明确指定为false，才不触发流程，其他都是触发流程
     *
     * @return
     */
    public boolean getTriggerProcess() {
        // Only an explicit false disables the process trigger; both null and true give true.
        if (triggerProcess != null && !triggerProcess.equals(true)) {
            return false;
        }
        return true;
    }

    /**
     * 从sheetName中分割获取需要处理为我们需要处理的sheetName，为设计器的子表数据
     *
     * @return
     */
    public Set<String> getSheetNames() {
        // A null or empty sheetName gives an empty set rather than null.
        if (oConvertUtils.isEmpty(sheetName)) {
            return new HashSet<>();
        }

        // For example, "a:b:a" splits into a, b, a and becomes the set {a, b}, so duplicates are
        // dropped and order is lost.
        String[] sheetNames = sheetName.split(SHEET_NAME_SEPARATOR);
        return new HashSet<>(Arrays.asList(sheetNames));
    }
}
