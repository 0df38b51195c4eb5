/*
 * Lists the operations that can be granted, each as an operation key and a label, tagged with
 * dictionary code easyAuthOperation; getDictList turns them into dictionary entries.
 */
package org.jeecg.modules.online.low.enums;

import java.util.ArrayList;
import java.util.List;

import org.jeecg.common.system.annotation.EnumDict;
import org.jeecg.common.system.vo.DictModel;

@EnumDict("easyAuthOperation")
public enum EasyAuthOperationEnum {
    ADD("add", "新增"),
    SHARE("share", "分享"),
    IMPORT("import", "导入"),
    EXPORT("export", "导出"),
    COMMENT("comment", "讨论"),
    PRINT("print", "系统打印"),
    DOWNLOAD("download", "附件下载"),
    LOG("log", "日志");

    // 操作键
    String opKey;
    // 注释
    String note;

    EasyAuthOperationEnum(String opKey, String note) {
        this.opKey = opKey;
        this.note = note;
    }

    /**
     * Returns a new list each call, one entry per constant in declaration order: value is opKey,
     * text is note, e.g. ADD gives add / 新增.
     */
    public static List<DictModel> getDictList() {
        List<DictModel> list = new ArrayList<>();
        DictModel model = null;
        for (EasyAuthOperationEnum eaoe : EasyAuthOperationEnum.values()) {
            model = new DictModel();
            model.setValue(eaoe.getOpKey());
            model.setText(eaoe.getNote());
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
     * Changing opKey on the shared constant alters what every later getDictList call returns.
     */
    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }
}
