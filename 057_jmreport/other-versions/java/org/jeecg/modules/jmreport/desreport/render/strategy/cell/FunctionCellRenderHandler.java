/*
 * Rewrites cell text that contains any name in ExpConstant.FREEMARKER_FUNCTION into FreeMarker
 * template text before rendering, and stores the result back in the row. convertFunction turns
 * text naming an aggregate function into a call on the jeecg template object over the dataset
 * list. For text that names none of those functions, it instead suffixes each matched field
 * reference with ?number.
 */
package org.jeecg.modules.jmreport.desreport.render.strategy.cell;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.jeecg.modules.jmreport.common.constant.ExpConstant;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.render.handler.CellsRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("functionRender")
public class FunctionCellRenderHandler  implements CellsRenderHandler {
    private static final Logger logger = LoggerFactory.getLogger(FunctionCellRenderHandler.class);

    /**
     * 是否支持,支持时候,会执行其他方法
     * @param cellsChild
     * @param text
     * @return
     */
    @Override
    public boolean support(JSONObject cellsChild, String text) {
        return RenderUtil.containsAny(text, ExpConstant.FREEMARKER_FUNCTION);
    }
    /**
     * 渲染前
     * @param row
     * @param text
     */
    @Override
    public void beforeRender(RenderInfo renderInfo,JSONObject row, String text) {
        text = convertFunction(text);
        row.put("text", text);

    }

    /**
     * 转换单元格中的函数表达式
     * @param str String
     * @return String
     */
    private String convertFunction(String str) {
        String text = str;

        List functionArr = RegexMatches.findFunctions(text);
        // If there are several matches, the first becomes "a?number" and each later one is
        // prefixed with the dataset key: matches [a, b] with key k give "a?number" and
        // "k.b?number". Because String.replace changes every occurrence, text repeated elsewhere
        // in the cell is rewritten too.
        if (RenderUtil.containsNone(text, ExpConstant.FREEMARKER_FUNCTION)) {
            if (ObjectUtil.isNotEmpty(functionArr) && functionArr.size() > 1) {
                //多组取值时,逐个替换函数参数
                String key = RegexMatches.extractGroup(text, 1);
                String tempText = "";
                int index = 0;
                for (String txt : (List<String>) functionArr) {
                    if (index == 0) {
                        tempText = String.format("%s?number", txt);
                    } else {
                        tempText = String.format("%s.%s?number", key, txt);
                    }
                    text = text.replace(txt, tempText);
                    index++;
                }

            } else {
                String v = RegexMatches.extractGroup(text, 2);
                text = text.replace(v, v);
            }

        } else {
            String key = RegexMatches.extractGroup(text, 1);
            String functionsTxt = RegexMatches.extractGroup(text, 2);
            // The parsed list must hold at least three elements, since elements 1 and 2 are read
            // as the function name and its expression.
            List method = RegexMatches.parseFunction(functionsTxt);
            if (ObjectUtil.isNotEmpty(method)) {
                String aggregationFunction = (String) method.get(1);
                String expression = (String) method.get(2);
                // With key k, function sum and expression x, the result is
                // "${jeecg.sum(list,k,'x')}". An empty parse leaves the text unchanged.
                text = String.format("${jeecg.%s(list,%s,'%s')}", aggregationFunction, key, expression);
            }
        }
        return text;
    }
}
