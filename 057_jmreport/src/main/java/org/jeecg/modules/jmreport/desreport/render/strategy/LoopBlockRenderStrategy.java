package org.jeecg.modules.jmreport.desreport.render.strategy;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.HashMap;
import java.util.Map;

import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.handler.RowsRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The LoopBlockRenderStrategy class is a class that is responsible for rendering the loopblock in the jmreport report
 */
@Component("loopBlockRenderStrategy")
public class LoopBlockRenderStrategy implements RowsRenderHandler {

    private static final Logger log = LoggerFactory.getLogger(LoopBlockRenderStrategy.class);


    /**
     * If the loopBlockList is not empty, then we can render the report.
     *
     * @param renderInfo The renderInfo object of the current rendering.
     * @param rows       The rows object of the report.
     * @return Whether this strategy handles the rows.
     */
    @Override
    public boolean support(RenderInfo renderInfo, JSONObject rows) {
        //是否为空判断
        return ObjectUtil.isNotEmpty(renderInfo.getLoopBlockList());
    }

    /**
     * Create a template string for each row,.
     * The template string is a string that contains the template syntax for FreeMarker,
     * and the data set key, and the start and end row indexes.
     *
     * @param loopBlockObj The object that contains the data for the loop block.
     * @param rowsObj      The object that contains all the rows of data
     * @param sri          start row index
     * @param eri          end row index
     * @return The template is being returned.
     */
    private String buildLoopTemplate(JSONObject loopBlockObj, JSONObject rowsObj, Integer sri, Integer eri) {
        // 循环块包含的行数
        Integer index = eri - sri + 1;
        StringBuilder stringBuffer = new StringBuilder();
        String dataSetKey = loopBlockObj.getString("db");
        stringBuffer.append("{");
        // "list" is the name under which render puts the data set records.
        stringBuffer.append(String.format("<#list list as %s>", dataSetKey));
        // 这里只循环模板内容剩余行
        for (int i = sri; i <= eri; i++) {
            // Numbers each record's copy of the block after the previous copy. For example, with
            // sri=2 and eri=4 (index 3), record 0 yields keys 2,3,4 and record 1 yields 5,6,7.
            stringBuffer.append(String.format("\"${(%s_index*%s)+%s+%s}\":", dataSetKey, index, sri,
                    i - sri));
            // A missing row is appended as the text null.
            stringBuffer.append(rowsObj.get(i));
            // 没到最后一行增加, 加逗号
            if (i < eri) stringBuffer.append(",");
        }
        // A comma goes between records but not after the last one, so the output stays valid JSON.
        stringBuffer.append(String.format("<#if %s_has_next>,</#if>", dataSetKey));
        stringBuffer.append("</#list>");
        stringBuffer.append("}");
        return stringBuffer.toString();
    }

    /**
     * Renders the first loop block whose data set exists; the rows are returned unchanged if there is none.
     *
     * @param renderInfo The RenderInfo object that contains the report object and the loopBlockList object.
     * @param rows       The rows object that contains the data to be rendered.
     * @return A JSONObject
     */
    @Override
    public JSONObject render(RenderInfo renderInfo, JSONObject rows) {
        // Ordered, so rows keep the order in which they are put.
        JSONObject result = new JSONObject(true);
        // 拿出所有db的索引
        Map<String, Object> dataList = renderInfo.getReport().getDataList();
        // 拿到所有 loopBlockList 对象
        JSONArray loopBlockList = renderInfo.getLoopBlockList();
        Integer complete = 0;
        // 这里对包含loopBlock进行渲染
        for (Object o : loopBlockList) {
            JSONObject loopBlockObj = (JSONObject) o;
            Integer sri = loopBlockObj.getInteger("sri");
            // 复制开始行之前的行
            if (sri > 0) {
                for (int i = 0; i < sri; i++) {
                    Object object = rows.get(i);
                    if (ObjectUtil.isNotEmpty(object)) result.put(i + "", object);
                }
            }
            Integer eri = loopBlockObj.getInteger("eri");
            String dataSetKey = loopBlockObj.getString("db");
            ReportDbInfo reportDbInfo = (ReportDbInfo) dataList.get(dataSetKey);
            if (ObjectUtil.isNotEmpty(reportDbInfo)) {
                // getData to builder
                Object data = getData(reportDbInfo);
                Map<String, Object> map = new HashMap<>(5);
                map.put("list", data);
                String template = buildLoopTemplate(loopBlockObj, rows, sri, eri);
                String processContent = FreeMarkerUtils.renderTemplate(template, map);
                // OrderedField keeps the generated keys in order, so object.size() below counts
                // exactly the rendered block rows.
                JSONObject object = JSONObject.parseObject(processContent, Feature.OrderedField);
                int blockRows = object.size();
                // 经过模板计算后重新构建对象,并将结束行之后的行数据追加到后面
                for (Map.Entry<String, Object> entry : rows.entrySet()) {
                    Object row = entry.getValue();
                    if (row instanceof JSONObject) {
                        int index = Integer.parseInt(entry.getKey().toString());
                        if (index > eri) {
                            // Rows after the block are shifted to follow the copies, keeping their
                            // distance from the block. For example, with sri=2, eri=4 and two
                            // records, object holds keys 2..7, so row 5 becomes 8 and row 7 becomes
                            // 10. Rows from sri to eri are not copied because the template replaces
                            // them, and entries whose value is not a JSONObject are dropped.
                            object.put(Integer.valueOf(index - eri - 1 + sri + blockRows).toString(), row);
                        }
                    }
                }
                // merge result
                result.putAll(object);
                // Only the first loop block whose data set exists is rendered. Any later loop
                // blocks are ignored.
                return result;
            }
        }
        // No block had a data set, so the original rows are returned and the partly filled result
        // is discarded.
        return rows;
    }

    /**
     * It returns the list of data in the reportDbInfo object.
     *
     * @param reportDbInfo The reportDbInfo object that was passed in.
     * @return The list of data.
     */
    @Override
    public Object getData(ReportDbInfo reportDbInfo) {
        return reportDbInfo.getList();
    }

}
