/*
 * Evaluates spreadsheet-style formulas such as =SUM(A1:C3), =MAX(A1,B2) or =A1+B2*2 against a
 * sheet held as JSON, where rows are keyed by 0-based row index and each row's "cells" object is
 * keyed by 0-based column index with a "text" value. evaluateFormula strips the function name and
 * parentheses. evaluateExpression asks parseCellReference for the shape of the reference, gathers
 * numeric cell texts through collectRangeValues, collectCellValues or collectNumericCells, and
 * runs an Aviator script, registering a custom function for the aggregate. Results come back as
 * strings, and cell texts that are not plain decimal numbers are skipped.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.util.DateUtil;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.ExcelColumn;

@Slf4j
public class FunctionAnalysisUtils {
    /**
     * Takes a cell's formula text and returns its computed value as a string, or "" when the text
     * is empty or holds no "=".
     */
    public static String evaluateFormula(Object text, JSONObject rowJson) {
        /**
         *  parseCellReference：可以解析“A1:C3”、“A1,B2,B3”、“A1+A2”，将其分别分割为行、列、所有单元格引用
         *  collectRangeValues：解析“A1:C3”形式的范围引用的值
         *  collectCellValues：具体解析“A1,B2,B3”引用单元格的值
         *  collectNumericCells：具体解析“A1+A2”引用单元格的值
         */
        String loopRow = "";
        if (OkConvertUtils.isNotEmpty(text)) {
            String cellText = text.toString();
            // The checks are separate ifs on the already stripped text, so "=SUM(A1:A3)" becomes
            // "A1:A3" and no later branch, not even the plain "=" one, fires for it.
            if (cellText.contains("=SUM")) {
                cellText = cellText.replaceAll("=SUM", "");
                cellText = cellText.replace("(", "");
                cellText = cellText.replace(")", "");
                loopRow = evaluateExpression("=SUM", cellText, rowJson);
            }
            if (cellText.contains("=AVERAGE")) {
                cellText = cellText.replaceAll("=AVERAGE", "");
                cellText = cellText.replace("(", "");
                cellText = cellText.replace(")", "");
                loopRow = evaluateExpression("=AVERAGE", cellText, rowJson);
            }
            if (cellText.contains("=MAX")) {
                cellText = cellText.replaceAll("=MAX", "");
                cellText = cellText.replace("(", "");
                cellText = cellText.replace(")", "");
                loopRow = evaluateExpression("=MAX", cellText, rowJson);

            }
            if (cellText.contains("=MIN")) {
                cellText = cellText.replaceAll("=MIN", "");
                cellText = cellText.replace("(", "");
                cellText = cellText.replace(")", "");
                loopRow = evaluateExpression("=MIN", cellText, rowJson);

            }
            // Plain arithmetic such as "=A1+B2*2" becomes "A1+B2*2"; parentheses are kept here
            // because they can group terms.
            if (cellText.contains("=")) {
                cellText = cellText.replaceAll("=", "");
                loopRow = evaluateExpression("=", cellText, rowJson);
            }
        }
        return loopRow;
    }

    /**
     * expression selects the operation and text is the reference text with the function name
     * already removed.
     */
    public static String evaluateExpression(String expression, String text, JSONObject rowJson) {
        Map map = new HashMap(5);
        Map expressionPdf = parseCellReference(text);
        if (null != expressionPdf && expressionPdf.size() > 0) {
            // Shape from parseCellReference: 1 is a range, 2 a comma list, 3 arithmetic, and 0 a
            // lone reference such as "A1", which fills no list and so aggregates nothing.
            int type = Integer.valueOf(String.valueOf(expressionPdf.get("type")));
            String row = String.valueOf(expressionPdf.get("row"));
            String col = String.valueOf(expressionPdf.get("col"));
            List cellRefs = (List<String>) expressionPdf.get("list");
            List list = new ArrayList<>();
            // list collects numbers for the range and comma forms; cellRefs holds the raw references
            // for the arithmetic form.
            if (JmConst.PDF_NUMBER_1 == type) {
                collectRangeValues(row, col, rowJson, list);
            }
            if (JmConst.PDF_NUMBER_2 == type) {
                // Each comma piece is read on its own as one row and one column, so "A1,B2" reads
                // just those two cells and not the A2 and B1 cross cells that passing both lists
                // at once would add.
                for (String cellRef : text.split(",")) {
                    // The first pattern keeps the leading letters (column) and the second keeps
                    // only digits (row); collectCellValues lowers both by one, so they are taken
                    // as 1-based.
                    String letter = cellRef.replaceAll("[^a-zA-Z].*", "");
                    collectCellValues(cellRef.replaceAll("[^0-9]", ""), String.valueOf(ExcelColumn.columnNameToIndex(letter, letter.length())), rowJson, list);
                }
            }
            Map objectMap = new HashMap(5);
            if (JmConst.PDF_NUMBER_3 == type) {
                // Maps each reference such as "A1" to its Double value, for binding as Aviator
                // variables.
                objectMap = collectNumericCells(rowJson, cellRefs);
            }
            if ("=SUM".equals(expression)) {
                // 注册自定义函数
                AviatorEvaluator.addFunction(new SumFunction());
                map.put("list", list);
                // The custom functions return AviatorString, so the cast to String holds; an empty
                // list sums to "0.0".
                return (String) AviatorEvaluator.execute("sum(list)", map);
            }
            if ("=AVERAGE".equals(expression)) {
                // 注册自定义函数
                AviatorEvaluator.addFunction(new AverageFunction());
                map.put("list", list);
                // An empty list yields "NaN" here.
                return (String) AviatorEvaluator.execute("average(list)", map);
            }
            if ("=MAX".equals(expression)) {
                // 注册自定义函数
                AviatorEvaluator.addFunction(new MaxFunction());
                map.put("list", list);
                return (String) AviatorEvaluator.execute("max(list)", map);
            }
            if ("=MIN".equals(expression)) {
                // 注册自定义函数
                AviatorEvaluator.addFunction(new MinFunction());
                map.put("list", list);
                return (String) AviatorEvaluator.execute("min(list)", map);
            }
            if ("=".equals(expression)) {
                // The script runs only when at least one referenced cell held a number and the
                // text has nothing but upper-case letters, digits, operators, dots, parentheses
                // and spaces; e.g. "A1+B2*2" with A1=3 and B2=4 gives "11.0". Otherwise the text
                // is returned as it is.
                if (null != objectMap && objectMap.size() > 0
                        && matchesPattern("^[A-Z0-9.+\\-*/()\\s]+$", text)) {
                    Object execute = AviatorEvaluator.execute(text, objectMap);
                    return String.valueOf(execute);
                }
                return text;
            }
        }
        // Reached only when expression is none of the five names handled above.
        return null;
    }

    /**
     * 收集引用单元格中的数值，以单元格引用（如A1）为键
     */
    private static Map<String, Object> collectNumericCells(JSONObject rowJson, List<String> list) {
        // Walks every row and cell of the sheet, rebuilds each cell's reference from its 0-based
        // keys (row key "2" and column key "1" give B3 when column 2 is named B), and keeps
        // numeric texts whose reference appears in list.
        Iterator rows = rowJson.keySet().iterator();
        Map map = new HashMap(5);
        while (rows.hasNext()) {
            String row = (String) rows.next();
            // These keys hold sheet data other than rows, so they are not parsed as row numbers.
            if (!"cells".equals(row) && !"isDrag".equals(row) && !"len".equals(row)) {
                Integer rowNum = Integer.parseInt(row) + 1;
                JSONObject cellJson = rowJson.getJSONObject(row).getJSONObject("cells");
                Iterator cells = cellJson.keySet().iterator();
                while (cells.hasNext()) {
                    String cell = (String) cells.next();
                    Integer cellNum = Integer.valueOf(cell);
                    // Column key "-1" is skipped; it parses fine above, so skipping after the
                    // parse is harmless.
                    if ("-1".equals(cell)) {
                        continue;
                    }
                    String columnName = ExcelColumn.indexToColumnName(Integer.valueOf(cellNum + 1));
                    JSONObject cellTextJson = cellJson.getJSONObject(cell);
                    Object text = cellTextJson.get("text");
                    String number = columnName + rowNum;
                    for (int i = 0; i < list.size(); i++) {
                        String reference = list.get(i);
                        if (reference.equals(number) && OkConvertUtils.isNotEmpty(text)
                                && matchesPattern("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+))?)$", String.valueOf(text))) {
                            map.put(reference, Double.valueOf(text.toString()));
                            break;
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * 收集范围引用（如A1:C3）中的数值
     */
    public static void collectRangeValues(String row, String col, JSONObject rowJson, List<Double> list) {
        // row and col are comma-terminated lists of 1-based numbers from parseCellReference. With
        // two row numbers, every row from the first to the second is read across the column span,
        // so "A1:A3" gives rows 1 to 3 of column A. Otherwise the two column indexes are spanned
        // in the listed rows, as in "A1:C1". With one entry in each list nothing is added.
        String[] rowSplit = row.split(",");
        String[] colSplit = col.split(",");
        if (rowSplit.length > 1) {
            String startRow = rowSplit[0];
            String endRow = rowSplit[1];
            // The 1-based start is lowered by one and the end is exclusive, so rows "1,3," visit
            // row keys 0, 1 and 2.
            for (int i = Integer.parseInt(startRow) - 1; i < Integer.parseInt(endRow); i++) {
                String value = String.valueOf(i);
                JSONObject rowJsonObject = rowJson.getJSONObject(value);
                // Rows missing from the sheet are skipped; missing cells give null text below and
                // are skipped too.
                if (null != rowJsonObject) {
                    JSONObject cellJson = rowJsonObject.getJSONObject("cells");
                    // Columns run from the first to the last listed index; in "A1:A3" only one
                    // column is listed, so only that column is read.
                    for (int j = Integer.parseInt(colSplit[0]) - 1; j < Integer.parseInt(colSplit[colSplit.length - 1]); j++) {
                        JSONObject cellTextJson = cellJson.getJSONObject(String.valueOf(j));
                        Object cellText = null == cellTextJson ? null : cellTextJson.get("text");
                        if (OkConvertUtils.isNotEmpty(cellText)
                                && matchesPattern("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+))?)$", String.valueOf(cellText))) {
                            list.add(Double.valueOf(cellText.toString()));
                        }
                    }
                }
            }
            return;
        }
        if (colSplit.length > 1) {
            String startCol = colSplit[0];
            String endCol = colSplit[1];
            for (int i = 0; i < rowSplit.length; i++) {
                // Each listed 1-based row is lowered to its 0-based key, and the columns from
                // startCol to endCol inclusive are read in it.
                String value = String.valueOf(Integer.parseInt(rowSplit[i]) - 1);
                JSONObject rowJsonObject = rowJson.getJSONObject(value);
                if (null != rowJsonObject) {
                    JSONObject cellJson = rowJsonObject.getJSONObject("cells");
                    for (int j = Integer.parseInt(startCol) - 1; j < Integer.parseInt(endCol); j++) {
                        JSONObject cellTextJson = cellJson.getJSONObject(String.valueOf(j));
                        Object cellText = null == cellTextJson ? null : cellTextJson.get("text");
                        if (OkConvertUtils.isNotEmpty(cellText)
                                && matchesPattern("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+))?)$", String.valueOf(cellText))) {
                            list.add(Double.valueOf(cellText.toString()));
                        }
                    }
                }
            }
            return;
        }
    }

    /**
     * 收集逗号分隔的单元格引用（如A1,B2,B3）中的数值
     */
    public static void collectCellValues(String row, String col, JSONObject rowJson, List<Double> list) {
        // Reads every combination of the listed rows and columns; evaluateExpression passes one of
        // each, so exactly one cell is read.
        String[] rowSplit = row.split(",");
        String[] colSplit = col.split(",");
        for (int i = 0; i < rowSplit.length; i++) {
            String value = String.valueOf(Integer.parseInt(rowSplit[i]) - 1);
            JSONObject cellJson = rowJson.getJSONObject(value);
            if (null != cellJson) {
                cellJson = cellJson.getJSONObject("cells");
                for (int j = 0; j < colSplit.length; j++) {
                    JSONObject cellTextJson = cellJson.getJSONObject(String.valueOf(Integer.parseInt(colSplit[j]) - 1));
                    Object cellText = null == cellTextJson ? null : cellTextJson.get("text");
                    if (OkConvertUtils.isNotEmpty(cellText)
                            && matchesPattern("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+))?)$", String.valueOf(cellText))) {
                        list.add(Double.valueOf(cellText.toString()));
                    }
                }
            }
        }
    }

    /**
     * 单元格引用解析
     *
     * @param text
     * @return
     */
    public static Map<String, Object> parseCellReference(String text) {
        // Later checks override earlier ones: ":" gives type 1, "," gives type 2, and any operator
        // gives type 3 while split keeps its earlier value. A lone "A1" stays type 0 with empty
        // row and col strings.
        String[] split = new String[0];
        Map map = new HashMap(5);
        int type = 0;
        if (text.contains(":")) {
            split = text.split(":");
            type = 1;
        }
        if (text.contains(",")) {
            split = text.split(",");
            type = 2;
        }
        List list = new ArrayList<>();
        if (DateUtil.containsAny(JmConst.OPERATOR, text)) {
            // 如果包含任何运算符号，提取单元格的引用，同时返回type = 3的情况
            String reg = "[A-Z]+[0-9]+";
            Pattern compiled = Pattern.compile(reg);
            Matcher matcher = compiled.matcher(text);
            while (matcher.find()) {
                list.add(matcher.group());
            }
            type = 3;
        }
        StringBuilder rowBuilder = new StringBuilder();
        StringBuilder colBuilder = new StringBuilder();
        StringBuilder newColBuilder = new StringBuilder();
        StringBuilder newRowBuilder = new StringBuilder();
        // Each piece contributes its leading letters as a column and its digits as a row, each
        // added only once; the "," padding keeps "1" from matching inside "11". E.g. "A1:C1" gives
        // row "1," and the indexes of A and C as col.
        for (int i = 0; i < split.length; i++) {
            String rowSpilt = split[i];
            String colSpilt = split[i];
            String letter = colSpilt.replaceAll("[^a-zA-Z].*", "");
            if (!("," + newColBuilder).contains("," + letter + ",")) {
                colBuilder.append(ExcelColumn.columnNameToIndex(letter, letter.length())).append(",");
            }
            String colLetter = rowSpilt.replaceAll("[^0-9]", "");
            if (!("," + newRowBuilder).contains("," + colLetter + ",")) {
                rowBuilder.append(colLetter).append(",");
            }
            newColBuilder.append(letter).append(",");
            newRowBuilder.append(colLetter).append(",");
        }
        map.put("type", type);
        map.put("row", rowBuilder.toString());
        map.put("col", colBuilder.toString());
        map.put("list", list);
        return map;
    }

    /**
     * 定义一个自定义函数来计算总和
     */
    public static class SumFunction extends AbstractFunction {
        /**
         * Adds the list in decimal precision and returns the total as a string. An empty list or a
         * non-list argument gives "0.0".
         */
        @Override
        public AviatorObject call(Map<String, Object> env, AviatorObject arg) {
            Object value = arg.getValue(env);
            Class<?> aClass = value.getClass();
            double num = 0;
            //将接过得数据遍历做处理
            if (List.class.isAssignableFrom(aClass)) {
                List<Double> list = (List<Double>) value;
                for (Double d : list) {
                    // Each addition goes through BigDecimal so 0.1 plus 0.2 yields 0.3, not
                    // 0.30000000000000004.
                    num = BigDecimal.valueOf(num).add(BigDecimal.valueOf(d)).doubleValue();
                }
            }
            return new AviatorString(String.valueOf(num));
        }

        @Override
        public String getName() {
            return "sum";
        }
    }

    /**
     * 定义一个自定义函数来计算平均值
     */
    public static class AverageFunction extends AbstractFunction {
        /**
         * Divides the decimal sum by the list size. An empty list divides 0 by 0 and returns "NaN";
         * a non-list argument gives "0.0".
         */
        @Override
        public AviatorObject call(Map<String, Object> env, AviatorObject arg) {
            Object value = arg.getValue(env);
            Class<?> aClass = value.getClass();
            double num = 0;
            //将接过得数据遍历做处理
            if (List.class.isAssignableFrom(aClass)) {
                List<Double> list = (List<Double>) value;
                for (Double d : list) {
                    num = BigDecimal.valueOf(num).add(BigDecimal.valueOf(d)).doubleValue();
                }
                // E.g. [1.0, 2.0, 4.0] gives 7.0 / 3 = 2.3333333333333335.
                num = num / list.size();
            }
            return new AviatorString(String.valueOf(num));
        }

        @Override
        public String getName() {
            return "average";
        }
    }

    /**
     * 定义一个自定义函数来计算最大值
     */
    public static class MaxFunction extends AbstractFunction {
        /**
         * Result is kept as a float and returned as an AviatorString.
         */
        @Override
        public AviatorObject call(Map<String, Object> env, AviatorObject arg) {
            Object value = arg.getValue(env);
            Class<?> aClass = value.getClass();
            float num = 0;
            //将接过得数据遍历做处理
            if (List.class.isAssignableFrom(aClass)) {
                List<Double> list = (List<Double>) value;
                for (int i = 0; i < list.size(); i++) {
                    Double d = list.get(i);
                    // The first element always seeds num; later values replace it only if larger.
                    // Parsing through a float rounds long values, e.g. 1.23456789 becomes
                    // 1.2345679. An empty list gives "0.0".
                    if (i == 0 || d > num) {
                        num = Float.parseFloat(String.valueOf(d));
                    }
                }
            }
            return new AviatorString(String.valueOf(num));
        }

        @Override
        public String getName() {
            return "max";
        }
    }

    /**
     * 定义一个自定义函数来计算最小值
     */
    public static class MinFunction extends AbstractFunction {
        /**
         * Result is kept as a float and returned as an AviatorString.
         */
        @Override
        public AviatorObject call(Map<String, Object> env, AviatorObject arg) {
            Object value = arg.getValue(env);
            Class<?> aClass = value.getClass();
            float num = 0;
            //将接过得数据遍历做处理
            if (List.class.isAssignableFrom(aClass)) {
                List<Double> list = (List<Double>) value;
                for (int i = 0; i < list.size(); i++) {
                    Double d = list.get(i);
                    // The first element seeds num, then smaller values replace it; an empty list
                    // gives "0.0".
                    if (i == 0) {
                        num = Float.parseFloat(String.valueOf(d));
                    }
                    if (d < num) {
                        num = Float.parseFloat(String.valueOf(d));
                    }

                }
            }
            return new AviatorString(String.valueOf(num));
        }

        @Override
        public String getName() {
            return "min";
        }
    }

    /**
     * 定义一个自定义函数来计算自定义函数，例如 A1+B2-C3+D4
     */
    public static class CustomFunction extends AbstractFunction {
        /**
         * Joins a list of numbers and a list of operators into one expression and evaluates it
         * with Aviator, returning the result as a float string.
         */
        @Override
        public AviatorObject call(Map<String, Object> env, AviatorObject arg1,
                                  AviatorObject arg2) {
            Object value = arg1.getValue(env);
            Object symbol = arg2.getValue(env);
            Class<?> aClass = value.getClass();
            Class<?> bClass = symbol.getClass();
            float num = 0;
            String strNum = "";
            //将接过得数据遍历做处理
            if (List.class.isAssignableFrom(aClass) && List.class.isAssignableFrom(bClass)) {
                List<Double> valueList = (List<Double>) value;
                List<String> symbolList = (List<String>) symbol;
                // j starts at -1 so the first value gets no operator and value i is preceded by
                // operator i-1; [1.0, 2.0, 3.0] with ["+", "*"] builds "1.0+2.0*3.0", which
                // Aviator's precedence evaluates to 7.0.
                int j = -1;
                for (int i = 0; i < valueList.size(); i++) {
                    Double doubleNumber = valueList.get(i);
                    String str = "";
                    if ((j <= symbolList.size()) && (j > -1)) {
                        str = symbolList.get(j);
                    }
                    strNum = strNum + str + doubleNumber;
                    j++;

                }
                Double execute = (Double) AviatorEvaluator.execute(strNum);
                num = execute.floatValue();
            }
            return new AviatorString(String.valueOf(num));
        }

        @Override
        public String getName() {
            return "custom";
        }
    }

    /**
     * 分割和分离运算符
     *
     * @param text
     * @return
     */
    public static String splitOperators(String text, List<String> list) {
        // Splits arithmetic text at + - * /, appending each operator to list and returning the
        // operands joined by commas. E.g. "A1+B2*C3" fills list with "+" and "*" and returns
        // "A1,B2,C3". A leading operator yields an empty first operand, and empty text returns ""
        // with list unchanged.
        StringBuilder builder = new StringBuilder();
        String copyText = text;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            String texts = copyText;
            String value = String.valueOf(c);
            String substring = "";
            if ("+".equals(value)) {
                list.add(value);
                // The operand is taken from the unread remainder copyText, which is then advanced
                // past this operator.
                substring = texts.substring(0, texts.indexOf(c));
                copyText = copyText.substring(texts.indexOf(c) + 1);
                builder.append(substring).append(",");
            } else if ("-".equals(value)) {
                list.add(value);
                substring = texts.substring(0, texts.indexOf(c));
                copyText = copyText.substring(texts.indexOf(c) + 1);
                builder.append(substring).append(",");
            } else if ("*".equals(value)) {
                list.add(value);
                substring = texts.substring(0, texts.indexOf(c));
                copyText = copyText.substring(texts.indexOf(c) + 1);
                builder.append(substring).append(",");
            } else if ("/".equals(value)) {
                list.add(value);
                substring = texts.substring(0, texts.indexOf(c));
                copyText = copyText.substring(texts.indexOf(c) + 1);
                builder.append(substring).append(",");
            }
            // The tail after the last operator is appended once the final character is reached.
            if (i == text.length() - 1) {
                builder.append(copyText);
            }
        }
        return builder.toString();
    }

    /**
     * 判断文本是否完全匹配正则
     */
    public static boolean matchesPattern(String pattern, String text) {
        // The pattern is compiled on every call and must match the whole text; a null text is
        // checked as the string "null".
        Pattern compiled = Pattern.compile(pattern);
        Matcher matcher = compiled.matcher(String.valueOf(text));
        return matcher.matches();
    }
}
