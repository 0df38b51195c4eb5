/*
 * Aggregate helpers that templates reach through the "jeecg" entry that
 * FreeMarkerUtils.renderTemplate adds to the data model. Each method takes the row list, the
 * current row and a field argument, and returns a string. min, max and average read one field as a
 * double, sum totals one or more fields with BigDecimal, and compute evaluates an expression over
 * the current row only. No state is kept between calls.
 */
package org.jeecg.modules.jmreport.desreport.render.method;

import freemarker.ext.beans.HashAdapter;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;

/**
 * freemarker模板自定义方法
 */
@Slf4j
public class FreemarkerMethod {

    /*** 取最小值*/
    public String min(List<HashAdapter> sum, Object model, String key) {
        // Every row must hold numeric text under key: a missing value throws NullPointerException,
        // and an empty list makes getAsDouble throw NoSuchElementException. Double.toString turns
        // 3 into "3.0".
        Double min = sum.stream().
                mapToDouble(it -> Double.parseDouble(it.get(key).toString())).min().getAsDouble();
        return min.toString();
    }

    /*** 取最大值*/
    public String max(List<HashAdapter> sum, Object model, String key) {
        // Same rules as min: the list must not be empty and every value must parse.
        Double max = sum.stream().
                mapToDouble(it -> Double.parseDouble(it.get(key).toString())).max().getAsDouble();
        return max.toString();
    }

    /*** 计算总和*/
    public String sum(List<HashAdapter> sum, Object model, String fieldName) {
        // Each operand is totalled across all rows and the totals are added, with empty values
        // counting as zero. Example: rows {a:1,b:2} and {a:3} with operands a and b give 4.0 +
        // 2.0, and stripTrailingZeros prints "6".
        List<String> list = RegexMatches.splitOperands(fieldName);
        BigDecimal t = new BigDecimal("0");
        if (OkConvertUtils.isNotEmpty(list)) {
            for (String key : list) {
                BigDecimal value = sum.stream().
                        map(it -> {
                            Object o = it.get(key);
                            if (OkConvertUtils.isNotEmpty(o)) {
                                return BigDecimal.valueOf(Double.parseDouble(it.get(key).toString()));
                            } else {
                                return BigDecimal.ZERO;
                            }
                        }).reduce(BigDecimal.ZERO, BigDecimal::add);
                t = t.add(value);
            }
        }
        return t.stripTrailingZeros().toPlainString();
    }

    /**
     * 按表达式计算
     *
     * @param list
     * @param model
     * @param fieldName
     * @return
     */
    public String compute(List<HashAdapter> list, Object model, String fieldName) {
        List<String> newList = RegexMatches.splitOperands(fieldName);
        BigDecimal t = new BigDecimal("0");
        // model must be a HashAdapter holding the current row; the list argument is not read.
        HashAdapter item = (HashAdapter) model;
        if (OkConvertUtils.isNotEmpty(newList)) {
            List<String> fields = RegexMatches.splitOperands(fieldName);
            Map params = new HashMap(5);
            if (OkConvertUtils.isNotEmpty(fields)) {
                for (String key : fields) {
                    // Parentheses are stripped so that an operand such as "(a" is looked up as
                    // "a". Empty values are bound as integer 0. Non-numeric text makes new
                    // BigDecimal throw here, outside the try.
                    key = key.replace("(", "").replace(")", "");
                    Object o = item.get(key);
                    if (OkConvertUtils.isNotEmpty(o)) {
                        params.put(key, new BigDecimal(o.toString()));
                    } else {
                        params.put(key, 0);
                    }
                }
            }
            try {
                // The expression is checked, then evaluated with the collected variables; a null
                // result renders as an empty string.
                ExpressUtil.checkExpression(fieldName);
                Object result = ExpressUtil.evaluator.execute(fieldName, params);
                if (OkConvertUtils.isNotEmpty(result)) {
                    t = new BigDecimal(result.toString());
                } else {
                    return "";
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                // Division failures, recognised only by these message texts, render as "0"; every
                // other failure is logged and renders as "".
                String errorStr = "Division undefined";
                String errorStr1 = "Division by zero";
                String message = e.getMessage();
                //判断异常信息中有没 "Division undefined" 或者 "Division by zero"
                if (StringUtils.isNotBlank(message)) {
                    if (message.contains(errorStr) ||
                            message.contains(errorStr1)) {
                        return "0";
                    }
                }
                return "";
            }
        }
        // Unlike sum, trailing zeros are kept. When no operands are found, nothing is evaluated
        // and "0" is returned.
        return t.toPlainString();
    }

    /**
     * 计算平均值
     *
     * @param list
     * @param model
     * @param key
     * @return
     */
    public String average(List<HashAdapter> list, Object model, String key) {

        // Same rules as min; an average of 2 and 3 comes back as "2.5".
        Double average = list.stream().
                mapToDouble(it -> Double.parseDouble(it.get(key).toString())).average().getAsDouble();
        return average.toString();
    }
}
