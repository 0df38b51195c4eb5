/*
 * Evaluates a spreadsheet-style formula against a report's row data. The row data is a JSON object
 * keyed by zero-based row number, and each row's "cells" object is keyed by zero-based column
 * number and holds a "text" value. evaluateFormula strips any SUM, AVERAGE, MAX or MIN prefix and
 * all parentheses. evaluateAggregate then has parseRange classify the argument as a range, a list
 * of cells or an arithmetic expression, and the collect methods gather the numeric cell texts. The
 * Aviator engine computes the result, either through one of the nested functions registered as
 * sum, average, max or min, or by evaluating the expression directly with cell names bound to
 * numbers.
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.ReportUtil3;
import org.jeecg.modules.jmreport.desreport.render.utils.ExcelColumn;

/**
 * 定义公式解析处理
 */
@Slf4j
public class FunctionAnalysisUtils {


    /**
     * 定义公式处理
     *
     * @param text  公式文本
     * @param cells 行数据
     */
    public static String evaluateFormula(Object text, JSONObject cells) {
        // Stays empty when text is empty, so that case yields "" rather than null;
        // evaluateAggregate itself may still return null.
        String finalFormula = "";
        if (OkConvertUtils.isNotEmpty(text)) {
            String object = text.toString();
            String originalFormula = object;
            String formula = originalFormula;
            //SUM公式解析，取后面逗号之间,和:之间的数值区域并集
            if (formula.contains("=SUM")) {
                formula = formula.replaceAll("=SUM", "");
                formula = formula.replace("(", "");
                formula = formula.replace(")", "");
                finalFormula = evaluateAggregate("=SUM", formula, cells);
            }
            //AVERAGE公式解析，取后面逗号之间的数值区域并集
            if (formula.contains("=AVERAGE")) {
                formula = formula.replaceAll("=AVERAGE", "");
                formula = formula.replace("(", "");
                formula = formula.replace(")", "");
                finalFormula = evaluateAggregate("=AVERAGE", formula, cells);
            }
            //MAX公式解析，取后面逗号之间的数值区域并集最大值
            if (formula.contains("=MAX")) {
                formula = formula.replaceAll("=MAX", "");
                formula = formula.replace("(", "");
                formula = formula.replace(")", "");
                finalFormula = evaluateAggregate("=MAX", formula, cells);
            }
            //MIN公式解析，取后面逗号之间的数值区域并集最小值
            if (formula.contains("=MIN")) {
                formula = formula.replaceAll("=MIN", "");
                formula = formula.replace("(", "");
                formula = formula.replace(")", "");
                finalFormula = evaluateAggregate("=MIN", formula, cells);
            }

            // Reached only by formulas without an aggregate prefix; "=A1*2" becomes "A1*2" and is
            // evaluated as an expression, with any parentheses kept.
            if (formula.contains("=")) {
                formula = formula.replaceAll("=", "");
                finalFormula = evaluateAggregate("=", formula, cells);
            }
        }

        return finalFormula;
    }

