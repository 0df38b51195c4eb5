package org.jeecg.modules.extbpm.process.adapter.enums;

/**
 * 按钮类型
 */
public enum ButtonType {
    /**
     * 表格
     */
    table,
    /**
     * 加号按钮
     */
    plus,
    /**
     * 搜索按钮
     */
    search,
    /**
     * 获取多条数据按钮
     */
    getMore,
    /**
     * 发起子流程
     */
    subEvent;
}
