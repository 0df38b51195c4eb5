/*
 * Renders a report's JSON definition as a FreeMarker template against model data and, when the
 * JSON contains <#list, rebuilds its rows so rows repeated by the list get consecutive indexes.
 * Construction parses the rows object once, recording every row, which rows hold a list start or
 * end tag, and the row contents in order. renderJson then renders the full JSON and, in loop mode,
 * renders the recorded rows a second time through expandCircleRows and swaps them in.
 * circleDiffList lives on the instance and is not cleared, so start rows already recorded there
 * are not counted again in a later call.
 */
package org.jeecg.modules.jmreport.desreport.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import freemarker.cache.StringTemplateLoader;
import freemarker.core.TemplateClassResolver;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import org.jeecg.modules.jmreport.desreport.model.ReportRow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 报表json分析和使用模型数据渲染json模板。支持遍历
 */
@Data
public class ReportJsonResolver {

    private static final Logger LOG = LoggerFactory.getLogger(ReportJsonResolver.class);

    /**
     * Only this exact spelling of the list directive is detected; it decides loop mode and marks
     * start rows.
     */
    private static final String LIST_START_TAG = "<#list";

    /**
     * Rows containing this closing tag are dropped from the expanded output.
     */
    private static final String LIST_END_TAG = "</#list>";

    /**
     * 模板名称
     */
    private String templateName;

    /**
     * Json 字符串
     */
    private String jsonStr;

    /**
     * 是否循环模式
     */
    private boolean circle;

    /**
     * 模型数据
     */
    private Object model;

    /**
     * 循环行索引列表 ，存在 <#list 的行
     */
    private List<String> circleList;

    /**
     * 循环标记差集，一次完整循环只能记录一次
     */
    private List<String> circleDiffList;

    /**
     * 循环结束标记行索引列表 ，存在 </#list> 的行
     */
    private List<String> circleEndList;

    /**
     * Every key of rows in document order, len included.
     */
    private List<String> rowKeyList;

    /**
     * 封装行对象列表
     */
    private List<ReportRow> rowContentList;


    /**
     * Leaves every list null and circle false; the lists must be set through the generated setters
     * before parseRowJson or expandCircleRows can run.
     */
    public ReportJsonResolver() {
    }

    /**
     * 多参构造函数
     *
     * @param templateName
     * @param jsonStr
     * @param circle
     */
    public ReportJsonResolver(String templateName, String jsonStr, boolean circle) {
        this.templateName = templateName;
        this.jsonStr = jsonStr;
        this.circle = circle;
        // The lists must exist before parseRowJson fills them.
        this.circleList = new ArrayList<>();
        this.rowKeyList = new ArrayList<>();
        this.rowContentList = new ArrayList<ReportRow>();
        this.circleEndList = new ArrayList<String>();
        this.circleDiffList = new ArrayList<String>();
        parseRowJson();
    }

    /**
     * 多参构造函数
     *
     * @param templateName
     * @param jsonStr
     */
    public ReportJsonResolver(String templateName, String jsonStr) {
        // Loop mode is on when <#list appears anywhere in the JSON, even outside rows.
        this(templateName, jsonStr, jsonStr.indexOf(LIST_START_TAG) >= 0);
    }

    /***
     * 分析json 模板中行内容中是否带list循环，第一次循环只能取一次长度，避免出现重复循环<br/>
     * 此处表格循环代码较复杂<br/>
     * {<br/>
     *     "rows":<br/>
     *     {<br/>
     *         "len":11, 
     *         "0":{"cells":{"A1":{"style":22}}}, <br/>
     *         "1":{"cells":{"A2":{"style":19}}},<br/>
     *         "2":{"cells":{"A7":{"style":19}}},<br/>
     *         "3":{"cells":{"A3":{"style":22,"text":"生产字"},"B3":{"style":22,"config":{"code":"num"}},"C3":{"style":22}}},<br/>
     *         "4":{"cells":{"A4":{"style":22,"text":"第A类型"},"B4":{"style":22,"text":"第三者责任险保险单"},"C4":{"style":22,"text":"第B类型"}}},<br/>
     *         "5":{"cells":{"A5":{"style":22,"text":"保险单号"},"B5":{"style":23,"config":{"code":"code"}},"C5":{"style":22,"text":"业务编号"}}},<br/>
     *         "6":{"cells":{"A6":{"style":22,"text":"被保险人"},"B6":{"style":23,"config":{"code":"name"}},"C6":{"style":22,"text":"被保险人地址"}}},<br/>
     *         "7":{"cells":{"A7":{"style":22,"text":"险种名称"},"B7":{"style":23,"config":{"code":"type"}},"C7":{"style":22,"text":"保险单有效期"}}},<br/>
     *         "8":{"cells":{"A8":{"style":22,"text":"第<#list dataset3 as ent>"},"B8":{"style":22,"config":{"code":"startDate","date":"yyyy-MM-dd HH:mm"}},"C8":{"style":22,"text":"至"},"D8":{"style":22,"config":{"code":"endDate","date":"yyyy-MM-dd HH:mm"}},"E8":{"style":22,"text":""},"F8":{"style":22}}},<br/>
     *         "9":{"cells":{"A9":{"style":19,"text":"旗<#if (ent_index!0)==1><#break></#if>"}}},<br/>
     *         "10":{"cells":{"A10":{"style":22,"text":"被保险人(或其<#list dataset3 as ent>"}}}<br/>
     *     }<br/>
     *   }<br/>
     */
    public void parseRowJson() {
        // Outside loop mode nothing is recorded and the lists stay empty.
        if (circle) {
            // OrderedField keeps the rows keys in document order, which the index renumbering in
            // expandCircleRows depends on.
            JSONObject json = JSON.parseObject(jsonStr, Feature.OrderedField);
            JSONObject rows = json.getJSONObject("rows");
            for (String key : rows.keySet()) {
                String content = rows.getString(key);
                // Each row is serialized as an object starting with {, so > 0 still finds a tag
                // anywhere in the row; one row can be recorded as both a start and an end row.
                if (content.indexOf(LIST_START_TAG) > 0) {
                    this.circleList.add(key);
                }
                if (content.indexOf(LIST_END_TAG) >= 0) {
                    this.circleEndList.add(key);
                }
                this.rowKeyList.add(key);
                if ("len".equals(key)) {
                    // len holds the row count as a number, unlike the object-valued numbered rows.
                    this.rowContentList.add(new ReportRow(key, rows.getIntValue(key)));

                } else {
                    this.rowContentList.add(new ReportRow(key, rows.getJSONObject(key)));
                }
            }
        }

    }

