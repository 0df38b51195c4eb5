/*
 * Rewrites report cell text that uses functions into template expressions. supports checks the
 * text alone, and preRender writes rewriteFunction's result back into the cell's "text" key. Text
 * with none of the function names and two or more brace fields gets ?number suffixes. Otherwise
 * the function call becomes a single jeecg call over the list.
 */
package org.jeecg.modules.jmreport.desreport.render.table.cell;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.constant.CommonConstant;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.render.handler.CellsRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.springframework.stereotype.Component;

@Slf4j
@Component("functionRender")
public class FunctionRender implements CellsRenderHandler {

    @Override
    public boolean supports(JSONObject extend, String text) {
        return RenderUtil.containsAnyOf(text, CommonConstant.FUNCTION_NAMES);
    }

    @Override
    public void preRender(RenderInfo info, JSONObject cells, String text) {
        // The cell's text is overwritten in place, so the template text is not kept on the cell.
        cells.put("text", rewriteFunction(text));
    }

    /**
     * 对于单元格模板中，函数使用的字段：用{}包围，改成ftl指令；
     */
    private String rewriteFunction(String text) {
        // 处理函数
        List<String> fieldList = RegexMatches.findMatches(text, "\\{([a-zA-Z0-9_\\u4e00-\\u9fa5]+).(\\S+)}");
        if (RenderUtil.containsNone(text, CommonConstant.FUNCTION_NAMES)) {
            if (OkConvertUtils.isEmpty(fieldList) || fieldList.size() <= 1) {
                String field = RegexMatches.getExpressionPart(text, 2);
                text = text.replace(field, field);
            } else {
                String formatFieldStr = "";
                String dataSet = RegexMatches.getExpressionPart(text, 1);
                // Only the first match gets a bare ?number suffix. Each later one is prefixed with
                // the data set from the first expression part. Every replace changes all
                // occurrences of that match.
                for (int i = 0; i < fieldList.size(); i++) {
                    if (i == 0) {
                        formatFieldStr = String.format("%s?number", fieldList.get(i));
                    } else {
                        formatFieldStr = String.format("%s.%s?number", dataSet, fieldList.get(i));
                    }
                    text = text.replace(fieldList.get(i), formatFieldStr);
                }
            }
        } else {
            String dataSet = RegexMatches.getExpressionPart(text, 1);
            fieldList = RegexMatches.parseFunction(RegexMatches.getExpressionPart(text, 2));
            // parseFunction must give at least three items: index 1 is the function name and index
            // 2 its field. An empty result leaves the text unchanged.
            if (OkConvertUtils.isNotEmpty(fieldList)) {
                String funcName = fieldList.get(1);
                String field = fieldList.get(2);
                // The field goes in as a quoted string literal, while the data set goes in
                // unquoted.
                text = String.format("${jeecg.%s(list,%s,'%s')}", funcName, dataSet, field);
            }
        }
        return text;
    }

}
