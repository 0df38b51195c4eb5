/*
 * Renders a report definition whose JSON text holds FreeMarker markup into plain report JSON. On
 * construction it records each entry of the "rows" object in key order, and notes which rows open
 * or close a list loop. render runs the whole text against the data model. When loops are present,
 * it re-renders only the rows through resolveCircleRows, which renumbers the expanded rows and
 * replaces the rendered "rows". Each rendering step builds a fresh FreeMarker configuration.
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
 * 报表模板解析--json版本
 */
@Data
public class ReportJsonResolver {
    private static final Logger logger= LoggerFactory.getLogger(ReportJsonResolver.class);
    private static final String listStartTag = "<#list";
    private static final String listEndTag = "</#list>";
    /**
     * 模板名称
     */
    private String templateName;
    /**
     * 模板json内容
     */
    private String jsonStr;
    /**
     * 表格列表是否包含循环体内容
     */
    private boolean circle;
    private Object model;
    /**
     * 循环体开始key集合
     */
    private List<String> circleList;
    /**
     * 已调整过索引的循环体开始key集合
     */
    private List<String> circleDiffList;

    /**
     * 循环体结束key集合
     * 例如 <#list>第1循环体</#list>
     */
    private List<String> circleEndList;
    /**
     * 行key
     */
    private List<String> rowKeyList;
    /**
     * 表格行内容
     */
    private List<ReportRow> rowContentList;

    public ReportJsonResolver() {
    }

    public ReportJsonResolver(String templateName, String jsonStr, boolean circle) {
        this.templateName = templateName;
        this.jsonStr = jsonStr;
        this.circle = circle;
        // 初始化集合类
        this.circleList = new ArrayList<>();
        this.rowKeyList = new ArrayList<>();
        this.rowContentList = new ArrayList<>();
        this.circleEndList = new ArrayList<>();
        this.circleDiffList = new ArrayList<>();
        // 初始化解析
        parseRows();
    }

    public ReportJsonResolver(String templateName, String jsonStr) {
        // circle is inferred from the tag appearing anywhere in the whole JSON text, not only
        // inside "rows".
        this(templateName, jsonStr, jsonStr.indexOf(listStartTag) >= 0);
    }

    /**
     * 解析行元素
     */
    public void parseRows() {
        // When circle is false nothing is parsed, and every list stays empty.
        if (this.circle) {
            // Field order is kept because resolveCircleRows renumbers rows by walking them in this
            // order.
            JSONObject json = JSON.parseObject(jsonStr, Feature.OrderedField);
            JSONObject rows = json.getJSONObject("rows");
            for (String key : rows.keySet()) {
                String content = rows.getString(key);
                // 标记含有循环体元素
                if (content.indexOf(listStartTag) > 0) {
                    this.circleList.add(key);
                }
                // 标记已结束循环体元素
                if (content.indexOf(listEndTag) >= 0) {
                    // <#list>.*</#list>
                    this.circleEndList.add(key);
                }
                // 保存行
                this.rowKeyList.add(key);
                // "len" carries an integer, while every other key carries a row object.
                if ("len".equals(key)) {
                    ReportRow temp = new ReportRow(key, rows.getIntValue(key));
                    this.rowContentList.add(temp);
                } else {
                    // 行
                    ReportRow temp = new ReportRow(key, rows.getJSONObject(key));
                    this.rowContentList.add(temp);
                }
            }

        }
    }

    /**
     * 解析模板并重新格式化row
     */
    public JSONObject resolveCircleRows(Object data) throws IOException, TemplateException {
        Configuration configuration = getConfiguration();
        // The ordered object keeps row order when the rows are serialized as template source.
        JSONObject row = new JSONObject(true);
        row.put("rows", this.rowContentList);
        String circleName = "circle";
        // The serialized rows become the template itself, so list directives inside cell text
        // repeat whole row entries, each copy keeping its original index.
        Template template = new Template(circleName, row.toJSONString(), configuration);
        StringWriter stringWriter = new StringWriter();
        template.process(data, stringWriter);
        JSONObject json = JSON.parseObject(stringWriter.toString());
        logger.debug("循环处理结果>>"+stringWriter.toString());
        List<ReportRow> ls = JSONArray.parseArray(json.getString("rows"), ReportRow.class);
        JSONObject rowResult = new JSONObject(true);
        int circleIndex=-1;
        // Offset added to each row's original index to get its new key.
        int cilrcleNum = 0;
        for (ReportRow temp : ls) {
            String index = temp.getIndex();
            // len
            if ("len".equals(index)) {
                rowResult.put(index, temp.getContent());
                continue;
            }
            // Every key except "len" must be numeric, or parseInt throws.
            int indexIntValue = Integer.parseInt(index);
            // <#list> <#/list>，需要调整list索引key
            if (circleEndList.indexOf(index)>=0) {
                // 模板结尾
                cilrcleNum--;
                continue;
            }
            // 调整存在循环体后的索引
            if (circleList.indexOf(index)>=0) {
                // circleDiffList ensures the one-step decrement for a loop-start row happens only
                // once per index.
                if (circleDiffList.indexOf(index)<0) {
                    cilrcleNum--;
                    circleDiffList.add(index);
                }
                // The row right after the loop start is taken to be the repeated body row.
                circleIndex = indexIntValue+1;
                continue;
            }
            // Example: the start row is 1 and body row 2 is expanded three times. The start row
            // sets offset -1, so the first copy lands at 2-1=1. Each copy then raises the offset,
            // placing the next two copies at 2 and 3.
            String newIndex = ""+(indexIntValue+cilrcleNum);
            rowResult.put(newIndex,temp.getContent());
            if(circleIndex==indexIntValue){
                cilrcleNum++;
            }
        }
        return rowResult;
    }

    /**
     * 模板解析，返回json字符串
     */
    public String render(Object data) throws IOException, TemplateException {
        Configuration configuration = getConfiguration();
        // The whole JSON is rendered once here. For loop templates, its "rows" are then replaced
        // by the separately renumbered result.
        Template template = new Template(templateName, jsonStr, configuration);
        StringWriter stringWriter = new StringWriter();
        template.process(data, stringWriter);
        String str = stringWriter.toString();
        JSONObject json = JSON.parseObject(str);
        if (circle) {
            JSONObject rows = resolveCircleRows(data);
            json.put("rows", rows);
        }
        return json.toJSONString();
    }
    /**
     * 构建FreeMarker配置
     * @return configuration
     */
    private  Configuration getConfiguration() {
        // 声明版本
        Configuration configuration = new Configuration(Configuration.VERSION_2_3_28);
        // 使用内存加载模板
        StringTemplateLoader templateLoader = new StringTemplateLoader();
        // Templates are built directly from strings, so this loader is never consulted by the code
        // shown.
        configuration.setTemplateLoader(templateLoader);
        // 限制 ?new 内建函数可实例化的类
        configuration.setNewBuiltinClassResolver(TemplateClassResolver.SAFER_RESOLVER);
        // 设置默认编码
        configuration.setDefaultEncoding("UTF-8");
        return configuration;
    }

}