    /**
     * 获取数值，汇总计算公式
     *
     * @param function 计算公式
     * @param text     公式参数
     * @param cells    行数据
     * @return 计算结果
     */
    public static String evaluateAggregate(String function, String text, JSONObject cells) {
        // Delegates parsing to parseRange, then fills sumList for types 1 and 2 or a
        // name-to-number map for type 3, and picks the calculation by the function prefix. Returns
        // null when the prefix is none of the five handled ones.
        Map<String, Object> evaluateMap = new HashMap<>(5);
        List<Double> sumList = new ArrayList<>();
        Map<String, Object> mapParse = parseRange(text);
        if (null != mapParse && mapParse.size() > 0) {
            int type = Integer.valueOf(String.valueOf(mapParse.get("type")));
            String row = String.valueOf(mapParse.get("row"));
            String col = String.valueOf(mapParse.get("col"));
            List<String> list = (List<String>) mapParse.get("list");
            // Type 1 is a colon range, so the row and column lists built by parseRange drive the
            // scan.
            if (JmConst.PDF_NUMBER_1 == type) {
                collectNumbersFromRange(row, col, cells, sumList); //周期区域：行范围和列范围组合 =A1:B2+
            }
            if (JmConst.PDF_NUMBER_2 == type) {
                // Type 2 ignores the parsed lists and reads each comma-separated reference on its
                // own. For "B2", cutting at the first non-letter keeps the letters "B", the digits
                // "2" give the row, and ExcelColumn.toColumnIndex gives the column index.
                for (String cellRef : text.split(",")) {
                    String cellCol = cellRef.replaceAll("[^a-zA-Z].*", "");
                    collectNumbersFromCells(cellRef.replaceAll("[^0-9]", ""), String.valueOf(ExcelColumn.toColumnIndex(cellCol, cellCol.length())), cells, sumList); //离散集合A1,B2+
                }
            }
            Map<String, Object> evaluateMaps = new HashMap<>(5);
            // Type 3 is an arithmetic expression, and only its cell names whose text is numeric
            // are bound, keyed by names such as "A1".
            if (JmConst.PDF_NUMBER_3 == type) {
                evaluateMaps = collectCellValues(cells, list);
            }
            if ("=SUM".equals(function)) {
                // addFunction registers on Aviator's shared global evaluator on every call. The
                // function returns an AviatorString, which is why the execute result is cast to
                // String.
                AviatorEvaluator.addFunction(new SumFunction());
                evaluateMap.put("list", sumList);
                String evaluate = (String) AviatorEvaluator.execute("sum(list)", evaluateMap);
                return evaluate;
            } else if ("=AVERAGE".equals(function)) {
                AviatorEvaluator.addFunction(new AverageFunction());
                evaluateMap.put("list", sumList);
                String evaluate = (String) AviatorEvaluator.execute("average(list)", evaluateMap);
                return evaluate;
            } else if ("=MAX".equals(function)) {
                AviatorEvaluator.addFunction(new MaxFunction());
                evaluateMap.put("list", sumList);
                String evaluate = (String) AviatorEvaluator.execute("max(list)", evaluateMap);
                return evaluate;
            } else if ("=MIN".equals(function)) {
                AviatorEvaluator.addFunction(new MinFunction());
                evaluateMap.put("list", sumList);
                String evaluate = (String) AviatorEvaluator.execute("min(list)", evaluateMap);
                return evaluate;
            } else if ("=".equals(function)) {
                // When no numbers were bound, including every formula that parseRange did not
                // classify as type 3, the expression text comes back unchanged; for example "A1"
                // stays "A1".
                if (null != evaluateMaps && evaluateMaps.size() > 0) {
                    // Example: text "A1+B1" with A1 holding "2" and B1 holding "3" binds A1=2.0
                    // and B1=3.0, and Aviator's 5.0 is returned as "5.0".
                    return String.valueOf(AviatorEvaluator.execute(text, evaluateMaps));
                } else {
                    return text;
                }
            }
        }

        return null;
    }


