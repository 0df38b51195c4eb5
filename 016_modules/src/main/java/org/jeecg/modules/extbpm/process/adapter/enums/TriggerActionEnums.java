/*
 * Maps four signal trigger actions to strings returned by getAction; add_update combines two as
 * "add|update".
 */
package org.jeecg.modules.extbpm.process.adapter.enums;

/**
 * desc: 信号触发事件动作类型
 */

public enum TriggerActionEnums {

    add("add"),add_update("add|update"),update("update"),delete("delete");

    private String action;
    TriggerActionEnums(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

}
