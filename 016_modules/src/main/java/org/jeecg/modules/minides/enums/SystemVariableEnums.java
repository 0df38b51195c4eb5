/*
 * Seven constants with no fields; renaming one changes the variable value it matches.
 */
package org.jeecg.modules.minides.enums;

/**
 * 简易流程的系统变量（枚举名即变量的值）
 */
public enum SystemVariableEnums {
    nowDate, nowTime, second, millisecond, dataSourceId, executeId, loginUser
}
