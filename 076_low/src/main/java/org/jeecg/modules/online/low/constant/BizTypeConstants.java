package org.jeecg.modules.online.low.constant;

/**
 * 更改的源头常量值
 */
public interface BizTypeConstants {

    /**
     * 应用菜单分组类型
     */
    String GROUP_TYPE = "group";

    /**
     * 在线表单类型
     */
    String CGFORM_TYPE = "cgform";

    /**
     * 表单设计器类型
     */
    String DESFORM_TYPE = "desform";

    /**
     * 工作表单
     */
    String FORM_TYPE = "form";

    /**
     * 门户类型
     */
    String DRAG_TYPE = "drag";

    /**
     * 在线报表类型
     */
    String CGREPORT_TYPE = "cgreport";

    /**
     * 图形报表类型
     */
    String GRAPHREPORT_TYPE = "graphreport";

    /**
     * 积木报表类型
     */
    String JIMUREPORT_TYPE = "jimureport";

    /**
     * 流程类型
     */
    String PROCESS_TYPE = "process";

}
