/*
 * Gives each of three actions for a next node with no handler a fixed integer code, 1 through 3,
 * which getType returns.
 */
package org.jeecg.modules.extbpm.process.adapter.enums;

/**
 * desc: 下一节点无处理人操作
 *  1跳过
 *  2转交领导
 *  3转交管理员
 */
public enum  NoHanderEnums {

    skip(1)
    ,
    leaders(2)
    ,
    manager(3);

    private Integer type;
    NoHanderEnums(Integer type) {
        this.type = type;
    }
    public Integer getType() {
        return type;
    }
}
