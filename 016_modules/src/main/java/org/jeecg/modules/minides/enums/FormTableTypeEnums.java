/*
 * Nine plain constants with no fields; renaming one changes the node-type value it matches.
 */
package org.jeecg.modules.minides.enums;

/**
 * 简易流程节点的表单数据类型（枚举名即节点类型的值）
 */
public enum FormTableTypeEnums {
    table, plus, search, getMore, subEvent, getMoreUserDeptRole, getUserDeptRole, userEvent, function
}
