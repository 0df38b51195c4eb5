/*
 * Handles cells whose text contains a function name. supportsCell finds them by a substring check,
 * and prepareCell rewrites the text once and stores it back in the cell. The rewrite turns a field
 * reference into a ?number expression when the text holds no function name. Otherwise it builds a
 * ${jeecg.func(list,dsKey,'field')} call from the parsed function.
 */
package org.jeecg.modules.jmreport.desreport.render.loop.cell;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.jeecg.modules.jmreport.common.constant.CommonConstants;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.model.RenderInfo;
import org.jeecg.modules.jmreport.desreport.render.handler.RenderHandler;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * @Description: 函数渲染
 */
@Component(value = "functionRender")
public class FunctionRender implements RenderHandler {
    private static final Logger log = LoggerFactory.getLogger(FunctionRender.class);

    /**
     * 判断是否为函数单元格
     * 包含 sum count avg 则属于函数
     */
    @Override
    public boolean supportsCell(JSONObject cell, String text) {
        // True when the text contains any of CommonConstants.FUNCTION_NAMES as a substring; a null
        // or empty text gives false.
        return RenderUtil.containsAny(text, CommonConstants.FUNCTION_NAMES);
    }

    @Override
    public void prepareCell(RenderInfo renderInfo, JSONObject cell, String text) {
        // The rewritten text replaces the cell's text, so later stages see the expression instead
        // of the original call.
        String cellText = rewriteFunction(text);
        cell.put("text", cellText);
    }

    /**
     * 函数重新改写
     * 多条记录， sun(pv_num)-->${jeecg.getNum(list,${pageData},'pv_num')}
     */
    private String rewriteFunction(String cellText) {
        //获取字段列表
        List<String> fieldList = RegexMatches.findAll(cellText, "\\{([a-zA-Z0-9_\\u4e00-\\u9fa5]+).(\\S+)}");
        // tag is true when the text holds none of the function names, and the text is then treated
        // as a single-record field reference.
        Boolean tag = RenderUtil.containsNone(cellText, CommonConstants.FUNCTION_NAMES);
        //单条记录
        if (tag) {
            // Example: with fieldList [x, y] and dbKey ds, x is replaced by x?number and y by
            // ds.y?number. String.replace changes every occurrence in the text.
            if (OkConvertUtils.isNotEmpty(fieldList) && fieldList.size() > 1) {
                String dbKey = RegexMatches.getMatchGroup(cellText, 1);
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
                String field = RegexMatches.getMatchGroup(cellText, 2);
                cellText = cellText.replace(field, field);
            }
        }
        //多条记录
        else {
            // dsKey is the first regex group. The second group holds the call that parseFunction
            // splits, and its elements 1 and 2 are used as the function name and the field.
            String dsKey = RegexMatches.getMatchGroup(cellText, 1);
            String fields = RegexMatches.getMatchGroup(cellText, 2);
            List list = RegexMatches.parseFunction(fields);
            //最终表达
            if (OkConvertUtils.isNotEmpty(list)) {
                // For func sum, dsKey ds and field pv_num the text becomes
                // ${jeecg.sum(list,ds,'pv_num')}. An empty parse result leaves the text unchanged.
                String func = (String) list.get(1);
                String field = (String) list.get(2);
                // ${jeecg.getNum(list,${pageData},'pv_num')}
                cellText = String.format("${jeecg.%s(list,%s,'%s')}", func, dsKey, field);
            }
        }
        return cellText;
    }

}
