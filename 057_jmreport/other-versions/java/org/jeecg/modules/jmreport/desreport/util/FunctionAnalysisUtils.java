/*
 * Evaluates spreadsheet-style formulas against sheet data held as JSON. The supported formulas are
 * SUM, AVERAGE, MAX and MIN over cell references, or a chain of arithmetic between cells. evaluate
 * strips the formula prefix, and aggregate then asks parseCellRef for the reference type and the
 * row and column lists. aggregate gathers the numeric cell text into a list of doubles through
 * collectRanges or collectCells. It then registers the matching AbstractFunction subclass with the
 * global AviatorEvaluator and runs a one-call script over that list, whose string result is
 * returned. Sheet rows are keyed by 0-based row index strings, each row holds a "cells" object
 * keyed by 0-based column index strings, and each cell's value is read from "text".
 */
package org.jeecg.modules.jmreport.desreport.util;

import com.alibaba.fastjson.JSONObject;
import com.googlecode.aviator.AviatorEvaluator;
import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorString;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.util.ExcelUtil;
import org.jeecg.modules.jmreport.common.util.oConvertUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.ExcelColumn;

/**
 * excel 部分函数解析器
 */
public class FunctionAnalysisUtils {
    /**
     * Returns "" for an empty value or an unrecognised formula, and null when aggregate matches no
     * branch.
     */
    private String evaluate(Object value, JSONObject sheetData){
        // A value that oConvertUtils.isNotEmpty rejects skips every branch and is returned as this
        // empty string.
        String result = "";
        if(oConvertUtils.isNotEmpty(value)){
            String reportFormula = value.toString();
            if (reportFormula.contains("=SUM")) {
                // Removing the prefix and the brackets also removes the "=", so the later
                // branches, including the custom one, no longer match this formula.
                reportFormula = reportFormula.replaceAll("=SUM", "").replace("(", "").replace(")", "");
                result = aggregate("=SUM",reportFormula, sheetData);
            }
            if (reportFormula.contains("=AVERAGE")) {
                reportFormula = reportFormula.replaceAll("=AVERAGE", "").replace("(", "").replace(")", "");
                result = aggregate("=AVERAGE",reportFormula, sheetData);
            }
            if (reportFormula.contains("=MAX")) {
                reportFormula = reportFormula.replaceAll("=MAX", "").replace("(", "").replace(")", "");
                result = aggregate("=MAX",reportFormula, sheetData);
            }
            if (reportFormula.contains("=MIN")) {
                reportFormula = reportFormula.replaceAll("=MIN", "").replace("(", "").replace(")", "");
                result = aggregate("=MIN",reportFormula, sheetData);
            }
            // 自定义运算
            if(reportFormula.contains("=")){
                reportFormula = reportFormula.replaceAll("=", "").replace("(", "").replace(")", "");
                result = aggregate("=",reportFormula, sheetData);
            }
        }
        return result;
    }

