package org.jeecg.modules.jmreport.desreport.render.handler;

import com.alibaba.fastjson.JSONObject;

import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;

/**
 * 单元格DB数据处理
 */
public interface DbDataHandler {

    /**
     * 当前单元格是否可以执行相关处理
     *
     * @param reportMeta 当前自定义报表类型
     * @param row        单元格对象
     * @return boolean
     */
    boolean accepts(RenderInfo reportMeta, JSONObject row);

    /**
     * 处理数据(比如$[dataSetname.text]或者$[data.text])
     *
     * @param value     当前单元格值
     * @param rowIndex  当前索引下标（不包括vertical方式的转置）
     * @param rowKey    当前单元格字段（如$[dataSet.d1]即为d1）
     * @param row       当前单元单元数据对象
     * @param lastIndex 已渲染单元格json集合数据
     * @return 返回当前value值
     */
    default String formatContent(String value, Integer rowIndex, String rowKey, JSONObject row, JSONObject lastIndex) {
        return null;
    }

    /**
     * 单元格数据处理
     *
     * @param renderInfo 渲染配置信息
     * @param row        单元格对象
     * @return com.alibaba.fastjson.JSONObject
     */
    JSONObject processRow(RenderInfo renderInfo, JSONObject row);

    /**
     * 设置当前数据集数据（rows）
     *
     * @param reportDbInfo 数据库扩展信息
     * @return 当前数据集数据对象
     */
    Object loadData(ReportDbInfo reportDbInfo);

    /**
     * 根据当前字段值匹配表达式，提取数据键
     *
     * @param k 当前字段
     * @return String
     */
    default String extractKey(String k) {
        return RegexMatches.extractGroup(k, 1);
    }

    /**
     * 组合单元格数据集处理
     *
     * @param renderInfo    渲染配置信息
     * @param row           单元格对象
     * @param lastRow       单元格下一行对象
     * @param rowIndex      当前索引下标（不包括vertical方式的转置）
     * @return com.alibaba.fastjson.JSONObject
     */
    default JSONObject handleDynamicRow(RenderInfo renderInfo, JSONObject row, JSONObject lastRow, Integer rowIndex) {
        return lastRow;
    }
}
