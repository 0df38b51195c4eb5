package org.jeecg.modules.online.desform.mongo.constant;

/**
 * @Description: 设计器设置参数
 */
public interface DesformSettingConst {

    /**
     * 用户授权字段-全部人
     */
    Integer USER_AUTH_ALL = 1;

    /**
     * 用户授权字段-填报人
     */
    Integer USER_AUTH_ADMIN = 2;

    /**
     * 视图授权字段-全部视图可见
     */
    Integer VIEW_AUTH_ALL = 1;

    /**
     * 视图授权字段-自定义设置可见视图
     */
    Integer VIEW_AUTH_SET = 2;
}
