package org.jeecg.modules.jmreport.desreport.render.echarts.model;

import com.alibaba.fastjson.JSONObject;

import lombok.Data;

/**
 * 渲染参数
 */
@Data
public class JimuEchartsRenderParams {

    //echarts width
    int width = 400;
    //echarts height
    int height = 300;
    //高级配置文件
    JSONObject config;
    //背景配置
    JSONObject background;
    //echarts数据转换json
    JSONObject dataConfig;
    //通用参数
    JSONObject queryParam;

}
