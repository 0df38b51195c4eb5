/*
 * Names five form table kinds as plain constants with no attached value.
 */
package org.jeecg.modules.extbpm.process.adapter.enums;

/**
 * desc: 表单的表类型
 */
public enum FormTableTypeEnums {

    table,plus,search,getMore,subEvent;

}
