/*
 * Names the data actions a form may perform, each mapped to a string; add_update joins both
 * actions as "add|update".
 */
package org.jeecg.modules.extbpm.process.adapter.enums;

/**
 * 表单执行动作
 */
public enum DataAction {
    /**
     * 仅增加
     */
    add("add"),
    /**
     * 增加和修改
     */
    add_update("add|update"),
    /**
     * 仅修改
     */
    update("update"),
    /**
     * 仅删除
     */
    delete("delete");

    private String action;

    DataAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return this.action;
    }
}
