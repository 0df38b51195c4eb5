/*
 * Maps the two data-adding modes to integer codes 1 and 2, which getType returns.
 */
package org.jeecg.modules.extbpm.process.adapter.enums;

/**
 * desc:添加数据类型
 *  1添加单条数据
 *  2添加多条数据
 */
public enum AddDataTypeEnums {

    add_one(1)
    ,
    add_more(2);

    private Integer type;
    AddDataTypeEnums(Integer type) {
        this.type = type;
    }
    public Integer getType() {
        return type;
    }
}