    /**
     * The type must be one of "=SUM", "=AVERAGE", "=MAX", "=MIN" or "=", which are the prefixes
     * evaluate strips.
     */
    private String aggregate(String type, String formula, JSONObject sheetData){
        // Aviator environment for the script; "list" and "symbol" are the variable names the
        // scripts below refer to.
        Map<String,Object> model = new HashMap<>();
        Set<String> rowsSet = sheetData.keySet();
        Iterator<String> it = rowsSet.iterator();
        Map<String,Object> parseCell = FunctionAnalysisUtils.parseCellRef(formula);
        if(null == parseCell || parseCell.size() <= 0) return null;
        // parseCellRef sets 1 for a colon range, 2 for a comma list or operator expression, and 0
        // otherwise. A code that matches neither branch leaves values empty, so SUM then yields
        // "0.0".
        int type1 = Integer.valueOf(String.valueOf(parseCell.get("type")));
        String row = String.valueOf(parseCell.get("row"));
        String col = String.valueOf(parseCell.get("col"));
        List<Double> values = new ArrayList<>();
        // F10:F14 范围
        if(JmConst.PDF_NUMBER_1.intValue() == type1){
            collectRanges(row,col,sheetData,values);
        }
        // A10,B12 指定范围单元格
        if(JmConst.PDF_NUMBER_2.intValue() == type1){
            for (String ref : (String[]) parseCell.get("refs")) {
                // For "B12" the letters are "B" and the digits "12". Each ref adds at most one
                // value, in ref order, which is the order CustomFunction pairs with the operators.
                // A ref with no leading letters is skipped.
                String letters = ref.replaceAll("[^a-zA-Z].*", "");
                if (!letters.isEmpty()) {
                    collectCells(ref.replaceAll("[^0-9]", ""), ExcelColumn.a(letters, letters.length()), sheetData, values);
                }
            }
        }
        // 求和
        if("=SUM".equals(type)){
            // Registers the function with the global Aviator evaluator before the script names it.
            // The cast to String holds because each function here returns an AviatorString.
            AviatorEvaluator.addFunction(new SumFunction());
            model.put("list",values);
            return (String) AviatorEvaluator.execute("sum(list)",model);
        }
        // 求平均
        if("=AVERAGE".equals(type)){
            AviatorEvaluator.addFunction(new AverageFunction());
            model.put("list",values);
            return (String) AviatorEvaluator.execute("average(list)",model);
        }
        // 最大值
        if("=MAX".equals(type)){
            AviatorEvaluator.addFunction(new MaxFunction());
            model.put("list",values);
            return (String) AviatorEvaluator.execute("max(list)",model);
        }
        // 最小值
        if("=MIN".equals(type)){
            AviatorEvaluator.addFunction(new MinFunction());
            model.put("list",values);
            return (String) AviatorEvaluator.execute("min(list)",model);
        }
        if("=".equals(type)){
            AviatorEvaluator.addFunction(new CustomFunction());
            // Operators collected by splitOperands, passed as "symbol" in the same order as the
            // operands.
            List<String> list = (List<String>) parseCell.get("list");
            model.put("list",values);
            model.put("symbol",list);
            return (String) AviatorEvaluator.execute("custom(list,symbol)",model);
        }
        // Reached only for a type string other than the five handled above.
        return null;
    }

