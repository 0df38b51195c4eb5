package org.jeecg.modules.extbpm.process.adapter.enums;

//定时器类型
public enum TimerType {

    /**
     * 时间日期
     */
    timeDate,
    /**
     * 持续时间
     */
    timeDuration,
    /**
     * 循环
     */
    timeCycle
}
