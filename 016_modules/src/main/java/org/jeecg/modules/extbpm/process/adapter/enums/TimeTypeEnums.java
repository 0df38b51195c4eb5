/*
 * Names three timer time types as constants with no value beyond their names.
 */
package org.jeecg.modules.extbpm.process.adapter.enums;

/**
 * 定时器时间类型
 */
public enum TimeTypeEnums {
    timeDate,timeDuration,timeCycle
}
