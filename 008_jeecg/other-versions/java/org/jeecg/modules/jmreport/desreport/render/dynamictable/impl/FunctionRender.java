/*
 * Rewrites a cell formula that matches ReportConstant.FUNCTION_REGEX into template text and stores
 * it in the config's "text". On a full match with more than one {name.field} reference, each
 * reference gets a ?number suffix, and every reference after the first is also prefixed with the
 * formula's first regex group. Otherwise the function expression in group 2 is split into parts
 * and rebuilt as a ${jeecg.method(list,group,'param')} call.
 */
package org.jeecg.modules.jmreport.desreport.render.dynamictable.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.jeecg.modules.jmreport.common.constant.ReportConstant;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.render.handler.RenderStrategy;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("functionRender")
public class FunctionRender implements RenderStrategy {

    private static final Logger logger = LoggerFactory.getLogger(FunctionRender.class);

    @Override
    public boolean isSupport(JSONObject config, String formula) {
        return RenderUtil.isMatch(formula, ReportConstant.FUNCTION_REGEX);
    }

    @Override
    public void convert(RenderInfo info, JSONObject config, String formula) {
        config.put("text", convertFormula(formula));
    }

    //转换单个公式
    private String convertFormula(String formula) {
        // The name part allows letters, digits, underscore and CJK characters, and the field part
        // is any run of non-whitespace up to the closing brace.
        List<String> columns = RegexMatches.getMatches(formula, "\\{([a-zA-Z0-9_\\u4e00-\\u9fa5]+).(\\S+)}");
        if(RenderUtil.isFullMatch(formula, ReportConstant.FUNCTION_REGEX)) {
            if(OkConvertUtils.isNotEmpty(columns) && columns.size() > 1) {
                String group = RegexMatches.getGroup(formula, 1);
                int index = 0;
                String replacement = "";
                for (String column : columns) {
                    // The first reference keeps its own text plus ?number; each later one is
                    // written as group.reference?number.
                    if (index == 0) {
                        replacement = String.format("%s?number", column);
                    } else {
                        replacement = String.format("%s.%s?number", group, column);
                    }
                    formula = formula.replace(column, replacement);
                    index++;
                }
            } else {
                String column = RegexMatches.getGroup(formula, 2);
                formula = formula.replace(column, column);
            }
        } else {
            String group = RegexMatches.getGroup(formula, 1); // 分组
            String functionExp = RegexMatches.getGroup(formula, 2); // 具体函数: length(isValid)
            List<String> params = RegexMatches.getFunctionParts(functionExp); // 具体的参数
            // An empty part list leaves the formula exactly as it was given.
            if(OkConvertUtils.isNotEmpty(params)) {
                String methodName = params.get(1);
                String param = params.get(2);
                // For example, method length, group g and parameter isValid produce
                // ${jeecg.length(list,g,'isValid')}.
                formula = String.format("${jeecg.%s(list,%s,'%s')}", methodName, group, param);
            }
        }
        return formula;
    }
}
