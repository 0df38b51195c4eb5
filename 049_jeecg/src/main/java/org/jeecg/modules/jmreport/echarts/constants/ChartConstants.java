/*
 * String constants naming the keys and type codes of chart configuration JSON. They cover ECharts
 * option keys such as series, xAxis, axisLabel and itemStyle, and dataset keys such as dataId,
 * dataFilter and filterCount. They also cover chart type codes written as family and variant
 * joined by a dot, such as "bar.simple" or "scatter.bubble". The class holds only public static
 * final strings, with no methods and no state.
 */
package org.jeecg.modules.jmreport.echarts.constants;

/**
 * Some constant names differ from their values: data holds "dataType" while dataKey holds "data",
 * so the two must not be swapped. sql, files and api are the three data source kinds named in
 * their own comments. chartType is a separate key from type. linePrefix is "line." with a trailing
 * dot, a prefix of full line types such as lineMulti's "line.multi" rather than a type by itself.
 * pie, funnel, gauge, scatter, map and radar are bare family names without a variant.
 */
public class ChartConstants {
    /**
     * 数据
     */
    public static final String data = "dataType";
    /**数据库常量 */
    public static final String sql = "sql";
    /**文件常量 */
    public static final String files = "files";
    /**接口常量 */
    public static final String api = "api";
    /**
     * series
     */
    public static final String series = "series";

    /**
     * type
     */
    public static final String type = "type";

    /**
     * chartType，统一图表类型
     */
    public static final String chartType = "chartType";

    /**
     * color
     */
    public static final String color = "color";

    /**
     * colors
     */
    public static final String colors = "colors";

    /**
     * yAxis
     */
    public static final String yAxis = "yAxis";

    /**
     * xAxis
     */
    public static final String xAxis = "xAxis";

    /**
     * axisLine
     */
    public static final String axisLine = "axisLine";

    /**
     * axisTick
     */
    public static final String axisTick = "axisTick";

    /**
     * show
     */
    public static final String show = "show";

    /**
     * pie
     */
    public static final String pie = "pie";

    /**
     * funnel
     */
    public static final String funnel = "funnel";

    /**
     * funnelSimple
     */
    public static final String funnelSimple = "funnel.simple";

    /**
     * gauge
     */
    public static final String gauge = "gauge";

    /**
     * scatter
     */
    public static final String scatter = "scatter";

    /**
     * map
     */
    public static final String map = "map";

    /**
     * pictorialSpirits
     */
    public static final String pictorialSpirits = "pictorial.spirits";

    /**
     * radar
     */
    public static final String radar = "radar";

    /**
     * barHorizontal
     */
    public static final String barHorizontal = "bar.horizontal";

    /**
     * barMulti
     */
    public static final String barMulti = "bar.multi";

    /**
     * barStack
     */
    public static final String barStack = "bar.stack";

    /**
     * mixedLinebar
     */
    public static final String mixedLinebar = "mixed.linebar";

    /**
     * 表格数据表示
     */
    public static final String dataKey = "data";

    /**
     * 表格标签
     */
    public static final String label = "label";

    /**
     * 文本样式
     */
    public static final String textStyle = "textStyle";

    /**
     * 分割线样式
     */
    public static final String lineStyle = "lineStyle";

    /**
     * 刻度宽度
     */
    public static final String width = "width";

    /**
     * 分割线
     */
    public static final String splitLine = "splitLine";

    /**
     * 间距
     */
    public static final String distance = "distance";

    /**
     * 标签
     */
    public static final String axisLabel = "axisLabel";

    /**
     * 单位
     */
    public static final String formatter = "formatter";

    /**
     * 自定义样式
     */
    public static final String itemStyle = "itemStyle";

    /**
     * 背景颜色
     */
    public static final String backgroundColor = "backgroundColor";

    /**
     * 数据集id
     */
    public static final String dataId = "dataId";
    /**
     * 数据集过滤条目
     */
    public static final String dataFilter = "dataFilter";

    /**
     * 数据集过滤条目数量
     */
    public static final String filterCount = "filterCount";

    /**
     * 关系图
     */
    public static final String graphSimple = "graph.simple";

    /**
     * 柱状图
     */
    public static final String barSimple = "bar.simple";

    /**
     * 折线图
     */
    public static final String linePrefix = "line.";

    /**
     * 多数系折线图
     */
    public static final String lineMulti = "line.multi";

    /**
     * 横坐标
     */
    public static final String axisX = "axisX";

    /**
     * 纵坐标
     */
    public static final String axisY = "axisY";

    /**
     * 散点图
     */
    public static final String scatterSimple = "scatter.simple";

    /**
     * 气泡图
     */
    public static final String scatterBubble = "scatter.bubble";

    /**
     * 名称
     */
    public static final String name = "name";

    /**
     * 值
     */
    public static final String value = "value";

    /**
     * 数据分类
     */
    public static final String legend = "legend";

    /**
     * 符号
     */
    public static final String symbol = "symbol";

    /**
     * 类型
     */
    public static final String typeData = "typeData";

    /**
     * 堆叠
     */
    public static final String stack = "stack";
}
