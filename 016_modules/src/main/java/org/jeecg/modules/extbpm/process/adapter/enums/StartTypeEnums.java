/*
 * Lists nine process trigger kinds as bare constants without codes.
 */
package org.jeecg.modules.extbpm.process.adapter.enums;

/**
 * @Description:触发方式enum
 */
public enum StartTypeEnums {

    manual,tableEvent,timerEvent,signal,message,buttonEvent,subEvent
    ,userEvent,dateFieldEvent

}
