/*
 * Assigns four query modes the integer codes 1 to 4, which getType returns for each constant.
 */
package org.jeecg.modules.extbpm.process.adapter.enums;

/**
 * desc:查询数据
 *  单表
 *  更多
 *  联动
 *  plus
 */
public enum SelectTypeEnums {

    /**
     * The parentheses split across lines still give table the code 1.
     */
    table(1
    )
    ,
    more_data(2)
    ,
    link_field(3)
    ,
    plus(4);

    private Integer type;
    SelectTypeEnums(Integer type) {
        this.type = type;
    }
    public Integer getType() {
        return type;
    }
}
