/*
 * Lists table-level operations, including import, export and batch, each as an operation key
 * ending in _table plus a label, tagged with dictionary code superAuthOptTable.
 */
package org.jeecg.modules.online.low.enums;

import java.util.ArrayList;
import java.util.List;

import org.jeecg.common.system.annotation.EnumDict;
import org.jeecg.common.system.vo.DictModel;

@EnumDict("superAuthOptTable")
public enum SuperAuthOptTableEnum {
    SHARE("share_table", "分享"),
    IMPORT("import_table", "导入"),
    EXPORT("export_table", "导出"),
    COMMENT("comment_table", "讨论"),
    LOG("log_table", "日志"),
    BATCH("batch_table", "批量操作");


    // 操作键
    String opKey;
    // 注释
    String note;

    SuperAuthOptTableEnum(String opKey, String note) {
        this.opKey = opKey;
        this.note = note;
    }

    /**
     * Returns a new list per call, one entry per constant in declaration order, so BATCH gives
     * batch_table / 批量操作 as the last entry.
     */
    public static List<DictModel> getDictList() {
        List<DictModel> list = new ArrayList<>();
        DictModel model = null;
        for (SuperAuthOptTableEnum saote : SuperAuthOptTableEnum.values()) {
            model = new DictModel();
            model.setValue(saote.getOpKey());
            model.setText(saote.getNote());
            list.add(model);
        }
        return list;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getOpKey() {
        return opKey;
    }

    /**
     * Changing opKey on the shared constant alters every later dictionary list.
     */
    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }
}