    //提取key，查询单元格对应{text}值
    private static Map<String, Object> collectCellValues(JSONObject cells, List<String> paramList) {
        // Walks every row and cell and turns zero-based positions into names: row key "0" and
        // column key "1" give ExcelColumn.toColumnName(2) followed by "1". A cell is bound only
        // when its name is in paramList and its text passes the numeric pattern, and the first
        // matching name ends the search.
        Set<String> countSet = cells.keySet();
        java.util.Iterator<String> iterator = countSet.iterator();
        Map<String, Object> evaluateMaps = new HashMap<>(5);
        while (iterator.hasNext()) {
            String key = iterator.next();
            // These keys sit beside the row entries and are not row numbers, so they must be
            // skipped before parseInt.
            if (!"cells".equals(key) && !"isDrag".equals(key) && !"len".equals(key)) {
                Integer rowNum = Integer.parseInt(key);
                Integer rowIndex = rowNum + 1;
                JSONObject contentCells = cells.getJSONObject(key);
                JSONObject cellsData = contentCells.getJSONObject("cells");
                Set<String> colSet = cellsData.keySet();
                java.util.Iterator<String> colIterator = colSet.iterator();
                while (colIterator != null && colIterator.hasNext()) {
                    String value = colIterator.next();
                    Integer colNum = Integer.valueOf(value);
                    // Column key "-1" is parsed before it is skipped, so every column key must
                    // still be an integer string.
                    if ("-1".equals(value)) {
                        continue;
                    }
                    Integer colIndex = colNum + 1;
                    String customRowCol = ExcelColumn.toColumnName(colIndex);
                    JSONObject jsonObject = cellsData.getJSONObject(value);
                    Object object = jsonObject.get("text");
                    String combinedValue = customRowCol + rowIndex;

                    for (int k = 0; k < paramList.size(); k++) {
                        String paramValue = paramList.get(k);
                        if (paramValue.equals(combinedValue) && OkConvertUtils.isNotEmpty(object)) {
                            // The pattern accepts an optional sign followed by digits, digits with
                            // a fraction, or a bare fraction. "12", "-3.5", "+7" and ".5" pass,
                            // while "3.", "1e3" and "1,000" are left out.
                            boolean matched = matchesRegex("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+)))$", String.valueOf(object));
                            if (matched) {
                                evaluateMaps.put(paramValue, Double.valueOf(object.toString()));
                                break;
                            }
                        }
                    }
                }
            }
        }
        return evaluateMaps;
    }

