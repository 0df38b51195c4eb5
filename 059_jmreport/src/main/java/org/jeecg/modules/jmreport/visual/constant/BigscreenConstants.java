/*
 * Shared constants for the big-screen module: the admin username, token header and parameter
 * names, Redis key formats, category mutation paths and a URL template.
 */
package org.jeecg.modules.jmreport.visual.constant;

/**
 * 大屏编辑器相关常量
 */
public interface BigscreenConstants {

    Boolean ENABLED = true;

    /**
     * 管理员用户名
     */
    String ADMIN_USERNAME = "admin";

    /**
     * 分类相关修改操作URL
     */
    String[] CATEGORY_MUTATION_URLS = new String[] {
            "/bigscreen/category/save",
            "/bigscreen/category/update",
            "/bigscreen/category/remove"
    };

    /**
     * 大屏前台请求token头部字段名称
     */
    String TOKEN_HEADER = "X-Access-Token";

    String ENCODED_SECRET = "e3e3XizseZqEy60FBEPwZv2PPj0YWeNCg/qkKdIXH87vKjfFihecoBb6koVRxxVfwzx+V/Qq/xzwTXaG8NtDVg==";

    /**
     * token参数key值
     */
    String TOKEN_PARAM = "token";

    /**
     * A String.format template whose single %s takes the code placed before _full.
     */
    String GEO_BOUND_URL_FORMAT = "https://geo.datav.aliyun.com/areas_v2/bound/geojson?code=%s_full";

    /**
     * 大屏数据源连接错误缓存Key
     */
    String DB_ERROR_KEY_FORMAT = "bigscreen:error:dbconn:%s";

    /**
     * 大屏数据源连接测试缓存Key
     */
    String DB_TEST_KEY_FORMAT = "bigscreen:test:dbconn:%s";

    /**
     * 大屏编辑器模块名称
     */
    String MODULE_NAME = "bigscreen";

}
