/*
 * Renders a report chart on the server and returns it as a Base64 PNG. render loads rows for the
 * chart's data set, writes them into the designed ECharts option, and fills in style defaults.
 * EchartsUtil then draws the option as SVG, and the SVG is rasterized to PNG. Rows travel as a map
 * whose "data" key holds the records and whose optional "links" key holds graph edges. The fill
 * methods and the style passes all change the same option object from the params. toOptionJson
 * runs after the fill because it reads series[0] in the shape the fill methods leave it.
 */
package org.jeecg.modules.jmreport.chart.render;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.github.weisj.jsvg.SVGDocument;
import com.github.weisj.jsvg.geometry.size.FloatSize;
import com.github.weisj.jsvg.parser.SVGLoader;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.api.data.IDataSetFactory;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.AssertUtil;
import org.jeecg.modules.jmreport.common.util.DesCryptoUtil;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbParam;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.render.echarts.IJimuEchartsRender;
import org.jeecg.modules.jmreport.desreport.render.echarts.model.JimuEchartsRenderParams;
import org.jeecg.modules.jmreport.desreport.service.IJimuReportService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbParamService;
import org.jeecg.modules.jmreport.desreport.service.IJmReportDbService;
import org.jeecg.modules.jmreport.desreport.util.ApiUrlUtil;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

import top.magicpotato.Echarts;
import top.magicpotato.EchartsUtil;

/**
 * Registered as the Spring bean named jimuEchartsRender only when EchartsPresentCondition matches.
 * The fields hold only injected services, so all per-request state passes through method arguments
 * and the option being filled.
 */
@Slf4j
@Conditional(EchartsPresentCondition.class)
@Component(value = "jimuEchartsRender")
public class JimuEchartsRender implements IJimuEchartsRender {
    /**
     * Looks up data-set definitions by id and runs their queries; both data loaders start here.
     */
    @Autowired
    private IJmReportDbService dbService;
    /**
     * Supplies replaceDbCode for query results, and the request-parameter and data calls for data
     * sets whose dbType is "1".
     */
    @Autowired
    private IJimuReportService jmReportDesignService;
    /**
     * Lists the stored parameters handed to a data-set factory when dbType is "2".
     */
    @Autowired
    private IJmReportDbParamService jmReportDbParamService;
    /**
     * Provides the token passed to getApiData when a data set with dbType "1" is fetched.
     */
    @Autowired
    private JmReportTokenClient tokenClient;

    /**
     * Returns an empty string for chart types containing "map", for an empty option string, and
     * for any failure while drawing the SVG or converting it to PNG. The catch takes Throwable, so
     * the RuntimeException thrown by renderSvgToPng also ends here. Otherwise the result is the
     * Base64 text of the PNG bytes.
     */
    @Override
    @Nullable
    public String render(JimuEchartsRenderParams params) {
        AssertUtil.assertNotEmpty("参数异常", params);
        AssertUtil.assertNotEmpty("图表配置不能为空", params.getConfig());
        AssertUtil.assertNotEmpty("数据配置不能为空", params.getDataConfig());
        JSONObject config = params.getConfig();
        JSONObject dataConfig = params.getDataConfig();
        JSONObject queryParam = params.getQueryParam();
        String dataType = dataConfig.getString("dataType");
        String chartType = dataConfig.getString("chartType");
        log.info("~~~图标渲染数据~~~"+params);
        // chartType is dereferenced without a null check, so dataConfig must carry it at this
        // point, even though fillChartData tests for the key later. A map chart stops here before
        // any data is loaded.
        if (chartType.contains("map")) {
            log.error("地图不支持！");
            return "";
        }
        Map<String, List<Map<String, Object>>> dataMap;
        // 获取数据源
        if ("sql".equals(dataType) || "files".equals(dataType)) {
            // Both "sql" and "files" data sets run through dbService.qurestechSql. Every other
            // dataType goes through loadDataSource, which can return null.
            dataMap = loadSqlData(queryParam, dataConfig);
        } else {
            dataMap = loadDataSource(queryParam, dataConfig, dataType);
        }
        // 替换图例数据
        fillChartData(config, dataMap, dataConfig);
        // 设置背景色
        if (null != params.getBackground() && !params.getBackground().isEmpty()) {
            // Only a non-empty background object is passed on. setBackgroundColor then writes
            // backgroundColor only when its enabled flag is true.
            setBackgroundColor(config, params.getBackground());
        }
        // Style defaults are applied after the fill, because several of them inspect series[0] as
        // the fill methods left it.
        String option = toOptionJson(config);
        if (OkConvertUtils.isEmpty(option)) {
            return "";
        }
        try {
            // EchartsUtil draws the option at the requested width and height as SVG bytes; the
            // conversion to PNG happens in renderSvgToPng.
            byte[] bytes = EchartsUtil.getImageByte(option, params.getWidth(), params.getHeight(), Echarts.ImageType.SVG);
            byte[] pngBytes = this.renderSvgToPng(bytes);
            // The standard Base64 encoder is used and no data URI prefix is added, so callers get
            // only the encoded PNG bytes.
            return Base64.getEncoder().encodeToString(pngBytes);
        } catch (Throwable e) {
            // The stack trace is logged and an empty string returned, so a failed render and a
            // skipped map chart give callers the same result.
            log.error("渲染图表异常: {}", e.getMessage(), e);
            return "";
        }
    }

    /**
     * 解析报表配置项,调整部分图表的配置
     */
    private String toOptionJson(JSONObject option) {
        // The three default passes run for every chart type and only add keys the designer left
        // out. setYaxisLine also stores reparsed copies of the y axes back into the option.
        setConfigColor(option);
        setXaxisLine(option);
        setYaxisLine(option);

        // The type checks below use contains, so every tweak whose test matches is applied. series
        // must be a non-empty array whose first entry has a type string.
        JSONObject seriesItem = option.getJSONArray("series").getJSONObject(0);
        String seriesType = seriesItem.getString("type");

        if (seriesType.contains("pie")) {
            // 用itemStyle的颜色设置label颜色
            setPieItemStyle(seriesItem);
        }

        if (seriesType.contains("funnel")) {
            // 设置漏斗图标签文字颜色
            setFunnelTextStyle(seriesItem);
        }

        if (seriesType.contains("gauge")) {
            setGuageStyle(seriesItem);
        }
        if (seriesType.contains("scatter")) {
            // 散点图替换formatter
            setScatterStyle(seriesItem);
        }

        return JSONObject.toJSONString(option);
    }

