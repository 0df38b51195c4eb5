/*
 * Lists record-level access levels, from full edit rights down to view-only, each as a stored type
 * string and a label, tagged with dictionary code easyAuthRecord.
 */
package org.jeecg.modules.online.low.enums;

import java.util.ArrayList;
import java.util.List;

import org.jeecg.common.system.annotation.EnumDict;
import org.jeecg.common.system.vo.DictModel;

@EnumDict("easyAuthRecord")
public enum EasyAuthRecordEnum {
    RAUA("read_all_update_all", "可查看、编辑、删除所有记录"),
    RAUM("read_all_update_myself", "可查看所有记录，但只能编辑、删除自己拥有的记录"),
    RJUM("read_join_update_myself", "可查看加入的，只能编辑、删除自己拥有的记录"),
    READONLY("readonly", "对所有记录只有查看权限");

    // 数据权限类型
    String type;
    // 注释
    String note;

    EasyAuthRecordEnum(String type, String note) {
        this.type = type;
        this.note = note;
    }

    /**
     * The dictionary value is the type string, not the constant name, so READONLY yields readonly
     * and RAUA yields read_all_update_all; order follows declaration.
     */
    public static List<DictModel> getDictList() {
        List<DictModel> list = new ArrayList<>();
        DictModel model = null;
        for (EasyAuthRecordEnum eare : EasyAuthRecordEnum.values()) {
            model = new DictModel();
            model.setValue(eare.getType());
            model.setText(eare.getNote());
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

    public String getType() {
        return type;
    }

    /**
     * Setting type on a shared constant changes the value every later getDictList call emits.
     */
    public void setType(String type) {
        this.type = type;
    }
}
