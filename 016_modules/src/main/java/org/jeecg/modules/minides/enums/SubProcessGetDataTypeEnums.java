/*
 * Its three names also appear, spelled the same, in FormTableTypeEnums.
 */
package org.jeecg.modules.minides.enums;

/**
 * 子流程启动时取数节点的类型（枚举名即节点类型）
 */
public enum SubProcessGetDataTypeEnums {
    search, getMore, getMoreUserDeptRole
}