    /***
     * 解析该行json中的list标记，展开循环。<br>
     * 1. 循环暂时只支持一级循环，不支持层级循环<br/>
     * 2. 循环遍历次数只能从第一个list的设置值获取，不能变换<br/>
     *
     * @param data 数据
     * @return 表行内容
     * @throws IOException Exception
     * @throws TemplateException Exception
     */
    public JSONObject expandCircleRows(Object data) throws IOException, TemplateException {

        Configuration cfg = getConfiguration();

        JSONObject row = new JSONObject(true);
        row.put("rows", rowContentList);
        String circleName = "circle";

        // The recorded rows are serialized as a JSON array of index and content pairs, and that
        // text becomes the template, so rows repeated by a list directive come back carrying their
        // original index values for the loop below to renumber.
        Template template = new Template(circleName, row.toJSONString(), cfg);

        StringWriter sw = new StringWriter();
        template.process(data, sw);

        JSONObject json = JSON.parseObject(sw.toString());
        LOG.debug("循环处理结果>>" + sw.toString());
        // Each element is a ReportRow whose index is len or a number; any other key makes
        // Integer.parseInt throw below.
        List ls = JSONArray.parseArray(json.getString("rows"), ReportRow.class);
        JSONObject rowResult = new JSONObject(true);

        // circleIndex is the row right after the last start row; circleShift is the running shift
        // added to each index.
        int circleIndex = -1, circleShift = 0;
        for (Object obj : ls) {
            ReportRow reportRow = (ReportRow) obj;
            String index = reportRow.getIndex();

            if ("len".equals(index)) {
                // len is passed through as rendered, without being recounted after expansion.
                rowResult.put(index, reportRow.getContent());
                continue;
            }
            int indexIntValue = Integer.parseInt(index);
            // An end row is dropped and pulls every following row up by one.
            if (circleEndList.indexOf(index) >= 0) {
                circleShift--;
                continue;
            } else if (circleList.indexOf(index) >= 0) {
                // Only the first sighting of a start row lowers the shift, because the row is
                // dropped once; later copies of it leave the shift alone.
                if (circleDiffList.indexOf(index) < 0) {
                    circleShift--;
                    circleDiffList.add(index);
                }
                // The row after the start row marks one pass through the loop body; each time it
                // is written the shift grows by one so the next copy lands after it.
                circleIndex = indexIntValue + 1;
                continue;
            }

            // Trace with row 1 a start row and output order 0, 1, 2, 1, 2: row 0 stays 0; the
            // first 1 sets shift to -1 and circleIndex to 2; row 2 goes to 1 and shift returns to
            // 0; the second 1 changes nothing; row 2 goes to 2, giving rows 0, 1, 2.
            String newIndex = indexIntValue + circleShift + "";
            rowResult.put(newIndex, reportRow.getContent());
            if (circleIndex == indexIntValue) {
                circleShift++;
            }

        }

        return rowResult;
    }

    /**
     * 渲染模板
     *
     * @param data
     * @return
     * @throws IOException
     * @throws TemplateException
     */
    public String renderJson(Object data) throws IOException, TemplateException {

        Configuration cfg = getConfiguration();

        // The whole JSON is rendered with the data; in loop mode its rendered rows are then
        // replaced, so the data is processed twice.
        Template template = new Template(templateName, jsonStr, cfg);
        StringWriter sw = new StringWriter();
        template.process(data, sw);

        String str = sw.toString();
        JSONObject json = JSON.parseObject(str);

        if (circle) {
            JSONObject rows = expandCircleRows(data);
            json.put("rows", rows);
        }

        return json.toJSONString();

    }

    /**
     * 获取模板配置
     *
     * @return
     */
    private Configuration getConfiguration() {
        // A new configuration is built on each call, with VERSION_2_3_28 as the
        // incompatible-improvements level.
        Configuration cfg = new Configuration(Configuration.VERSION_2_3_28);
        // Templates here are built directly from strings; the empty loader only matters if a
        // template includes or imports another one.
        StringTemplateLoader templateLoader = new StringTemplateLoader();
        cfg.setTemplateLoader(templateLoader);
        // SAFER_RESOLVER stops the ?new built-in from instantiating Execute, ObjectConstructor and
        // JythonRuntime from template text.
        cfg.setNewBuiltinClassResolver(TemplateClassResolver.SAFER_RESOLVER);
        cfg.setDefaultEncoding("UTF-8");
        return cfg;
    }




}
