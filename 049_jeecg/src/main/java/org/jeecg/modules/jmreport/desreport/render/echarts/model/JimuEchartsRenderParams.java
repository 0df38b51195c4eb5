/*
 * Holds the input for one chart render, with Lombok generating accessors for these package-private
 * fields.
 */
package org.jeecg.modules.jmreport.desreport.render.echarts.model;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

@Data
public class JimuEchartsRenderParams {

    /** 宽度 */
    int width = 400;

    /** 高度 */
    int height = 300;

    /** Echarts图表配置 */
    JSONObject config;

    /** 背景配置 */
    JSONObject background;

    /** 数据配置 */
    JSONObject dataConfig;
    /**
     * Starts null like the other JSON fields; only width and height have defaults.
     */
    JSONObject queryParam;
}