    /**
     * 设置背景
     */
    private void setBackgroundColor(JSONObject option, JSONObject background) {
        // An absent or false enabled flag leaves any backgroundColor already in the option
        // untouched.
        if (!CollectionUtils.isEmpty(background)) {
            Boolean backgroundEnable = background.getBoolean("enabled");
            if (null != backgroundEnable && backgroundEnable) {
                option.put("backgroundColor", background.getString("color"));
            }
        }
    }

    /**
     * 散点图设置样式
     */
    private void setScatterStyle(JSONObject seriesItem) {
        // Only the exact formatter "{b}: {@[2]}" is rewritten to "{c}". Any other formatter, an
        // empty one, or a missing label stays as designed.
        if (seriesItem.containsKey("label")) {
            JSONObject label = seriesItem.getJSONObject("label");
            if (label.containsKey("formatter")) {
                String formatter = label.getString("formatter");
                if (OkConvertUtils.isNotEmpty(formatter)) {
                    if ("{b}: {@[2]}".equals(formatter)) {
                        // 设置formatter
                        label.put("formatter", "{c}");
                    }
                }
            }
        }
    }

    /**
     * Aligns gauge tick, split-line and label distances with the configured tick width, using -1
     * to mean "not configured". Example: axisTick.lineStyle.width 10 and splitLine.length 12 give
     * axisTick.distance -10, splitLine.distance -10, and axisLabel.distance max(12, 10 + 5) = 15.
     * Each number is used only when ApiUrlUtil.isNumeric accepts its text, and it is then parsed
     * with Integer.parseInt.
     */
    private void setGuageStyle(JSONObject seriesItem) {
        int axisTickLineStyleWidth = -1;
        int splitLineLength = -1;
        if (seriesItem.containsKey("axisTick")) {
            JSONObject axisTickObj = seriesItem.getJSONObject("axisTick");
            if (isJsonObject(axisTickObj)) {
                // An axisTick without lineStyle is given a fresh empty one at the put below. The
                // color default is applied only inside the branch that found an existing
                // lineStyle.
                JSONObject lineStyle = new JSONObject();
                if (axisTickObj.containsKey("lineStyle")) {
                    lineStyle = axisTickObj.getJSONObject("lineStyle");

                    if (null != lineStyle && lineStyle.containsKey("width")) {
                        Object lineWidht = lineStyle.get("width");
                        if (ApiUrlUtil.isNumeric(lineWidht.toString())) {
                            axisTickLineStyleWidth = Integer.parseInt(lineWidht.toString());
                        }
                    }
                    if (null != lineStyle && !lineStyle.containsKey("color")) {
                        // 未配置颜色时默认白色
                        lineStyle.put("color", "fff");
                    }
                }

                axisTickObj.put("lineStyle", lineStyle);

                // 按刻度线宽度设置刻度距离
                if (axisTickLineStyleWidth != -1) {
                    // The tick distance is the negated width, so a width of 6 gives -6.
                    axisTickObj.put("distance", -axisTickLineStyleWidth);
                }
            }
        }

        // The split line gets the same negated width, but only when a tick width was found and
        // splitLine is an object.
        if (-1 != axisTickLineStyleWidth && seriesItem.containsKey("splitLine")) {
            Object splitLineObj = seriesItem.get("splitLine");

            if (isJsonObject(splitLineObj)) {
                JSONObject splitLine = (JSONObject) splitLineObj;

                splitLine.put("distance", -axisTickLineStyleWidth);
                seriesItem.put("splitLine", splitLine);
            }
        }

        if (seriesItem.containsKey("splitLine")) {
            // The split-line length is read whether or not a tick width exists. It only takes
            // effect in the label step below, which needs both numbers.
            JSONObject splitLine = seriesItem.getJSONObject("splitLine");

            if (splitLine.containsKey("length")) {
                Object length = splitLine.get("length");
                if (ApiUrlUtil.isNumeric(length.toString())) {
                    splitLineLength = Integer.parseInt(length.toString());
                }
            }
        }

        if (seriesItem.containsKey("axisLabel")) {
            Object axisLabel = seriesItem.get("axisLabel");
            if (isJsonObject(axisLabel) && -1 != splitLineLength && -1 != axisTickLineStyleWidth) {
                int distance = Math.max(splitLineLength, axisTickLineStyleWidth + 5);

                // axisLabel is replaced by a reparsed copy that carries the new distance, and the
                // copy is stored back on the series.
                JSONObject axisLabelObj = JSONObject.parseObject(axisLabel.toString());
                axisLabelObj.put("distance", distance);

                seriesItem.put("axisLabel", axisLabelObj);
            }
        }
    }

    /**
     * 设置pie style
     */
    private void setPieItemStyle(JSONObject seriesItem) {
        // For each data entry whose itemStyle has a color, that color is copied to
        // itemStyle.label.color, creating label when absent. Example: {itemStyle:{color:"red"}}
        // becomes {itemStyle:{color:"red", label:{color:"red"}}}. Entries without itemStyle or
        // without a color are left unchanged.
        if (seriesItem.containsKey("data")) {
            JSONArray dataArr = seriesItem.getJSONArray("data");
            for (int i = 0; i < dataArr.size(); i++) {
                JSONObject item = dataArr.getJSONObject(i);
                if (!CollectionUtils.isEmpty(item) && item.containsKey("itemStyle")) {
                    JSONObject style = item.getJSONObject("itemStyle");
                    JSONObject textStyle = null;
                    if (style.containsKey("color")) {
                        if (!style.containsKey("label")) {
                            textStyle = new JSONObject();
                        } else {
                            textStyle = style.getJSONObject("label");
                        }
                        textStyle.put("color", style.getString("color"));
                        style.put("label", textStyle);
                    }
                }
            }
        }
    }

