/*
 * Lists two ways of adding records, one at a time or several chosen together, each with an integer
 * code.
 */
package org.jeecg.modules.extbpm.process.adapter.enums;

/**
 * 添加方式
 */
public enum AddMode {
    /**
     * 添加一条
     */
    add_one(1),
    /**
     * 选择添加多条
     */
    add_more(2);

    private Integer type;

    AddMode(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return this.type;
    }
}
