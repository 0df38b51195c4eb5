/*
 * String codes for the kinds of design item in the low-code module, covering groups, online and
 * designed forms, drag pages, reports and processes, compared against stored type values.
 */
package org.jeecg.modules.online.low.constant;

public interface DesignTypes {

    /** 分组 */
    String GROUP_TYPE = "group";
    /** 在线表单 */
    String CGFORM_TYPE = "cgform";
    /** 表单设计器 */
    String DESFORM_TYPE = "desform";
    /** 低代码表单 */
    String FORM_TYPE = "form";
    /** 拖拽页面 */
    String DRAG_TYPE = "drag";
    /** 在线报表 */
    String CGREPORT_TYPE = "cgreport";
    /** 图形报表 */
    String GRAPHREPORT_TYPE = "graphreport";
    /** 智能报表 */
    String JIMUREPORT_TYPE = "jimureport";
    /** 流程 */
    String PROCESS_TYPE = "process";


}
