/*
 * Holds the options for importing spreadsheet rows into a design form: the file key, sheet
 * selection, column mapping, duplicate handling, process triggering and error-row skipping, with
 * two hand-written getters that turn raw fields into usable values.
 */
package org.jeecg.modules.online.desform.vo.excel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import org.jeecg.common.util.oConvertUtils;

@Data
public class DesignImportModel {
    public static final String SHEET_NAME_SEPARATOR = ":";
    private String designFormCode;
    private String fileKey;
    private String sheetName;
    private Map<String, String> relationMap;
    private Boolean duplicateCheckStatus;
    private String duplicateDataHandle;
    private String duplicateBasisField;

    private Boolean triggerProcess;

    private Boolean skipErrorRow = false;

    /**
     * A null value counts as true; only an explicit false returns false.
     */
    public boolean getTriggerProcess() {
        if (triggerProcess != null && !triggerProcess.equals(true)) {
            return false;
        }
        return true;
    }

    /**
     * Splits sheetName on the colon into a set, so "A:B:A" gives {A, B}. Trailing empty pieces are
     * dropped, so "A:" gives {A}.
     */
    public Set<String> getSheetNames() {
        if (oConvertUtils.isEmpty(sheetName)) {
            return new HashSet<>();
        }
        String[] split = sheetName.split(SHEET_NAME_SEPARATOR);
        return new HashSet<>(Arrays.asList(split));
    }
}
