/*
 * Lists per-record operations such as share, comment or log, each as an operation key ending in
 * _record plus a label, tagged with dictionary code superAuthOptRecord.
 */
package org.jeecg.modules.online.low.enums;

import java.util.ArrayList;
import java.util.List;

import org.jeecg.common.system.annotation.EnumDict;
import org.jeecg.common.system.vo.DictModel;

@EnumDict("superAuthOptRecord")
public enum SuperAuthOptRecordEnum {
    SHARE("share_record", "分享"),
    COMMENT("comment_record", "讨论"),
    PRINT("print_record", "系统打印"),
    DOWNLOAD("download_record", "附件下载"),
    LOG("log_record", "日志");

    // 操作键
    String opKey;
    // 注释
    String note;

    SuperAuthOptRecordEnum(String opKey, String note) {
        this.opKey = opKey;
        this.note = note;
    }

    /**
     * Returns a new list per call, in declaration order, using opKey as value, so SHARE gives
     * share_record, not share as in the easyAuthOperation dictionary.
     */
    public static List<DictModel> getDictList() {
        List<DictModel> list = new ArrayList<>();
        DictModel model = null;
        for (SuperAuthOptRecordEnum saore : SuperAuthOptRecordEnum.values()) {
            model = new DictModel();
            model.setValue(saore.getOpKey());
            model.setText(saore.getNote());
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
