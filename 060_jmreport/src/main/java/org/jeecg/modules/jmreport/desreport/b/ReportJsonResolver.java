/*
 * Renders a report's JSON definition as a FreeMarker template and, when its rows hold <#list>
 * loops, renumbers the rows after the loops expand. The argument constructors parse the "rows"
 * object once, in key order, into ReportRow entries plus the keys of loop-start and loop-end rows.
 * render processes the whole JSON text with the model. For looped reports it then calls
 * renderCircleRows, which renders the ReportRow list again as a template of its own and puts the
 * renumbered map in place of "rows". The lists that parseRows fills exist only when one of the
 * argument constructors ran.
 */
package org.jeecg.modules.jmreport.desreport.b;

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
import java.util.Set;

import lombok.Data;
import org.jeecg.modules.jmreport.desreport.model.ReportRow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public class ReportJsonResolver {
    private static final Logger LOG = LoggerFactory.getLogger(ReportJsonResolver.class);

    private final static String CIRCLE_START_TAG = "<#list";

    private final static String CIRCLE_END_TAG = "</#list>";

    private String templateName;

    private String jsonStr;

    private boolean circle;

    private Object model;

    /**
     * Keys of rows whose JSON text holds the start tag. circleDiffList records which of them have
     * already lowered the offset, and it keeps that record across calls on this instance.
     */
    private List<String> circleList;
    private List<String> circleDiffList;

    /**
     * Keys of rows whose JSON text holds the end tag.
     */
    private List<String> circleEndList;

    private List<String> rowKeyList;

    private List<ReportRow> rowContentList;

    /**
     * Leaves every list null, so they must be set through the Lombok setters before parseRows or
     * renderCircleRows is called with circle true.
     */
    public ReportJsonResolver() {

    }

    public ReportJsonResolver(String templateName, String jsonStr, boolean circle) {
        this.templateName = templateName;
        this.jsonStr = jsonStr;
        this.circle = circle;
        this.circleList = new ArrayList<String>();
        this.rowKeyList = new ArrayList<String>();
        this.rowContentList = new ArrayList<ReportRow>();
        this.circleEndList = new ArrayList<>();
        this.circleDiffList = new ArrayList<>();
        parseRows();
    }
    public ReportJsonResolver(String templateName, String jsonStr) {
        // Treats the report as looped whenever the start tag appears anywhere in the text; jsonStr
        // must not be null.
        this(templateName, jsonStr, jsonStr.indexOf(CIRCLE_START_TAG) >= 0);
    }

    public void parseRows() {
        if (circle) {
            // OrderedField keeps the keys in document order, which renderCircleRows relies on when
            // it computes offsets.
            JSONObject root = JSON.parseObject(this.jsonStr, Feature.OrderedField);
            JSONObject rows = root.getJSONObject("rows");
            Set<String> keys = rows.keySet();
            ReportRow row = null;
            for (String key : keys) {
                String strVal = rows.getString(key);
                // strVal is the row's JSON text, so a match means the tag sits somewhere inside
                // the row's content.
                if (strVal.indexOf(CIRCLE_START_TAG) > 0) {
                    this.circleList.add(key);
                }
                if (strVal.indexOf(CIRCLE_END_TAG) >= 0) {
                    this.circleEndList.add(key);
                }
                this.rowKeyList.add(key);
                // "len" holds an integer row count rather than a row object, so it is stored as an
                // Integer.
                if("len".equals(key)) {
                    row = new ReportRow(key, Integer.valueOf(rows.getIntValue(key)));
                    this.rowContentList.add(row);
                } else {
                    row = new ReportRow(key, rows.getJSONObject(key));
                    this.rowContentList.add(row);
                }

            }
        }
    }

    /**
     * 渲染循环行，并按循环体展开后的行数重新编号
     * @param model 模板数据
     * @return 重新编号后的行
     * @throws IOException
     * @throws TemplateException
     */
    public JSONObject renderCircleRows(Object model) throws IOException, TemplateException {
        Configuration cfg = getConfiguration();
        JSONObject rows = new JSONObject();
        rows.put("rows", rowContentList);
        // The serialized ReportRow list is itself the template, so a <#list> inside a row repeats
        // that row's entries in the output.
        Template tpl = new Template("circle", rows.toJSONString(), cfg);
        StringWriter out = new StringWriter();
        tpl.process(model, out);
        JSONObject root = JSON.parseObject(out.toString());
        LOG.info("循环处理结果>>"+out.toString());
        String rowsStr = root.getString("rows");
        List<ReportRow> reportRows = JSONArray.parseArray(rowsStr, ReportRow.class);
        JSONObject result = new JSONObject();
        // 循环体增加的行
        int circleUp = 0;
        // 上次循环体的开始位置
        int circleBegin = -1;
        // circleUp is the shift applied to later row numbers. For example, with rendered keys 1, 2
        // (loop start) and 3, 3, 3 (the body), row 1 stays at 1. Row 2 is dropped, sets the shift
        // to -1 and sets circleBegin to 3. The three copies of 3 land on 2, 3 and 4 while the
        // shift climbs to 0, 1 and 2.
        for (ReportRow rowObj : reportRows) {
            String key = rowObj.getIndex();
            if("len".equals(key)) {
                result.put(key, rowObj.getContent());
            } else {
                // Every key other than "len" must be numeric, or parseInt throws
                // NumberFormatException.
                int line = Integer.parseInt(key);
                // Loop-end rows are not written to the result; they only lower the shift by one.
                if (circleEndList.indexOf(key) >= 0) {
                    //　前面已经统计了，不再累加
                    circleUp--;
                } else if (circleList.indexOf(key) >= 0) {
                    // 后续有执行多个循环体的可能性
                    if(circleDiffList.indexOf(key) < 0) {
                        // 循环体头部行增加了一行
                        circleUp--;
                        this.circleDiffList.add(key);
                    }
                    // Loop-start rows are not written either; the row after them is marked as the
                    // first body row.
                    circleBegin = line + 1;
                } else {
                    // Each repeat of the first body row raises the shift, pushing all later rows
                    // down by one.
                    result.put((line + circleUp) + "", rowObj.getContent());
                    if (circleBegin == line) {
                        // 循环内容中的第一行，后续增加行
                        circleUp++;
                    }
                }
            }
        }
        return result;
    }

    public String render(Object model) throws IOException, TemplateException {
        Configuration cfg = getConfiguration();
        Template tpl = new Template(this.templateName, this.jsonStr, cfg);
        StringWriter out = new StringWriter();
        tpl.process(model, out);
        // The rendered text must be valid JSON or parsing fails.
        JSONObject root = JSON.parseObject(out.toString());
        if (circle) {
            JSONObject rows = renderCircleRows(model);
            root.put("rows", rows);
        }
        return root.toJSONString();
    }


    private Configuration getConfiguration() {
        // A fresh configuration is built on every call, so no template cache is shared between
        // renders.
        Configuration cfg = new Configuration(Configuration.VERSION_2_3_28);
        StringTemplateLoader tplLoader = new StringTemplateLoader();
        cfg.setTemplateLoader(tplLoader);
        // 限制 ?new 内建函数可实例化的类
        cfg.setNewBuiltinClassResolver(TemplateClassResolver.SAFER_RESOLVER);
        cfg.setDefaultEncoding("UTF-8");
        return cfg;
    }
}
