/*
 * Names five system variables as bare constants, identified only by name.
 */
package org.jeecg.modules.extbpm.process.adapter.enums;

/**
 * desc: 系统变量
 */
public enum SystemVariableEnums {

    nowDate,dataSourceId,executeId,second,millisecond

}