    /**
     * 按行范围或列范围收集单元格中的数值，对应公式 =A1:A2 这类周期区域
     *
     * @param text    行号，逗号分隔
     * @param val     列号，逗号分隔
     * @param cells   行数据
     * @param sumList 收集到的数值
     */
    public static void collectNumbersFromRange(String text, String val, JSONObject cells, List<Double> sumList) {
        // Expects comma-separated one-based row numbers in text and column indexes in val, as
        // parseRange builds them; String.split drops trailing empties, so "1,3," yields two
        // entries. With two rows, every row from the first to the second is read across the
        // columns from the first to the last listed index. With one row and two columns, that
        // single row is read across the column span.
        String[] split = text.split(",");
        String[] cols = val.split(",");
        if (split.length > 1) {
            String min = split[0];
            String max = split[1];
            // One is subtracted because row keys are zero-based: rows "1,3" read keys "0", "1" and
            // "2", and absent rows are skipped.
            for (int i = Integer.parseInt(min) - 1; i < Integer.parseInt(max); i++) {
                JSONObject jsonObject = cells.getJSONObject(String.valueOf(i));
                if (null == jsonObject) {
                    continue;
                }
                JSONObject object = jsonObject.getJSONObject("cells");
                for (int val_i = Integer.parseInt(cols[0]); val_i <= Integer.parseInt(cols[cols.length - 1]); val_i++) {
                    // Column keys are the column index minus one, and missing cells are skipped.
                    JSONObject json = object.getJSONObject(String.valueOf(val_i - 1));
                    if (null == json) {
                        continue;
                    }
                    Object object1 = json.get("text");
                    if (OkConvertUtils.isNotEmpty(object1)) {
                        boolean matched = matchesRegex("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+)))$", String.valueOf(object1));
                        if (matched) {
                            Double dou = Double.valueOf(object1.toString());
                            sumList.add(dou);
                        }
                    }
                }

            }
        } else {
            // With a single row and a single column neither branch applies, so nothing is
            // collected.
            if (cols.length > 1) {
                String min = cols[0];
                String max = cols[1];
                for (int k = 0; k < split.length; k++) {
                    int val_i = Integer.parseInt(split[k]);
                    JSONObject jsonObject = cells.getJSONObject(String.valueOf(val_i - 1));
                    if (null == jsonObject) {
                        continue;
                    }
                    JSONObject object = jsonObject.getJSONObject("cells");
                    for (int i = Integer.parseInt(min) - 1; i < Integer.parseInt(max); i++) {
                        JSONObject json = object.getJSONObject(String.valueOf(i));
                        if (null == json) {
                            continue;
                        }
                        Object object1 = json.get("text");
                        if (OkConvertUtils.isNotEmpty(object1)) {
                            boolean matched = matchesRegex("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+)))$", String.valueOf(object1));
                            if (matched) {
                                Double dou = Double.valueOf(object1.toString());
                                sumList.add(dou);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 按离散的行号和列号收集单元格中的数值，对应公式 =A1,A2 这类离散集合
     *
     * @param text    行号，逗号分隔
     * @param val     列号，逗号分隔
     * @param cells   行数据
     * @param sumList 收集到的数值
     */
    public static void collectNumbersFromCells(String text, String val, JSONObject cells, List<Double> sumList) {
        // Reads every combination of a listed row and a listed column; evaluateAggregate passes a
        // single reference, so that is one cell. Empty or non-numeric texts are ignored, so a
        // selection of empty cells leaves sumList unchanged.
        String[] split = text.split(",");
        String[] cols = val.split(",");
        for (int i = 0; i < split.length; i++) {
            int val_i = Integer.parseInt(split[i]);
            JSONObject jsonObject = cells.getJSONObject(String.valueOf(val_i - 1));
            if (null == jsonObject) {
                continue;
            }
            JSONObject object = jsonObject.getJSONObject("cells");
            for (int k = 0; k < cols.length; k++) {
                int val_j = Integer.parseInt(cols[k]);
                JSONObject json = object.getJSONObject(String.valueOf(val_j - 1));
                if (null == json) {
                    continue;
                }
                Object object1 = json.get("text");
                if (OkConvertUtils.isNotEmpty(object1)) {
                    boolean matched = matchesRegex("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+)))$", String.valueOf(object1));
                    if (matched) {
                        Double dou = Double.valueOf(object1.toString());
                        sumList.add(dou);
                    }
                }
            }
        }

    }

    /**
     * 解析传递参数信息　参数类似=A1,A2+A3+C4+C3+C2+:表示离散周期范围　+一项公式表达
     * =A1:A2+A3+C4+C3+C2+:表示周期范围　+一项公式表达
     * SUM（A1:A2）
     * AVERAGE(A1:A2)
     * MAX(A1:A2)
     * MIN(A1:A2)
     * 条件参数
     *
     * @param text 公式参数
     * @return 包含type、row、col、list的解析结果
     */
    public static Map<String, Object> parseRange(String text) {
        // Classifies text with later checks overriding earlier ones: a colon gives type 1, a comma
        // type 2, an operator reported by ReportUtil3.countOccurrences type 3, and anything else
        // type 0. For "A1:A3", row becomes "1,3," and col holds a single index for column "A"
        // because the repeat is dropped.
        String[] splitText = new String[]{};
        Map<String, Object> evaluateMap = new HashMap<>(5);
        Integer type = 0;
        if (text.contains(":")) {
            splitText = text.split(":");
            type = 1;//周期区域：
        }
        if (text.contains(",")) {
            splitText = text.split(",");
            type = 2;//离散集合A1,A2+
        }
        List<String> list = new ArrayList<>();
        boolean b = ReportUtil3.countOccurrences(JmConst.OPERATOR, text);
        if (b) {
            // 编写正则表达式模式
            Pattern pattern = Pattern.compile("[A-Z]+[0-9]+");
            Matcher matcher = pattern.matcher(text);
            // 遍历所有匹配项，并将它们添加到列表中
            while (matcher.find()) {
                list.add(matcher.group());
            }
            type = 3;//条件表达式
        }
        StringBuilder sb = new StringBuilder();
        StringBuilder col = new StringBuilder();
        StringBuilder all_col = new StringBuilder();
        StringBuilder all_row = new StringBuilder();
        // Does work only when the text held a colon or a comma, since splitText stays empty
        // otherwise.
        for (int i = 0; i < splitText.length; i++) {
            String valRow = splitText[i];
            String InqrCol = splitText[i];
            InqrCol = InqrCol.replaceAll("[^a-zA-Z].*", "");
            // The wrapping commas make the lookup match whole entries, so "A" is not mistaken for
            // part of "AA". Duplicates are checked against the letters seen so far, while col
            // stores the converted index.
            if (!("," + all_col).contains("," + InqrCol + ",")) {
                col.append(ExcelColumn.toColumnIndex(InqrCol, InqrCol.length())).append(",");
            }
            valRow = valRow.replaceAll("[^0-9]", "");

            if (!("," + all_row).contains("," + valRow + ",")) {
                sb.append(valRow).append(",");
            }
            all_col.append(InqrCol).append(",");
            all_row.append(valRow).append(",");
        }
        evaluateMap.put("type", type);
        evaluateMap.put("row", sb.toString());
        evaluateMap.put("col", col.toString());
        evaluateMap.put("list", list);
        return evaluateMap;
    }

    /**
     * 按+-*&#47;运算符拆分公式参数，运算符依次加入list
     *
     * @param data 公式参数
     * @param list 收集到的运算符
     * @return 逗号分隔的操作数
     */
    public static String splitOperators(String data, List<String> list) {
        // Walks data one character at a time. At each operator, the part of the remainder before
        // it becomes an operand and the remainder moves past it. "A1+B2*C3" puts "+" and "*" into
        // list and returns "A1,B2,C3"; the last operand is appended only when the final character
        // is not an operator.
        StringBuilder sb = new StringBuilder();
        String da = data;
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            String mapVal = da;
            String op = String.valueOf(c);
            String fina = "";
            if ("+".equals(op)) {
                list.add(op);
                fina = mapVal.substring(0, mapVal.indexOf(c));
                da = da.substring(mapVal.indexOf(c) + 1);
                sb.append(fina).append(",");
            } else if ("-".equals(op)) {
                list.add(op);
                fina = mapVal.substring(0, mapVal.indexOf(c));
                da = da.substring(mapVal.indexOf(c) + 1);
                sb.append(fina).append(",");
            } else if ("*".equals(op)) {
                list.add(op);
                fina = mapVal.substring(0, mapVal.indexOf(c));
                da = da.substring(mapVal.indexOf(c) + 1);
                sb.append(fina).append(",");
            } else {
                if ("/".equals(op)) {
                    list.add(op);
                    fina = mapVal.substring(0, mapVal.indexOf(c));
                    da = da.substring(mapVal.indexOf(c) + 1);
                    sb.append(fina).append(",");
                }
                if (i == data.length() - 1) {
                    sb.append(da);
                }
            }
        }
        return sb.toString();
    }

    /**
     * 验证数字格式
     *
     * @param pattern 正则表达式
     * @param text    待验证文本
     * @return 是否匹配
     */
    public static boolean matchesRegex(String pattern, String text) {
        // Compiles the pattern on every call, and matches() requires the whole text to fit it.
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(String.valueOf(text));
        return m.matches();
    }

    /**
     * 定义SUM计算自定义函数
     */
    public static class SumFunction extends AbstractFunction {

        /**
         * Reads the bound argument, the List of Double from evaluateAggregate, and adds through
         * BigDecimal at each step, so 0.1 plus 0.2 gives 0.3 rather than 0.30000000000000004. A
         * non-list argument or an empty list gives "0.0".
         */
        @Override
        public AviatorObject call(Map<String, Object> env, AviatorObject aviatorObject) {
            Object object = aviatorObject.getValue(env);
            Double sum = 0d;
            Class arg1Class = object.getClass();
            if (List.class.isAssignableFrom(arg1Class)) {
                List<Double> list = (List<Double>) object;
                for (Double d : list) {
                    sum = BigDecimal.valueOf(sum).add(BigDecimal.valueOf(d)).doubleValue();
                }
            }
            return new AviatorString(String.valueOf(sum));
        }

        @Override
        public String getName() {
            return "sum";
        }
    }

    /**
     * 定义AVERAGE平均值
     */
    public static class AverageFunction extends AbstractFunction {

        /**
         * Sums the same way as SumFunction and then divides by the count, so an empty list gives
         * 0.0/0 and the text "NaN".
         */
        @Override
        public AviatorObject call(Map<String, Object> env, AviatorObject aviatorObject) {
            Object object = aviatorObject.getValue(env);
            Double sum = 0d;
            Class arg1Class = object.getClass();
            if (List.class.isAssignableFrom(arg1Class)) {
                List<Double> list = (List<Double>) object;
                for (Double d : list) {
                    sum = BigDecimal.valueOf(sum).add(BigDecimal.valueOf(d)).doubleValue();
                }
                sum = sum / list.size();
            }
            return new AviatorString(String.valueOf(sum));
        }

        @Override
        public String getName() {
            return "average";
        }
    }

    /**
     * 定义获取最大值函数
     */
    public static class MaxFunction extends AbstractFunction {

        /**
         * Keeps the first element and then any larger one, storing each kept value as a Float, so
         * the result has float precision. For [3.0, -1.0, 7.5] it returns "7.5", and an empty list
         * yields "0.0".
         */
        @Override
        public AviatorObject call(Map<String, Object> env, AviatorObject aviatorObject) {
            Object object = aviatorObject.getValue(env);
            Float sum = 0f;
            Class arg1Class = object.getClass();
            if (List.class.isAssignableFrom(arg1Class)) {
                List<Double> list = (List<Double>) object;
                boolean firstValue = true;
                for (Double d : list) {
                    if (firstValue || d > sum) {
                        firstValue = false;
                        sum = Float.parseFloat(String.valueOf(d));
                    }
                }
            }
            return new AviatorString(String.valueOf(sum));
        }

        @Override
        public String getName() {
            return "max";
        }
    }

    /**
     * 定义获取最小值函数
     */
    public static class MinFunction extends AbstractFunction {

        /**
         * Seeds the minimum with the first element and replaces it with any smaller one, also
         * stored as a Float. For [3.0, -1.0, 7.5] it returns "-1.0", and an empty list yields
         * "0.0".
         */
        @Override
        public AviatorObject call(Map<String, Object> env, AviatorObject aviatorObject) {
            Object object = aviatorObject.getValue(env);
            Float minf = 0f;
            boolean firstValue = true;
            Class arg1Class = object.getClass();
            if (List.class.isAssignableFrom(arg1Class)) {
                List<Double> list = (List<Double>) object;
                for (Double d : list) {
                    if (firstValue) {
                        firstValue = false;
                        minf = Float.parseFloat(String.valueOf(d));
                    }
                    if (d < minf) {
                        minf = Float.parseFloat(String.valueOf(d));
                    }
                }
            }
            return new AviatorString(String.valueOf(minf));
        }

        @Override
        public String getName() {
            return "min";
        }
    }


    /**
     * 定义公式处理
     */
    public static class CustomFunction extends AbstractFunction {

        /**
         * Interleaves a list of numbers with a list of operators, placing operator i-1 before
         * number i. [1.0, 2.0, 3.0] with ["+", "*"] builds "1.0+2.0*3.0", which Aviator evaluates
         * to 7.0; non-list arguments give "0.0".
         */
        @Override
        public AviatorObject call(Map<String, Object> env, AviatorObject aviatorObject, AviatorObject aviatorObject2) {
            Object object = aviatorObject.getValue(env);
            Object object2 = aviatorObject2.getValue(env);
            Class arg1Class = object.getClass();
            Class args2Clazz = object2.getClass();
            Float sum = 0f;
            String equ = "";
            if (List.class.isAssignableFrom(arg1Class) && List.class.isAssignableFrom(args2Clazz)) {
                List<Double> list = (List<Double>) object;
                List<String> list2 = (List<String>) object2;
                int number = -1;
                for (int i = 0; i < list.size(); i++) {
                    Double d = list.get(i);
                    String text = "";
                    if (number <= list2.size() && number > -1) {
                        text = list2.get(number);
                    }
                    equ += text + d;
                    number++;
                }
                sum = ((Double) AviatorEvaluator.execute(equ)).floatValue();
            }
            return new AviatorString(String.valueOf(sum));
        }

        @Override
        public String getName() {
            return "custom";
        }
    }
}
