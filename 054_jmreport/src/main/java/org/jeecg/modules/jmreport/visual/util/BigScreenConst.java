package org.jeecg.modules.jmreport.visual.util;

/**
 * @Description: 大屏常量
 */

public interface BigScreenConst {

    /**
     * 操作分类开关。true:开启  false:关闭。
     */
    Boolean OPERATOR_STATUS = true;

    /**
     * 允许操作的用户
     */
    String OPERATOR_USERS = "admin";

    /**
     * 受控路径，只有允许操作的用户才可访问
     */
    String[] OPERATOR_PATHS = {"/bigscreen/category/save","/bigscreen/category/update","/bigscreen/category/remove"};

}