    /**
     * 设置漏斗图文字style
     */
    private void setFunnelTextStyle(JSONObject seriesItem) {
        // Makes sure series[0].label.textStyle exists and has a color, writing both objects back
        // so a missing label or textStyle is created. A color the designer set is kept.
        JSONObject label = new JSONObject();
        if (seriesItem.containsKey("label")) {
            label = seriesItem.getJSONObject("label");
        }
        JSONObject textStyle = new JSONObject();
        if (label.containsKey("textStyle")) {
            textStyle = label.getJSONObject("textStyle");
        }
        if (!textStyle.containsKey("color")) {
            textStyle.put("color", "#ffffff");
        }
        label.put("textStyle", textStyle);
        seriesItem.put("label", label);
    }

    /**
     * 未配置颜色时设置默认颜色
     */
    private void setConfigColor(JSONObject config) {
        // The eleven default colors are written only when the option has no color key at all, so a
        // saved empty list is kept as is. This ECharts palette key is separate from the colors
        // list the fill methods read.
        if (!config.containsKey("color")) {
            List<String> colors = new LinkedList<>();
            colors.add("#c23531");
            colors.add("#2f4554");
            colors.add("#61a0a8");
            colors.add("#d48265");
            colors.add("#91c7ae");
            colors.add("#749f83");
            colors.add("#ca8622");
            colors.add("#bda29a");
            colors.add("#6e7074");
            colors.add("#546570");
            colors.add("#c4ccd3");
            config.put("color", colors);
        }
    }

    /**
     * 设置x轴刻线
     */
    private void setXaxisLine(JSONObject config) {
        // xAxis must be an object here. When axisLine is absent, a visible one is added and
        // axisTick is not touched; otherwise only axisTick.show is defaulted.
        if (config.containsKey("xAxis")) {
            JSONObject xAxis = config.getJSONObject("xAxis");
            if (!xAxis.containsKey("axisLine")) {
                JSONObject line = new JSONObject();
                line.put("show", true);
                xAxis.put("axisLine", line);
            } else {
                setAxisTickShow(xAxis);
            }
        }
    }

    /**
     * yAxis may be a single object or an array of axes. Each object is reparsed into a copy,
     * defaulted and stored back. Array entries that are not objects are kept unchanged.
     */
    private void setYaxisLine(JSONObject config) {
        if (config.containsKey("yAxis")) {
            Object yAxisObj = config.get("yAxis");
            if (isJsonObject(yAxisObj)) {
                JSONObject curY = JSONObject.parseObject(yAxisObj.toString());
                setYaxisLineShow(curY);
                setAxisTickShow(curY);
                config.put("yAxis", curY);
            } else if (isJsonArray(yAxisObj)) {
                JSONArray yArr = JSONArray.parseArray(yAxisObj.toString());
                for (int i = 0; i < yArr.size(); i++) {
                    Object ytem = yArr.get(i);
                    if (isJsonObject(ytem)) {
                        JSONObject curY = JSONObject.parseObject(ytem.toString());
                        setYaxisLineShow(curY);
                        setAxisTickShow(curY);
                        yArr.set(i, curY);
                    }
                }
                config.put("yAxis", yArr);
            }
        }
    }

    /**
     * Changes axisLine in place, and only when it is an object without show. Unlike the x axis, a
     * y axis with no axisLine does not get one.
     */
    private void setYaxisLineShow(JSONObject curY) {
        if (curY.containsKey("axisLine")) {
            Object axisLine = curY.get("axisLine");
            if (isJsonObject(axisLine)) {
                JSONObject line = (JSONObject) axisLine;
                if (!line.containsKey("show")) {
                    line.put("show", true);
                    curY.put("axisLine", line);
                }
            }
        }
    }

    /**
     * 设置刻度线显示
     */
    private void setAxisTickShow(JSONObject curY) {
        // Works on a parsed copy of axisTick, so the copy has to be written back. That happens
        // only when show was missing, which keeps an explicit show:false.
        if (curY.containsKey("axisTick")) {
            Object axisTick = curY.get("axisTick");
            if (isJsonObject(axisTick)) {
                JSONObject tick = JSONObject.parseObject(axisTick.toString());
                if (!tick.containsKey("show")) {
                    tick.put("show", true);
                    curY.put("axisTick", tick);
                }
            }

        }
    }

    private boolean isJsonObject(Object obj) {
        return obj instanceof JSONObject;
    }

    private boolean isJsonArray(Object obj) {
        return obj instanceof JSONArray;
    }


