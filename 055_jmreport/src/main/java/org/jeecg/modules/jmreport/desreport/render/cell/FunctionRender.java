/*
 * Rewrites cell text that names a recognised custom function into a
 * ${jeecg.func(list,dataset,'field')} call and stores it back in the cell. accepts matches the
 * text against ReportFormulaConstants.expressionFunctions. render then passes it through
 * rewriteFunctions, which uses RegexMatches to pull out the dataset code, the function name and
 * the field.
 */
package org.jeecg.modules.jmreport.desreport.render.cell;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.constant.ReportFormulaConstants;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.render.handler.RowRenderHandler;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.springframework.stereotype.Component;

/**
 * 自定义函数
 *
 */
@Slf4j
@Component("functionRender")
public class FunctionRender implements RowRenderHandler {

    @Override
    public boolean accepts(JSONObject cell, String text) {
        return RenderUtil.containsAnyText(text,ReportFormulaConstants.expressionFunctions);
    }

    @Override
    public void render(RenderInfo renderInfo, JSONObject cell, String text) {
        // 转换成 ${jeecg.函数(list,数据集,'字段')}
        String cellText = rewriteFunctions(text);
        cell.put("text", cellText);
    }

    /**
     * 把所有可识别的自定义函数转换成 ${jeecg.函数(list,数据集,'字段')}
     */
    private String rewriteFunctions(String cellText) {
        // 提取表达式中的字段
        List<String> fieldList = RegexMatches.extractOperands(cellText,RegexMatches.BRACE_REF_REGEX);
        //判断字段是否缺少点
        Boolean tag = RenderUtil.fieldLacksText(cellText,ReportFormulaConstants.expressionFunctions);
        // The operands inside the braces are split on + - * / or comma; more than one operand
        // means a composite formula.
        if (tag) {
            if (OkConvertUtils.isNotEmpty(fieldList) && fieldList.size() > 1) {
                //复合的公式,需要重新解析
                String dbKey = RegexMatches.extractGroup(cellText, 1);
                // The first operand only gets a ?number suffix, and each later one becomes
                // dbKey.field?number. String.replace rewrites every occurrence of the operand text
                // anywhere in the cell text.
                int start = 0;
                String text = "";
                for (String field : fieldList) {
                    if (start == 0) {
                        text = String.format("%s?number", field);
                    } else {
                        text = String.format("%s.%s?number", dbKey, field);
                    }
                    cellText = cellText.replace(field, text);
                    start++;
                }
            } else {
                String field = RegexMatches.extractGroup(cellText, 2);
                cellText = cellText.replace(field, field);
            }
        } else {
            // 得到数据集编码和函数表达式
            String dsKey = RegexMatches.extractGroup(cellText, 1);
            String fields = RegexMatches.extractGroup(cellText, 2);
            List<String> list = RegexMatches.parseFunctionArgs(fields);
            // An empty list means fields is not of the form name(args), and the text is returned
            // unchanged.
            if (OkConvertUtils.isNotEmpty(list)) {
                String func = list.get(1);
                // 原始字段，可带点也可不带点
                String field = list.get(2);
                // 返回计算公式
                String funcText = String.format("${jeecg.%s(list,%s,'%s')}", func, dsKey, field);
                // 已经消耗的字段
                String token = "{" + dsKey + "." + fields + "}";
                // 替换带#或$前缀的表达式
                String replaced = cellText.replace("#" + token, funcText)
                        .replace("$" + token, funcText);
                // In the example, "#{ds.sum(amount)}" is replaced by
                // "${jeecg.sum(list,ds,'amount')}". If neither the # nor the $ form occurs, the
                // whole cell text becomes funcText and any surrounding text is dropped.
                cellText = replaced.equals(cellText) ? funcText : replaced;
            }

        }

        return cellText;
    }
}
