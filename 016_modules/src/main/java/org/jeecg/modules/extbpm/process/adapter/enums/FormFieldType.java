/*
 * Numbers four kinds of node form field, table, more data, linked field and plus, as integer codes
 * 1 to 4.
 */
package org.jeecg.modules.extbpm.process.adapter.enums;

/**
 * 节点控件类型
 */
public enum FormFieldType {
    /**
     * 表格字段
     */
    table(1),
    /**
     * 获取更多数据字段
     */
    more_data(2),
    /**
     * 关联表字段
     */
    link_field(3),
    /**
     * 加号字段
     */
    plus(4);

    private Integer type;

    FormFieldType(Integer type) {
        this.type = type;
    }

    public Integer getType() {
        return this.type;
    }
}