    /**
     * Rasterizes the SVG at its own document size, truncated to whole pixels, onto an ARGB canvas
     * with antialiasing, and returns PNG bytes. A size that truncates to zero makes BufferedImage
     * throw, and render catches that. Read and write failures are rethrown as RuntimeException.
     * The 8192-byte figure only sets the output buffer's initial capacity.
     */
    private byte[] renderSvgToPng(byte[] svgBytes) {
        byte[] svgImage = new byte[0];
        try (InputStream in = new ByteArrayInputStream(svgBytes); ByteArrayOutputStream out = new ByteArrayOutputStream(8192)) {
            SVGDocument document = new SVGLoader().load(in);
            FloatSize size = document.size();
            final BufferedImage image = new BufferedImage((int) size.width, (int) size.height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            graphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
            // Background and paint are both fully transparent, so clearRect and fillRect leave
            // every pixel at alpha 0 and only what the SVG draws is opaque.
            graphics.setBackground(new Color(0, 0, 0, 0));
            // 透明背景
            graphics.setColor(new Color(0, 0, 0, 0));
            graphics.clearRect(0, 0, image.getWidth(), image.getHeight());
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            document.render(null, graphics);
            // The graphics context is released before ImageIO encodes the finished image into the
            // output stream.
            graphics.dispose();
            ImageIO.write(image, "png", out);
            svgImage = out.toByteArray();
            return svgImage;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 从数据库中获取数据
     */
    private Map<String, List<Map<String, Object>>> loadSqlData(JSONObject queryParam, JSONObject dataConfig) {
        // dataId names the data set, whose query runs with the request's queryParam. replaceDbCode
        // rewrites the rows, and they are stored under "data" after ApiUrlUtil.processRecords. For
        // graph.simple, compared ignoring case, a second data set named by dataId1 supplies the
        // "links" rows the same way.
        String dataId = dataConfig.getString("dataId");
        JmReportDb jmReportDb = dbService.getById(dataId);
        List<Map<String, Object>> records = dbService.qurestechSql(jmReportDb, queryParam);
        jmReportDesignService.replaceDbCode(jmReportDb, records);
        Map<String, List<Map<String, Object>>> result = new HashMap<>(1);
        result.put("data", ApiUrlUtil.processRecords(records));
        if (dataConfig.getString("chartType").equalsIgnoreCase("graph.simple")) {
            String dataId1 = dataConfig.getString("dataId1");
            JmReportDb jmReportDb1 = dbService.getById(dataId1);
            // 获取links数据
            List<Map<String, Object>> rel = dbService.qurestechSql(jmReportDb1, queryParam);
            jmReportDesignService.replaceDbCode(jmReportDb1, rel);
            result.put("links", ApiUrlUtil.processRecords(rel));
        }
        return result;
    }

    /**
     * 获取数据源的数据
     */
    private Map<String, List<Map<String, Object>>> loadDataSource(JSONObject queryParam, JSONObject dataConfig,
                                                                  String dataType) {
        // Returns null when dataId is empty, when no data set has that id, when dbType is neither
        // "1" nor "2", or when no factory could be built. render passes that null on to
        // fillChartData, which checks it with OkConvertUtils.isEmpty.
        String dataId = dataConfig.getString("dataId");
        if (OkConvertUtils.isEmpty(dataId)) {
            return null;
        }
        JmReportDb jmReportDb = dbService.getById(dataId);
        if (null == jmReportDb) {
            return null;
        }
        Map<String, List<Map<String, Object>>> result;
        // For dbType "1", the query values are mapped onto the data set's request parameters and
        // the request is sent with the client token. dataList becomes "data", and linkList, when
        // present, becomes "links" for graph charts.
        if ("1".equals(jmReportDb.getDbType())) {
            // 解析API
            Map<String, String> requestParam = ApiUrlUtil.getApiQueryParams(jmReportDb, queryParam);
            JSONObject reqParams = jmReportDesignService.getApiRequestParams(jmReportDb, requestParam, "true", "");
            Map<String, Object> dataMap = jmReportDesignService.getApiData(jmReportDb, tokenClient.getToken(), reqParams);
            Object dataObj = dataMap.get("dataList");
            result = new HashMap<>();
            result.put("data", (List<Map<String, Object>>) dataObj);
            if (dataMap.containsKey("linkList")) {
                result.put("links", (List<Map<String, Object>>) dataMap.get("linkList"));
            }
            return result;
        } else if ("2".equals(jmReportDb.getDbType())) {
            // For dbType "2", the factory receives the stored parameter names and values, not the
            // request's queryParam; a duplicate name keeps its last value. The factory is built
            // from javaType and javaValue.
            List<JmReportDbParam> dbParams = jmReportDbParamService.list(jmReportDb.getId());
            Map<String, String> params = new HashMap<>(5);
            for (JmReportDbParam tmp : dbParams) {
                params.put(tmp.getParamName(), tmp.getParamValue());
            }
            IDataSetFactory factory = ApiUrlUtil.getDataSetFactory(jmReportDb.getJavaType(), jmReportDb.getJavaValue());
            // With isPage "1", only the records of the page returned by createPageData are
            // charted.
            if ("1".equals(jmReportDb.getIsPage())) {
                JmPage page = null;
                if (factory != null) {
                    page = factory.createPageData(params);
                    result = new HashMap<>();
                    result.put("data", page.getRecords());
                    return result;
                }
            } else {

                if (factory != null) {
                    result = new HashMap<>();
                    result.put("data", factory.createData(params));
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * 填充图标数据
     */
    private void fillChartData(JSONObject option, Map<String, List<Map<String, Object>>> dataMap,
                               JSONObject dataConfig) {
        // Options saved without chartType are left unfilled. Each fill method receives only the
        // "data" rows, except graph.simple, which also needs "links" and so gets the whole map.
        if (!dataConfig.containsKey("chartType")) {
            log.info("老数据不兼容，请删除该图表重新添加即可!");
            return;
        }
        if (OkConvertUtils.isEmpty(dataMap)) return;
        List<Map<String, Object>> records = dataMap.get("data");
        JSONArray series = option.getJSONArray("series");
        String chartType = dataConfig.getString("chartType");
        JSONArray colors = new JSONArray();
        // colors is a per-series or per-item style list stored in the option, separate from the
        // ECharts color palette. When it is absent, an empty array makes the fill methods fall
        // back to the designed styles.
        if (option.containsKey("colors")) {
            colors = option.getJSONArray("colors");
        }

        // 数据过滤
        if (option.containsKey("dataFilter") && (option.getJSONObject("dataFilter")).containsKey("filterCount")) {
            // filterCount keeps the first N rows: 10 rows with filterCount 5 leave rows 0 to 4. A
            // null or zero count, or a count at least the row total, keeps all rows. subList
            // returns a view over the loaded list.
            Integer filterCount = option.getJSONObject("dataFilter").getInteger("filterCount");
            if (null != filterCount && filterCount != 0) {
                if (!records.isEmpty() && records.size() > filterCount) {
                    records = records.subList(0, filterCount);
                }
            }
        }
        // Besides "bar.simple" this condition matches every "line." type except "line.multi",
        // which the multi-series branch below fills, x-axis data included.
        if ("bar.simple".equals(chartType) || (chartType.contains("line.") && !chartType.equals("line.multi"))) {
            // 数据映射-柱状图和折线图
            fillBarSeries(option, series, records, dataConfig);
        }
        if ("scatter.simple".equals(chartType)) {
            // 数据映射-散点图
            fillScatterSimpleData(series, records, dataConfig);
        }
        if ("scatter.bubble".equals(chartType)) {
            // 数据映射-气泡散点图
            fillScatterBubbleData(series, records, dataConfig, colors);
        }
        // contains lets every pie variant share fillPieData, while a funnel must be exactly
        // funnel.simple.
        if (chartType.contains("pie") || "funnel.simple".equals(chartType)) {
            // 数据映射-饼图和漏斗图
            fillPieData(option, series, records, dataConfig, colors);
        }
        if (chartType.equals("pictorial.spirits")) {
            // 数据映射-象形图
            fillPictorialData(option, series, records, dataConfig, colors);
        }
        if (chartType.contains("gauge")) {
            // 数据映射-仪表盘
            fillGaugeData(series, records, dataConfig);
        }
        if ("bar.horizontal".equals(chartType)) {
            // 水平方向柱状图映射
            fillHorizontalBarData(option, series, records, dataConfig);
        }
        // Matched with contains, so every bar.multi and bar.stack variant uses fillMultiBarData.
        // Inside it, only a chartType exactly equal to bar.stack receives a stack key.
        if (chartType.contains("bar.multi") || "line.multi".equals(chartType) || chartType.contains("bar.stack")) {
            // 多系列折线/柱状图,堆叠图数据填充
            fillMultiBarData(option, series, records, dataConfig, colors, chartType);
        }
        if ("mixed.linebar".equals(chartType)) {
            // 混合图数据填充
            fillMixedLineBarData(option, series, records, dataConfig, colors, chartType);
        }
        if (chartType.contains("radar")) {
            // 雷达图填充
            fillRadarSeries(option, series, records, dataConfig, colors);
        }
        // Compared ignoring case, as in loadSqlData, and given the whole map because both nodes
        // and links are needed.
        if (chartType.equalsIgnoreCase("graph.simple")) {
            fillGraphSeries(option, series, dataMap, dataConfig, colors);
        }
    }

    /**
     * 关系图数据填充
     */
    private void fillGraphSeries(JSONObject option, JSONArray series, Map<String, List<Map<String, Object>>> dataMap,
                                 JSONObject dataConfig, JSONArray colors) {
        // Builds one node per data row, with axisX as its name and axisY as its value, tagged with
        // a category index per distinct series value. The links rows pass through unchanged.
        // series[0]'s data, links and categories are then replaced. Example: series values A, B, A
        // give categories 0, 1, 0. Each row map also gains a category key.
        String axisX = dataConfig.getString("axisX");
        String axisY = dataConfig.getString("axisY");
        String seriesField = dataConfig.getString("series");
        List<Map<String, Object>> records = dataMap.get("data");
        List<Map<String, Object>> links = dataMap.get("links");
        // 系列名 -> 类别索引
        Map<String, Integer> keyMap = new HashMap<>();
        // 类别
        JSONArray categoryData = new JSONArray();
        for (int i = 0; i < records.size(); i++) {
            Map<String, Object> item = records.get(i);
            // A new series value gets a category and a style. The style comes from the designed
            // category with the same name, and the colors entry at the category's index overrides
            // its color when present.
            if (!keyMap.containsKey(item.get(seriesField).toString())) {
                int catIndex = categoryData.size();
                keyMap.put(item.get(seriesField).toString(), catIndex);

                // A series value with no designed category of that name starts from an empty
                // itemStyle. A matching category's itemStyle object is reused and may have its
                // color overwritten.
                JSONArray categories = series.getJSONObject(0).getJSONArray("categories");
                JSONObject itemStyle = new JSONObject();
                for (int index = 0; index < categories.size(); index++) {
                    if (!(categories.get(index) instanceof JSONObject)) {
                        continue;
                    }
                    JSONObject tmpObj = (JSONObject) (categories.get(index));
                    if (tmpObj.getString("name").equals(item.get(seriesField).toString())) {
                        itemStyle = tmpObj.getJSONObject("itemStyle");
                        break;
                    }
                }

                if (null != colors && colors.size() > catIndex) {
                    itemStyle.put("color", colors.getJSONObject(catIndex).getString("color"));
                }
                JSONObject cat = new JSONObject();
                cat.put("name", item.get(seriesField));
                cat.put("itemStyle", itemStyle);
                categoryData.add(cat);

                item.put("category", keyMap.get(item.get(seriesField).toString()));
            } else {
                item.put("category", keyMap.get(item.get(seriesField).toString()));
            }
        }
        // Legend names come from keyMap's key set, so their order follows the HashMap, not the
        // category indexes.
        List<String> categories = new ArrayList<>(keyMap.keySet());

        JSONArray gData = new JSONArray();
        for (int i = 0; i < records.size(); i++) {
            Map<String, Object> item = records.get(i);
            JSONObject gItem = new JSONObject();
            gItem.put("name", item.get(axisX));
            gItem.put("value", item.get(axisY));
            gItem.put("category", item.get("category"));
            gData.add(gItem);
        }
        series.getJSONObject(0).put("data", gData);
        series.getJSONObject(0).put("links", links);
        series.getJSONObject(0).put("categories", categoryData);

        // option must already hold a legend object; this method does not create one.
        option.getJSONObject("legend").put("data", categories);
        option.put("series", series);
    }

    /**
     * 雷达图谱数据填充
     */
    private void fillRadarSeries(JSONObject option, JSONArray series, List<Map<String, Object>> dataList,
                                 JSONObject dataConfig, JSONArray colors) {
        // Builds a single radar series with one entry per distinct series value. Indicator names
        // are the distinct axisX strings in first-seen order, and a missing name/series pair
        // contributes 0. Each entry starts as a copy of the designed data item with the same name,
        // so its styles survive. It then takes colors[i].color as its area color and
        // colors[i].lineColor as its line color.
        String axisX = dataConfig.getString("axisX");
        String axisY = dataConfig.getString("axisY");
        String seriesField = dataConfig.getString("series");
        List<String> indexs = new ArrayList<>();
        Map<String, Object> seriesName = new HashMap<>();
        for (Map<String, Object> item : dataList) {
            String x = item.get(axisX).toString();
            if (!indexs.contains(x)) indexs.add(x);
            seriesName.put(item.get(seriesField).toString(), 1);
        }
        List<Object> radarData = new ArrayList<>();
        List<Object> dataJson = new ArrayList<>();
        List<String> snames = new ArrayList<>(seriesName.keySet());
        List<JSONObject> maxList = new ArrayList<>();
        // maxList is shared across all series names, and radar[0].indicator is overwritten with it
        // on every pass of this loop.
        for (int i = 0; i < snames.size(); i++) {
            String key = snames.get(i);
            List<Object> values = new ArrayList<>();
            for (String ind : indexs) {
                final String filterInd = ind;
                JSONObject max = new JSONObject();
                max.put("name", ind);
                max.put("max", 0);
                List<Map<String, Object>> ls = dataList.stream()
                        .filter(d -> String.valueOf(d.get(axisX)).equals(filterInd) && String.valueOf(d.get(seriesField)).equals(key))
                        .collect(Collectors.toList());
                if (!ls.isEmpty()) {
                    values.add(ls.get(0).get(axisY));
                    max.put("max", ls.get(0).get(axisY));
                } else {
                    values.add(0);
                }
                // One indicator entry is kept per name. A later series raises it when that series'
                // value, read as an integer, is larger.
                Optional<JSONObject> maxOp = maxList.stream().filter(s -> s.getString("name").equals(filterInd)).findFirst();
                if (maxOp.isPresent()) {
                    JSONObject m = maxOp.get();
                    if (m.getInteger("max") < max.getInteger("max")) {
                        m.put("max", max.getInteger("max"));
                    }
                } else {
                    maxList.add(max);
                }
            }
            JSONArray indicators = option.getJSONArray("radar").getJSONObject(0).getJSONArray("indicator");
            for (JSONObject m : maxList) {
                JSONObject mItem = null;
                for (Object indItem : indicators) {
                    if (indItem instanceof JSONObject) {
                        JSONObject innerObj = (JSONObject) indItem;
                        if (innerObj.getString("name").equals(m.getString("name"))) {
                            mItem = innerObj;
                            break;
                        }
                    }
                }
                // A designed indicator with the same name supplies max as it is; otherwise
                // scaleMax pads the data maximum.
                m.put("max", OkConvertUtils.isNotEmpty(mItem) ? mItem.get("max") : scaleMax(m.getInteger("max")));
            }
            option.getJSONArray("radar").getJSONObject(0).put("indicator", maxList);
            JSONObject lastObj = new JSONObject();
            JSONArray seriesData = series.getJSONObject(0).getJSONArray("data");
            for (int k = 0; k < seriesData.size(); k++) {
                JSONObject dataItem = seriesData.getJSONObject(k);
                if (dataItem.getString("name").equals(key)) {
                    lastObj = dataItem;
                    break;
                }
            }
            if (null != colors && colors.size() > i) {
                JSONObject colorItem = colors.getJSONObject(i);
                if (colorItem.containsKey("color")) {
                    if (null == lastObj.getJSONObject("areaStyle")) {
                        lastObj.put("areaStyle", new JSONObject());
                    }
                    lastObj.getJSONObject("areaStyle").put("color", colorItem.getString("color"));
                }
                if (colorItem.containsKey("lineColor")) {
                    if (null == lastObj.getJSONObject("lineStyle")) {
                        lastObj.put("lineStyle", new JSONObject());
                    }
                    lastObj.getJSONObject("lineStyle").put("color", colorItem.getString("lineColor"));
                }
            }
            JSONObject ns = new JSONObject();
            ns.putAll(lastObj);
            ns.put("name", key);
            ns.put("value", values);
            radarData.add(ns);
        }

        // The whole series array is replaced by this one radar series, and the legend lists the
        // names in the HashMap's key order.
        JSONObject opt = new JSONObject();
        opt.put("type", "radar");
        opt.put("data", radarData);
        dataJson.add(opt);
        option.getJSONObject("legend").put("data", snames);

        option.put("series", dataJson);
    }

    /**
     * Pads by 20 percent and rounds up: 50 gives 60, and 7 gives ceil(8.4) = 9.
     */
    private int scaleMax(int max) {
        return (int) Math.ceil(max * 1.2);
    }

    /**
     * 柱状图-折线图数据填充
     */
    private void fillBarSeries(JSONObject option, JSONArray series, List<Map<String, Object>> dataList,
                               JSONObject dataConfig) {
        // Fills x categories and y values row by row, so position k in xAxis.data and in
        // series[0].data come from the same row. A row lacking a field contributes null. Other
        // series in the array keep their designed data.
        List<Object> xData = new ArrayList<>();
        List<Object> yData = new ArrayList<>();
        String axisX = dataConfig.getString("axisX");
        String axisY = dataConfig.getString("axisY");
        for (Map<String, Object> item : dataList) {
            xData.add(item.get(axisX));
            yData.add(item.get(axisY));
        }
        option.getJSONObject("xAxis").put("data", xData);
        series.getJSONObject(0).put("data", yData);
    }

    /**
     * 散点图数据填充
     */
    private void fillScatterSimpleData(JSONArray series, List<Map<String, Object>> dataList, JSONObject dataConfig) {
        // Only y values are written into series[0].data; the x axis is not touched.
        List<Object> yData = new ArrayList<>();
        String axisY = dataConfig.getString("axisY");
        for (Map<String, Object> item : dataList) {
            yData.add(item.get(axisY));
        }
        series.getJSONObject(0).put("data", yData);
    }

    /**
     * 填充气泡散点图数据
     */
    private void fillScatterBubbleData(JSONArray series, List<Map<String, Object>> dataList, JSONObject dataConfig,
                                       JSONArray colors) {
        // Creates one series per distinct series value. Each is a deep copy of series[0] made
        // through a JSON round trip and holds [x, y] pairs from its rows. Names come from a
        // HashSet, so series order, and with it the colors index used by buildItemStyle, follows
        // the set's iteration order.
        String axisX = dataConfig.getString("axisX");
        String axisY = dataConfig.getString("axisY");
        String seriesField = dataConfig.getString("series");
        Set<Object> snset = new HashSet<>();
        for (Map<String, Object> item : dataList) {
            snset.add(item.get(seriesField));
        }
        List<Object> snames = new ArrayList<>(snset);
        List<Object> dataJson = new ArrayList<>();
        JSONObject dmodel = series.getJSONObject(0);
        for (int i = 0; i < snames.size(); i++) {
            Object key = snames.get(i);
            List<Object> ls = dataList.stream()
                    .filter(d -> key.equals(d.get(seriesField)))
                    .map(item -> Arrays.asList(item.get(axisX), item.get(axisY)))
                    .collect(Collectors.toList());
            JSONObject ns = JSONObject.parseObject(dmodel.toJSONString());
            ns.put("itemStyle", buildItemStyle(series, i, key.toString(), colors));
            ns.put("name", key);
            ns.put("data", ls);
            dataJson.add(ns);
        }
        // The designed array is emptied and refilled in place, after every buildItemStyle call has
        // read it, so the option holding this array sees the new series.
        series.clear();
        series.addAll(dataJson);
    }

    /**
     * 饼图或者漏斗图数据填充
     */
    private void fillPieData(JSONObject option, JSONArray series, List<Map<String, Object>> dataList,
                             JSONObject dataConfig, JSONArray colors) {
        // Each row becomes {name, value, itemStyle}, with the value converted to a string, so
        // every row must carry both fields. A style is taken only for positions the designed data
        // already had: colors[i] when present, otherwise that designed item's itemStyle. Example:
        // 3 designed items and 5 rows leave rows 3 and 4 with an empty style.
        String axisX = dataConfig.getString("axisX");
        String axisY = dataConfig.getString("axisY");
        List<Object> names = new ArrayList<>();
        List<String> legendData = new ArrayList<>();

        // 获取默认的定义
        JSONObject serie = series.getJSONObject(0);
        JSONArray olddata = new JSONArray();
        if (serie.containsKey("data")) {
            olddata = serie.getJSONArray("data");
        }
        for (int i = 0; i < dataList.size(); i++) {
            Map<String, Object> item = dataList.get(i);
            String name = item.get(axisX).toString();
            JSONObject itemStyle = new JSONObject();
            if (!CollectionUtils.isEmpty(olddata) && olddata.size() > i) {
                if (null != colors && colors.size() > i) {
                    itemStyle = colors.getJSONObject(i);
                } else {
                    itemStyle = olddata.getJSONObject(i).getJSONObject("itemStyle");
                }
            }
            String value = item.get(axisY).toString();
            JSONObject field = new JSONObject();
            field.put("name", name);
            field.put("value", value);
            field.put("itemStyle", itemStyle);
            names.add(field);
            legendData.add(name);
        }
        // 图例
        JSONObject legend = option.getJSONObject("legend");
        legend.put("data", legendData);
        option.put("legend", legend);

        serie.put("data", names);
    }

    /**
     * 象形图
     */
    private void fillPictorialData(JSONObject option, JSONArray series, List<Map<String, Object>> dataList,
                                   JSONObject dataConfig, JSONArray colors) {
        String axisX = dataConfig.getString("axisX");
        String axisY = dataConfig.getString("axisY");
        List<Object> xData = new ArrayList<>();
        List<Object> yData = new ArrayList<>();
        for (Map<String, Object> item : dataList) {
            xData.add(item.get(axisX));
            yData.add(item.get(axisY));
        }
        option.getJSONObject("yAxis").put("data", xData);
        //------处理json中图片的地址------------------------------------
        // 服务端默认地址
        String url = DesCryptoUtil.getBaseUrl();
        // A base ending in "/" loses only that final character, so "B/" becomes "B".
        if (url.endsWith("/")) {
            url = url.substring(0, url.lastIndexOf("/"));
        }
        for (int i = 0; i < series.size(); i++) {
            series.getJSONObject(i).put("data", yData);
            JSONObject curo = series.getJSONObject(i);
            curo.put("symbol", curo.getString("symbol").replace("image://", url));
        }
    }

    /**
     * 仪表盘填充数据
     */
    private void fillGaugeData(JSONArray series, List<Map<String, Object>> dataList, JSONObject dataConfig) {
        // Each row becomes a {name, value} entry in series[0].data, in row order.
        String axisX = dataConfig.getString("axisX");
        String axisY = dataConfig.getString("axisY");

        List<Object> data = new ArrayList<>();

        for (Map<String, Object> item : dataList) {
            JSONObject field = new JSONObject();
            field.put("name", item.get(axisX));
            field.put("value", item.get(axisY));
            data.add(field);
        }
        series.getJSONObject(0).put("data", data);
    }

    /**
     * 跟柱状图不同的是类目数据填充到Y轴
     */
    private void fillHorizontalBarData(JSONObject option, JSONArray series, List<Map<String, Object>> dataList,
                                       JSONObject dataConfig) {
        // Values go to series[0].data while the category labels go to yAxis, so yAxis must be an
        // object here; xAxis stays as designed.
        List<Object> xData = new ArrayList<>();
        List<Object> yData = new ArrayList<>();
        String axisX = dataConfig.getString("axisX");
        String axisY = dataConfig.getString("axisY");
        for (Map<String, Object> item : dataList) {
            xData.add(item.get(axisX));
            yData.add(item.get(axisY));
        }
        option.getJSONObject("yAxis").put("data", xData);
        series.getJSONObject(0).put("data", yData);
    }

    /**
     * 多个系列的柱状图,折线图,堆叠图数据填充
     */
    private void fillMultiBarData(JSONObject option, JSONArray series, List<Map<String, Object>> dataList,
                                  JSONObject dataConfig, JSONArray colors, String chartType) {
        // Collects the distinct axisX values, compared with equals, in first-seen order for the x
        // axis, and the distinct series names as strings. One series per name is built from a deep
        // copy of series[0] and styled by buildItemStyle. The index passed there is the name's
        // position in the HashSet's iteration order.
        String axisX = dataConfig.getString("axisX");
        String axisY = dataConfig.getString("axisY");
        String seriesField = dataConfig.getString("series");
        List<Object> indexs = new ArrayList<>();
        Set<String> seriesName = new HashSet<>();
        for (Map<String, Object> item : dataList) {
            Object x = item.get(axisX);
            if (!indexs.contains(x)) indexs.add(x);
            seriesName.add(item.get(seriesField).toString());
        }
        List<String> snames = new ArrayList<>(seriesName);
        JSONObject dmodel = series.getJSONObject(0);
        List<JSONObject> dataJson = new ArrayList<>();
        for (int i = 0; i < snames.size(); i++) {
            String key = snames.get(i);
            List<Object> values = new ArrayList<>();
            for (int j = 0; j < indexs.size(); j++) {
                final int index = j;
                // Only a record whose x value and series field have the same string forms as the
                // category and key fills a slot. A missing combination becomes 0, and
                // duplicates use the first match. Rows (Jan,A,3), (Jan,B,4) and (Feb,A,5) give A =
                // [3,5] and B = [4,0].
                List<Map<String, Object>> ls = dataList.stream()
                        .filter(d -> String.valueOf(d.get(axisX)).equals(String.valueOf(indexs.get(index))) && String.valueOf(d.get(seriesField)).equals(key))
                        .collect(Collectors.toList());
                if (!ls.isEmpty()) {
                    values.add(ls.get(0).get(axisY));
                } else {
                    values.add(0);
                }
            }
            JSONObject ns = JSONObject.parseObject(dmodel.toJSONString());
            ns.put("itemStyle", buildItemStyle(series, i, key, colors));
            ns.put("name", key);
            ns.put("data", values);
            // Exact match: a variant that only contains bar.stack gets no stack key. The stack
            // name comes from the first typeData entry of series[0], or is "" when there is none.
            if (chartType.equals("bar.stack")) {
                // 堆叠图
                JSONArray typeData = dmodel.getJSONArray("typeData");
                if (null != typeData && !typeData.isEmpty()) {
                    ns.put("stack", typeData.getJSONObject(0).get("stack"));
                } else {
                    ns.put("stack", "");
                }
            }
            dataJson.add(ns);
        }
        // 图例
        JSONObject legend = option.getJSONObject("legend");
        legend.put("data", snames);
        option.put("legend", legend);
        // The x axis gets the raw category objects, while the series values above were matched on
        // their string forms.
        option.getJSONObject("xAxis").put("data", indexs);

        option.put("series",dataJson);
    }

    /**
     * 混合图填充
     */
    private void fillMixedLineBarData(JSONObject option, JSONArray series, List<Map<String, Object>> dataList,
                                      JSONObject dataConfig, JSONArray colors, String chartType) {
        // Builds values per series name in the same way as fillMultiBarData. Each name reuses the
        // designed series object with that name, keeping its own type and styles. Names with no
        // designed series start as empty objects without a type. Designed series whose names do
        // not occur in the data are dropped when option.series is replaced.
        String axisX = dataConfig.getString("axisX");
        String axisY = dataConfig.getString("axisY");
        String seriesField = dataConfig.getString("series");
        List<Object> indexs = new ArrayList<>();
        Set<String> seriesName = new HashSet<>();
        for (Map<String, Object> item : dataList) {
            Object x = item.get(axisX);
            if (!indexs.contains(x)) indexs.add(x);
            seriesName.add(item.get(seriesField).toString());
        }
        List<String> snames = new ArrayList<>(seriesName);
        List<JSONObject> dataJson = new ArrayList<>();
        for (int i = 0; i < snames.size(); i++) {
            String key = snames.get(i);
            List<Object> values = new ArrayList<>();
            for (int j = 0; j < indexs.size(); j++) {
                final int index = j;
                List<Map<String, Object>> ls = dataList.stream()
                        .filter(d -> String.valueOf(d.get(axisX)).equals(String.valueOf(indexs.get(index)))
                                && String.valueOf(d.get(seriesField)).equals(key))
                        .collect(Collectors.toList());
                if (!ls.isEmpty()) {
                    values.add(ls.get(0).get(axisY));
                } else {
                    values.add(0);
                }
            }
            JSONObject ns = new JSONObject();
            for (int k = 0; k < series.size(); k++) {
                // Every designed series must have a name, since equals is called on it.
                if (series.getJSONObject(k).getString("name").equals(key)) {
                    ns = series.getJSONObject(k);
                    break;
                }
            }
            ns.put("name", key);
            ns.put("data", values);
            dataJson.add(ns);
        }
        // 图例
        JSONObject legend = option.getJSONObject("legend");
        legend.put("data", snames);
        option.put("legend", legend);

        // X轴
        JSONObject xAxis = option.getJSONObject("xAxis");
        xAxis.put("data", indexs);
        option.put("xAxis", xAxis);

        option.put("series",dataJson);

        // 处理颜色
        applyColors(option, colors);
    }

    /**
     * 按系列顺序设置颜色
     */
    private void applyColors(JSONObject option, JSONArray colors) {
        // Colors series by position: series i gets colors[i].color in its itemStyle, which is
        // created when absent. Series beyond the end of the colors list keep their own color. For
        // the mixed chart, that position is the HashSet order of the names.
        if (null == colors || colors.isEmpty()) {
            return;
        }
        JSONArray dmodel = option.getJSONArray("series");

        for (int i = 0; i < dmodel.size(); i++) {
            if (colors.size() > i) {
                JSONObject item = dmodel.getJSONObject(i);
                if (null == item) {
                    continue;
                }
                if (item.containsKey("itemStyle")) {
                    JSONObject itemStyle = item.getJSONObject("itemStyle");
                    itemStyle.put("color", colors.getJSONObject(i).getString("color"));
                    item.put("itemStyle", itemStyle);
                } else {
                    JSONObject itemStyle = new JSONObject();
                    itemStyle.put("color", colors.getJSONObject(i).getString("color"));
                    item.put("itemStyle", itemStyle);
                }
            }
        }
    }

    /**
     * Returns a style for series index or name key. With no colors, it copies the color of the
     * designed series whose name equals key. With colors, it uses colors[index].color. Otherwise,
     * or when nothing matches, it returns a fresh empty object. The non-empty results are
     * copies of series[0]'s itemStyle with the color overwritten.
     */
    private JSONObject buildItemStyle(JSONArray series, int index, String key, JSONArray colors) {
        if (null == series || series.isEmpty()) return new JSONObject();
        JSONObject serie = series.getJSONObject(0);
        // series[0]'s itemStyle is deep-copied through a JSON round trip, so the color writes
        // below do not reach the designed series.
        JSONObject itemStyle = JSONObject.parseObject(JSONObject.toJSONString(serie.getJSONObject("itemStyle")));
        if (null == colors || colors.isEmpty()) {
            // 按系列名查找颜色
            for (Object tiem : series) {
                // Each designed series is reparsed from its string form. The series whose name
                // matches must have an itemStyle for its color to be read.
                JSONObject item = JSONObject.parseObject(tiem.toString());
                if (item.getString("name").equals(key)) {
                    itemStyle.put("color", item.getJSONObject("itemStyle").getString("color"));
                    return itemStyle;
                }
            }
        } else if (colors.size() > index) {
            itemStyle.put("color", colors.getJSONObject(index).getString("color"));
            return itemStyle;
        }
        return new JSONObject();
    }
}
