/*
 * Carries the options of a form designer Excel import as a Lombok data bean. The two hand-written
 * getters turn raw fields into ready values: a null trigger flag counts as on, and the
 * colon-joined sheet name string becomes a set of names.
 */
package org.jeecg.modules.online.desform.vo.excel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import org.jeecg.common.util.oConvertUtils;

/**
 * 表单设计器的导入参数
 *
 */
@Data
public class DesignImportModel {
    /**
     * This is the delimiter getSheetNames splits on, so a sheet whose own name has a colon is read
     * as two names.
     */
    public static final String SHEET_NAME_SEPARATOR = ":";
    /**
     * 表单设计器的code
     */
    private String designFormCode;

    /**
     * 文件key
     */
    private String fileKey;

    /**
     * 导入的sheet名称，多个用冒号分隔
     */
    private String sheetName;

    /**
     * Excel字段与表单字段 关联关系
     */

    private Map<String, String> relationMap;

    /**
     * 是否启用重复数据检查
     */
    private Boolean duplicateCheckStatus;

    /**
     * 重复数据处理方式
     */
    private String duplicateDataHandle;

    /**
     * 重复数据判断依据（字段判断）
     */
    private String duplicateBasisField;

    /**
     * 导入完成后，是否触发流程
     */
    private Boolean triggerProcess;
    /**
     * 导入过程中，跳过错误的表格行
     */
    private Boolean skipErrorRow = false;


    /**
     * Because this method exists, Lombok writes no getter here. Null and true both give true, so
     * only an explicit false turns off triggering.
     */
    public boolean getTriggerProcess() {
        if (this.triggerProcess == null || this.triggerProcess.equals(true)) {
            return true;
        }
        return false;
    }

    /**
     * A new set is built on each call, so changing it leaves sheetName as it was. For example,
     * "A:B:A" gives {A, B}: duplicates merge and order is lost. Trailing empty parts are dropped
     * by split.
     */
    public Set<String> getSheetNames() {
        if (oConvertUtils.isEmpty(sheetName)) {
            return new HashSet<>();
        }
        String[] sheetNames = sheetName.split(SHEET_NAME_SEPARATOR);
        return new HashSet<>(Arrays.asList(sheetNames));
    }
}
