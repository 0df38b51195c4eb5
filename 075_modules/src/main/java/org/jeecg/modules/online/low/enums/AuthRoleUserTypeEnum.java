/*
 * Lists the ways a permission or role can be assigned, pairing each with the table its targets
 * come from and a label, tagged with dictionary code authRoleUserType.
 */
package org.jeecg.modules.online.low.enums;

import java.util.ArrayList;
import java.util.List;

import org.jeecg.common.system.annotation.EnumDict;
import org.jeecg.common.system.vo.DictModel;

/**
 * 权限、角色指定方式枚举
 */
@EnumDict("authRoleUserType")
public enum AuthRoleUserTypeEnum {
    USER("sys_user", "人员"),
    DEPART("sys_depart", "部门"),
    ROLE("sys_role", "组织角色"),
    POSITION("sys_position", "职位");

    // 来源库表
    String table;
    // 注释
    String note;

    AuthRoleUserTypeEnum(String table, String note) {
        this.table = table;
        this.note = note;
    }

    /**
     * Builds a new list on each call, one entry per constant in declaration order, so USER becomes
     * value sys_user, text 人员.
     */
    public static List<DictModel> getDictList() {
        List<DictModel> list = new ArrayList<>();
        DictModel model = null;
        for (AuthRoleUserTypeEnum arute : AuthRoleUserTypeEnum.values()) {
            model = new DictModel();
            model.setValue(arute.getTable());
            model.setText(arute.getNote());
            list.add(model);
        }
        return list;
    }

    public String getTable() {
        return table;
    }

    /**
     * Setters change the shared constant for the whole JVM, and later getDictList calls return the
     * changed value.
     */
    public void setTable(String table) {
        this.table = table;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