    /**
     * 获取范围中单元格的值
     * @param row
     * @param col
     * @param sheetData
     * @param values
     */
    private void collectRanges(String row, String col, JSONObject sheetData, List<Double> values) {
        // row and col are the comma-terminated lists from parseCellRef, and split drops the
        // trailing empty entry. Column entries go through Integer.parseInt, so they must be
        // numeric text.
        String[] rows = row.split(",");
        String[] cols = col.split(",");
        // 行 F10:F14 向下
        if(rows.length > 1){
            String r1 = rows[0];
            String r2 = rows[1];
            // Rows and columns are treated as 1-based. For rows "10,14" this reads keys "9"
            // through "13", and only the first two row entries are used as bounds.
            for (int i = Integer.parseInt(r1) - 1; i < Integer.parseInt(r2); i++) {
                JSONObject rowObject = sheetData.getJSONObject(String.valueOf(i));
                if(null != rowObject){
                    JSONObject cols1 = rowObject.getJSONObject("cells");
                    for (int c2 = Integer.parseInt(cols[0]) - 1; c2 < Integer.parseInt(cols[cols.length - 1]); c2++) {
                        JSONObject jsonObject = cols1.getJSONObject(String.valueOf(c2));
                        Object text1 = null == jsonObject ? null : jsonObject.get("text");
                        if(null != text1){
                            // Cell text must parse as a Double or a NumberFormatException is
                            // thrown. Rows with no entry and cells without text are skipped.
                            values.add(Double.valueOf(text1.toString()));
                        }
                    }
                }
            }
            return;
        }
        // 列 A10:C10 向右
        if(cols.length > 1){
            String c1 = cols[0];
            String c2 = cols[1];
            for (int i = 0; i < rows.length; i++) {
                JSONObject rowObject = sheetData.getJSONObject(String.valueOf(Integer.parseInt(rows[i]) - 1));
                if(null != rowObject){
                    JSONObject cols1 = rowObject.getJSONObject("cells");
                    for (int c3 = Integer.parseInt(c1) - 1; c3 < Integer.parseInt(c2) ; c3++) {
                        JSONObject jsonObject = cols1.getJSONObject(String.valueOf(c3));
                        Object text1 = null == jsonObject ? null : jsonObject.get("text");
                        if(null != text1){
                            values.add(Double.valueOf(text1.toString()));
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * Reads every pairing of the listed rows and columns, 1-based like collectRanges. aggregate
     * passes one row and one column per call, so each call reads at most one cell and adds at most
     * one value.
     */
    private void collectCells(String row, String col, JSONObject sheetData, List<Double> values) {
        String[] rows = row.split(",");
        String[] cols = col.split(",");
        for (int i = 0; i < rows.length; i++) {
            JSONObject rowObject = sheetData.getJSONObject(String.valueOf(Integer.parseInt(rows[i]) - 1));
            if(null != rowObject){
                JSONObject cols1 = rowObject.getJSONObject("cells");
                for (int c2 = 0; c2 < cols.length; c2++) {
                    JSONObject jsonObject = cols1.getJSONObject(String.valueOf(Integer.parseInt(cols[c2]) - 1));
                    Object text1 = null == jsonObject ? null : jsonObject.get("text");
                    if(null != text1){
                        values.add(Double.valueOf(text1.toString()));
                    }
                }
            }
        }
    }

    /**
     * 根据正则表达式获取Excel单元格相关信息
     *
     * @param cellReference Excel单元格坐标
     * @return 返回坐标间隔类型
     */
    public static Map<String,Object> parseCellRef(String cellReference) {
        String[] refs = new String[0];
        Map<String,Object> result = new HashMap<>();
        int type = 0;
        //判断单元格坐标间的间隔（如A1:B2的间隔为冒号,A1,B2的间隔为逗号
        if (cellReference.contains(":")) {
            refs = cellReference.split(":");
            type = 1;
        }
        if (cellReference.contains(",")) {
            refs = cellReference.split(",");
            type = 2;
        }
        List<String> list = new ArrayList<>();
        // An operator expression overrides both earlier splits. Its operands become refs and its
        // operators fill list, both in left-to-right order.
        if(ExcelUtil.isHave(JmConst.OPERATOR,cellReference)){
            String join = splitOperands(cellReference,list);
            refs = join.split(",");
            type = 2;
        }
        StringBuilder colTmp = new StringBuilder();
        StringBuilder rowTmp = new StringBuilder();
        StringBuilder colSet = new StringBuilder();
        StringBuilder rowSet = new StringBuilder();
        // For "F10:F14" this gives type 1, row "10,14," and a single column entry, because the
        // second "F" is already in colTmp. The trailing comma is dropped later by split.
        for (int i = 0; i < refs.length; i++) {
            String str = refs[i];
            // Takes the letters before the first non-letter character, while row1 keeps every
            // digit, so "AB12" gives "AB" and "12".
            String col1 = refs[i].replaceAll("[^a-zA-Z].*","");
            // colTmp holds the raw letters seen so far, so each distinct column is converted and
            // appended to colSet once. rowSet is deduplicated the same way by its digit string.
            if(!("," + colTmp).contains("," + col1 + ",")){
                String ch = ExcelColumn.a(col1, col1.length());
                colSet.append(ch).append(",");
            }
            String row1 = str.replaceAll("[^0-9]", "");
            if(!("," + rowSet).contains("," + row1 + ",")){
                rowSet.append(row1).append(",");
            }
            colTmp.append(col1).append(",");
            rowTmp.append(row1).append(",");
        }
        // If refs stayed empty, row and col are empty strings and list is empty.
        result.put("type",type);
        result.put("row",rowSet.toString());
        result.put("col",colSet.toString());
        result.put("list",list);
        result.put("refs",refs);
        return result;
    }

    /**
     * Returns the operands joined by commas and appends each operator, in order, to the given
     * list. For example, "A1+B2*C3" gives "A1,B2,C3" and the operators [+, *].
     */
    public static String splitOperands(String expression,List<String> operator) {
         StringBuilder result = new StringBuilder();
         String str = expression;
         // str holds the text after the last operator consumed. Every earlier operator has already
         // been cut off, so indexOf(c) in str finds the operator at position i. For "A1-B2", the
         // '-' appends "A1," and leaves "B2", and the last character appends "B2". An empty
         // expression returns "", and a leading operator yields an empty first operand.
         for (int i = 0; i < expression.length(); i++) {
             char c = expression.charAt(i);
             String str1 = str;
             if ("+".equals(String.valueOf(c))) {
                 operator.add(String.valueOf(c));
                 String substring = str1.substring(0, str1.indexOf(c));
                 str = str.substring(str1.indexOf(c) + 1);
                 result.append(substring).append(",");
             } else if ("-".equals(String.valueOf(c))) {
                 operator.add(String.valueOf(c));
                 String substring = str1.substring(0, str1.indexOf(c));
                 str = str.substring(str1.indexOf(c) + 1);
                 result.append(substring).append(",");
             } else if ("*".equals(String.valueOf(c))) {
                 operator.add(String.valueOf(c));
                 String substring = str1.substring(0, str1.indexOf(c));
                 str = str.substring(str1.indexOf(c) + 1);
                 result.append(substring).append(",");
             } else if ("/".equals(String.valueOf(c))) {
                 operator.add(String.valueOf(c));
                 String substring = str1.substring(0, str1.indexOf(c));
                 str = str.substring(str1.indexOf(c) + 1);
                 result.append(substring).append(",");
             }
             // The text after the last operator is appended only on the final character.
             if (i == expression.length() - 1) {
                 // 最后一个操作数
                 result.append(str);
             }
         }
         return result.toString();
     }

    /**
     * Compiles the pattern on every call, and a null value is matched as the text "null".
     */
    public static boolean matches(String regularExpression, String incomingValue) {
        // Matcher.matches requires the whole string to match the pattern, not just a part of it.
        return Pattern.compile(regularExpression).matcher(String.valueOf(incomingValue)).matches();
    }

    /**
     * An empty list gives "0.0".
     */
    public static class SumFunction extends AbstractFunction {

        /**
         * account is the script's argument, here the values list. A non-list value leaves sum at 0
         * and returns "0.0".
         */
        public AviatorObject call(Map<String, Object> env, AviatorObject account) {
            // 获取数据
            Object temp = account.getValue(env);
            // 判断类型
            Class theClass = temp.getClass();
            double sum = 0;
            if (List.class.isAssignableFrom(theClass)) {
                List<Double> list = (List) temp;
                for (Double d : list) {
                    // Each step adds through BigDecimal values built from the doubles' decimal
                    // strings and converts back, so 0.1 plus 0.2 gives 0.3 rather than
                    // 0.30000000000000004.
                    sum = BigDecimal.valueOf(sum).add(BigDecimal.valueOf(d)).doubleValue();
                }
            }

            return new AviatorString(String.valueOf(sum));
        }

        /**
         * Must match the function name used in the script in aggregate.
         */
        public String getName() {
            return "sum";
        }

    }

    /**
     * 求平均值
     */
    public static class AverageFunction extends AbstractFunction {

        public AviatorObject call(Map<String, Object> env, AviatorObject account) {
            // 获取数据
            Object temp = account.getValue(env);
            // 判断类型
            Class theClass = temp.getClass();
            // Summed the same way as SumFunction. For example [1.0, 2.0, 4.0] gives 7.0 / 3 =
            // 2.3333333333333335.
            double sum = 0;
            if (List.class.isAssignableFrom(theClass)) {
                List<Double> list = (List) temp;
                for (Double d : list) {
                    sum = BigDecimal.valueOf(sum).add(BigDecimal.valueOf(d)).doubleValue();
                }
                // An empty list gives 0/0 here, which is NaN.
                sum = sum / list.size();
            }
            return new AviatorString(String.valueOf(sum));
        }

        /**
         * Must match the name in the script "average(list)" used by aggregate.
         */
        public String getName() {
            return "average";
        }

    }

    /**
     * Returns the largest list value as a float string. An empty or non-list argument gives "0.0".
     */
    public static class MaxFunction extends AbstractFunction {

        public AviatorObject call(Map<String, Object> env, AviatorObject account) {
            // 获取数据
            Object temp = account.getValue(env);
            // 判断类型
            Class theClass = temp.getClass();
            // The result is held as a float, so values are narrowed, and 123456789.0 comes back as
            // "1.23456792E8".
            float max = 0;
            if (List.class.isAssignableFrom(theClass)) {
                List<Double> list = (List) temp;
                for (int i = 0; i < list.size(); i++) {
                    Double d = list.get(i);
                    // The i == 0 test seeds max with the first value so that an all-negative list
                    // is not held at the initial 0. For example [-3.0, -1.5] gives "-1.5".
                    if (i == 0 || d > max) {
                        max = Float.parseFloat(String.valueOf(d));
                    }
                }
            }
            return new AviatorString(String.valueOf(max));
        }

        /**
         * Must match the name in the script "max(list)" used by aggregate.
         */
        public String getName() {
            return "max";
        }

    }
    /**
     * Returns the smallest list value as a float string, narrowed to float precision like
     * MaxFunction. An empty or non-list argument gives "0.0".
     */
    public static class MinFunction extends AbstractFunction {

        public AviatorObject call(Map<String, Object> env, AviatorObject account) {
            // 获取数据
            Object temp = account.getValue(env);
            // 判断类型
            Class theClass = temp.getClass();
            float min = 0;
            if (List.class.isAssignableFrom(theClass)) {
                List<Double> list = (List) temp;
                for (int i = 0; i < list.size(); i++) {
                    Double d = list.get(i);
                    // Seeding with the first value keeps an all-positive list from staying at 0.
                    // For example [4.0, 2.5] gives "2.5".
                    if (i == 0) {
                        min = Float.parseFloat(String.valueOf(d));
                    }
                    if (d < min) {
                        min = Float.parseFloat(String.valueOf(d));
                    }
                }
            }
            return new AviatorString(String.valueOf(min));
        }

        /**
         * Must match the name in the script "min(list)" used by aggregate.
         */
        public String getName() {
            return "min";
        }

    }

    /**
     * Joins the collected operand values with the operators from splitOperands into one expression
     * and evaluates it with Aviator.
     */
    public static class CustomFunction extends AbstractFunction {

        /**
         * Takes two arguments to match the two-argument script "custom(list,symbol)" built in
         * aggregate.
         */
        public AviatorObject call(Map<String, Object> env, AviatorObject account,AviatorObject symbol) {
            // 获取数据
            Object temp1 = account.getValue(env);
            Object temp2 = symbol.getValue(env);
            // 判断类型
            Class theClass1 = temp1.getClass();
            Class theClass2 = temp2.getClass();
            float min = 0;
            String result = "";
            if (List.class.isAssignableFrom(theClass1) && List.class.isAssignableFrom(theClass2)) {
                List<Double> list = (List) temp1;
                List<String> rules = (List<String>) temp2;
                // Starts at -1 so the first operand gets no operator, and the operand at position
                // i is prefixed by the symbol at i - 1.
                int index = -1;
                for (int i = 0; i < list.size(); i++) {
                    Double d = list.get(i);
                    String rule = "";
                    // Operators beyond the operand count minus one are never read.
                    if(index < rules.size() && index > -1){
                        rule = rules.get(index);
                    }
                    result += rule+d;
                    index++;
                }
                // Builds e.g. "1.0+2.0*3.0" from values [1.0, 2.0, 3.0] and symbols ["+", "*"],
                // then evaluates it with Aviator's operator precedence, giving 7.0.
                min = ((Double) AviatorEvaluator.execute(result)).floatValue();
            }
            // If either argument is not a list, min stays 0 and "0.0" is returned.
            return new AviatorString(String.valueOf(min));
        }

        /**
         * Must match the name in the script "custom(list,symbol)" used by aggregate.
         */
        public String getName() {
            return "custom";
        }

    }
}
