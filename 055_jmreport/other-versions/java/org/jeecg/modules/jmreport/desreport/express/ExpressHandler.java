/*
 * Evaluates spreadsheet-style formula cells in a report's JSON layout and writes the results back
 * into the same rows and styles objects. The constructor runs three passes in a fixed order.
 * parseCells turns formula cells into ExpressScript objects keyed "row_col". evaluateAll fills
 * each script's env with the values of the cells it references, evaluating referenced scripts
 * first, and fillCells copies each script's content into its cell text and style. The cache map
 * holds resolved cell values shared across scripts, counter holds running row indexes, and funcRow
 * marks total rows whose cells are left out of other formulas, while failing cells are collected
 * in errorCellList as letter-number labels.
 */
package org.jeecg.modules.jmreport.desreport.express;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.util.RegexPatterns;

/**
 * 表达式处理器
 */
@Data
@Slf4j
@NoArgsConstructor
public class ExpressHandler {

    /**
     * 单元格坐标正则，如：A1
     */
    public static final String CELL_REF_PATTERN = "([A-Z]+)([0-9]+)";
    /**
     * rows元素
     */
    private JSONObject rows;
    /**
     * style数组
     */
    private JSONArray styles;
    /**
     * 表达式脚本映射，key是单元格位置，如：2_3
     */
    private Map<String, ExpressScript> scriptMap;
    /**
     * 数据缓存，当作上下文，表达式里用到的变量都在这存
     */
    private Map<String, Object> cache;
    /**
     * 计数器，上下文（针对每行的计数，有${index}及${index_0},${index_1}...)
     */
    private Map<String, Integer> counter;
    /**
     * 固定行
     */
    private Set<String> funcRow;
    /**
     * 错误单元格 记录
     */
    private List<String> errorCellList;
    /**
     * Keys whose evaluation has started; checked before recursing so that a chain of references
     * leading back to a cell does not recurse into it again.
     */
    private final Set<String> evaluatingKeys = new HashSet<>();
    /**
     * 样式索引到去掉 format 后的样式索引的缓存
     */
    private Map<Integer, Integer> noFormatStyleCache;

    /**
     * Runs the three passes at once; evaluateAll and fillCells only iterate scriptMap, so
     * parseCells must fill it first, and fillCells writes the values that evaluateAll produced.
     */
    public ExpressHandler(JSONObject data) {
        rows = data.getJSONObject("rows");
        styles = data.getJSONArray("styles");
        // Insertion order makes evaluateAll and fillCells visit scripts in the order parseCells
        // met them.
        scriptMap = new LinkedHashMap<>(5);
        cache = new HashMap<>(5);
        counter = new HashMap<>(5);
        funcRow = new HashSet<>();
        errorCellList = new ArrayList<>(5);
        parseCells();
        // 计算值
        evaluateAll();
        // 重置值
        fillCells();
    }

    /**
     * 解析单元格
     */
    @SuppressWarnings("all")
    private void parseCells() {
        // Row keys are numeric strings; the listed metadata keys are skipped before parseInt,
        // which would throw on them.
        for (String rowIndex : rows.keySet()) {
            if ("len".equals(rowIndex) || "cells".equals(rowIndex) || "height".equals(rowIndex) || "isDrag".equals(rowIndex) || "pagingRow".equals(rowIndex)) {
                continue;
            }
            Integer rowIndexIntValue = Integer.parseInt(rowIndex);
            if (rowIndexIntValue < 0) {
                continue;
            }
            String rowsJson = rows.getString(rowIndex);
            // Cheap pre-filter on the serialized row: it is parsed only if its JSON text contains
            // "=", a subtotalText or isTotalTitle key, or a text value starting with a single
            // quote, since other rows cannot hold a formula, literal or total title.
            if (!rowsJson.contains("=") && !rowsJson.contains("subtotalText") && !rowsJson.contains("isTotalTitle") && !rowsJson.contains("\"text\":\"'")) {
                continue;
            }
            JSONObject rowJson = rows.getJSONObject(rowIndex);
            if (!rowJson.containsKey("cells")) {
                continue;
            }
            JSONObject cells = rowJson.getJSONObject("cells");
            for (String colIndex : cells.keySet()) {
                JSONObject cell = cells.getJSONObject(colIndex);
                if (OkConvertUtils.isEmpty(cell)) {
                    continue;
                }
                String text = cell.getString("text");
                if (text == null || text.isEmpty()) {
                    continue;
                } else {
                    text = text.trim();
                }
                //强制string类型
                Pattern joinExpressPattern = ExpressUtil.JOIN_EXPRESS_PATTERN;
                // Literal text loses its first character and is flagged, so it stays plain text
                // and never becomes a script.
                if (ExpressUtil.isLiteral(text)) {
                    cell.put("text", text.substring(1));
                    cell.put("literal", true);
                    continue;
                }
                Matcher joinExpressMatcher = joinExpressPattern.matcher(text);
                // When text embeds a function call among other text, only the call is evaluated;
                // group 1 is the prefix, group 2 the call, group 3 the tail of the expression and
                // group 5 the suffix, and the prefix and suffix are kept as a template around the
                // placeholder $expVal$, replaced in applyScriptResult.
                if (joinExpressMatcher.find()) {
                    String express = joinExpressMatcher.group(2);
                    // Takes the name between an optional leading "=" and the first "(":
                    // "=SUM(A1:A3)" gives "SUM"; text is rewritten only when isFunctionName
                    // accepts it.
                    String expressName = express.substring(express.startsWith("=") ? 1 : 0, express.indexOf("("));
                    if (ExpressUtil.isFunctionName(expressName)) {
                        String prefixText = joinExpressMatcher.group(1);
                        String expExt = joinExpressMatcher.group(3);
                        String suffixText = joinExpressMatcher.group(5);
                        // When isBlank holds for the suffix, it is appended to the expression tail
                        // instead and the template gets an empty suffix.
                        if (ExpressUtil.isBlank(suffixText)) {
                            expExt = expExt + suffixText;
                            suffixText = "";
                        }
                        cell.put("jeTempText", prefixText + "$expVal$" + suffixText);
                        // text and exp both become the trimmed call plus its tail, so the
                        // startsWith("=") test below decides whether a script is created.
                        text = express.trim() + expExt.trim();
                        cell.put("text", text);
                        cell.put("exp", text);
                    }
                }

                if (text.startsWith("=")) {
                    // getDecimalPlaces gives a value only for a "number" format style; the raw
                    // decimalPlaces setting is also stored below for any format.
                    ExpressScript script = ExpressUtil.createScript(rowIndex, colIndex, text);
                    Integer decimalPlaces = getDecimalPlaces(cell);
                    script.setCellDecimalPlaces(decimalPlaces);
                    if (cell.containsKey("noHalfUp")) {
                        script.setNoHalfUp(cell.getBooleanValue("noHalfUp"));
                    }
                    Integer styleIndex = cell.getInteger("style");
                    if (styleIndex != null) {
                        JSONObject style = styles.getJSONObject(styleIndex);
                        script.setStyle(style);
                    }
                    if (cell.containsKey("decimalPlaces")) {
                        script.setDecimalPlaces(cell.getInteger("decimalPlaces"));
                    }
                    if (cell.getBooleanValue("calcfunc")) {
                        script.setCalcFunc(cell.getBooleanValue("calcfunc"));
                    }
                    // Zero-based "row_col", the same form evaluateScript builds from A1-style
                    // references.
                    String key = rowIndex + "_" + colIndex;
                    scriptMap.put(key, script);
                    // subtotalText defaults to "合计"; for a formula cell the row is marked fixed
                    // when the formula text equals that label.
                    String subTotalText = OkConvertUtils.getString(cell.get("subtotalText"), "合计");
                    if (subTotalText.equals(text)) {
                        funcRow.add(rowIndex);
                    }
                } else {
                    //数字内容格式化
                    if (cell.containsKey("style")) {
                        // Plain numeric text in a number-format cell is rounded to its
                        // decimalPlaces here, before any formula reads it.
                        String numberCellText = formatNumberCell(cell);
                        if (numberCellText != null) {
                            cell.put("text", numberCellText);
                        }
                    }

                    // 普通内容包含 “合计” 字样的按照 subTotalText 配置，认定为 固定行
                    String subTotalText = OkConvertUtils.getString(cell.get("subtotalText"), "合计");
                    // For plain text the label alone is not enough; isTotalTitle must also be true
                    // before the row is marked.
                    if (subTotalText.equals(text)) {
                        if (cell.containsKey("isTotalTitle") && cell.getBooleanValue("isTotalTitle")) {
                            funcRow.add(rowIndex);
                        }
                    }
                }
            }
        }
    }


    /**
     * 格式化数字内容的cell
     *
     * @param cell json对象
     * @return 格式化后的字符串。null代表无需格式化。
     */
    private String formatNumberCell(JSONObject cell) {
        // Returns null, leaving the text unchanged, when there is no style, the index is past the
        // styles array, the format is not one of JmConst.NUMBER_FUNCTION, or the text is not
        // numeric.
        Integer styleIndex = cell.getInteger("style");
        if (styleIndex != null) {
            if (styles == null || styles.size() <= styleIndex) {
                return null;
            }
            JSONObject style = styles.getJSONObject(styleIndex);
            if (style.containsKey("format")) {
                String format = style.getString("format");
                boolean flag = isNumberFormat(format);
                if (flag) {
                    String text = cell.getString("text");
                    if (OkConvertUtils.isNotEmpty(text) && ExpressUtil.isNumeric(text)) {
                        BigDecimal realValue = new BigDecimal(text);
                        //根据设计器里面的样式配置进行格式的调整
                        if (cell.containsKey("decimalPlaces")) {
                            Object decimalPlaces = cell.get("decimalPlaces");
                            if (OkConvertUtils.isNotEmpty(decimalPlaces)) {
                                int scale = Integer.parseInt(decimalPlaces.toString());
                                // Percent values are shown multiplied by 100, so two more digits
                                // are kept: decimalPlaces 1 on 0.12345 gives scale 3 and "0.123".
                                if ("percent".equals(format)) {
                                    scale += 2;
                                }
                                realValue = realValue.setScale(scale, BigDecimal.ROUND_HALF_UP);
                            }
                        }
                        // toPlainString writes the value without exponent notation.
                        return realValue.toPlainString();
                    }
                }
            }
        }
        return null;
    }

    /**
     * 获取小数位
     *
     * @param cell json对象
     * @return 返回小数位数
     */
    public Integer getDecimalPlaces(JSONObject cell) {
        // Null when the cell has no style, the style has no format, the format is not "number", or
        // decimalPlaces is unset; unlike formatNumberCell, no null or range check is made on
        // styles here.
        Integer decimalPlaces = null;
        Integer styleIndex = cell.getInteger("style");
        if (styleIndex != null) {
            JSONObject style = styles.getJSONObject(styleIndex);
            if (style.containsKey("format")) {
                if ("number".equals(style.getString("format"))) {
                    if (cell.containsKey("decimalPlaces")) {
                        decimalPlaces = cell.getInteger("decimalPlaces");
                    }
                }
            }
        }
        return decimalPlaces;
    }

    /**
     * 计算表达式
     */
    public void evaluateAll() {
        // A script that references another script cell evaluates that one first through recursion,
        // so the loop order mostly affects the running index counter.
        for (String key : scriptMap.keySet()) {
            evaluateScript(scriptMap, key);
        }
    }

    /**
     * 用表达式计算结果覆盖单元格的text内容
     */
    public void fillCells() {
        // Each script's content replaces the text of its own cell.
        for (String key : scriptMap.keySet()) {
            ExpressScript script = scriptMap.get(key);
            String row = script.getRow();
            String col = script.getCol();
            applyScriptResult(row, col, script);
        }
    }

    /**
     * Resolves every cell reference of one script into its env, caching each value, or sets its
     * row index instead, then runs it and records any error.
     */
    @SuppressWarnings("all")
    private void evaluateScript(Map<String, ExpressScript> scriptMap, String key) {
        ExpressScript script = scriptMap.get(key);
        // A script can be reached both from the loop and recursively from a referencing script, so
        // finished ones are skipped.
        if (script.isCalculated()) {
            return;
        }
        evaluatingKeys.add(key);
        // 构建上下文
        Map env = script.getEnv();
        // Scripts with a row-number key take the index branch and resolve no cell references.
        String rowNumKey = script.getRowNumKey();
        if (rowNumKey != null && !"".equals(rowNumKey)) {
            Object currentRowNum = counter.get(rowNumKey);
            // The first script for a key starts the counter at 1 but gets index 0 when every other
            // cell in its row is empty; the next script receives 2 in both cases, the one after it
            // 3.
            if (currentRowNum == null) {
                counter.put(rowNumKey, 1);
                boolean isEmptyRow = isRowEmpty(key);
                env.put("index", isEmptyRow ? 0 : 1);
            } else {
                Integer rowNum = Integer.parseInt(currentRowNum.toString());
                int nextRowNum = rowNum + 1;
                counter.put(rowNumKey, nextRowNum);
                env.put("index", nextRowNum);
            }
        } else {
            // 待忽略的列
            List<String> ignoreCells = new ArrayList<String>();
            // Env keys are the cell references found in the formula, such as "B3"; each is
            // converted to zero-based row and column strings.
            Set<String> keys = env.keySet();
            for (String cell : keys) {
                String[] arr = splitCellRef(cell);
                String rowIndex = arr[0];
                String colIndex = arr[1];
                JSONObject cellJson = getCellJson(rowIndex, colIndex);
                // 汇总行不做自动运算时，忽略关联单元格
                if (cellJson != null && funcRow.contains(rowIndex) && !script.isIncludeInTotal()) {
                    ignoreCells.add(cell);
                }
                String cellKey = rowIndex + "_" + colIndex;
                Object val = null;
                // Lookup order: cached value, then the referenced cell's own script, evaluated
                // first if needed, then the cell's raw text, which becomes a BigDecimal when
                // numeric and the script converts to numbers; a reference to a missing cell stays
                // null.
                if (cache.get(cellKey) == null) {
                    ExpressScript currentCellScript = scriptMap.get(cellKey);
                    if (currentCellScript == null) {
                        if (cellJson != null && cellJson.containsKey("text")) {
                            // 不需要转数值时直接取文本
                            if (!script.isConvertToNumber()) {
                                val = cellJson.getString("text");
                            } else {
                                val = getCellValue(cellJson);
                            }
                        }
                    } else {
                        // Not re-entered while that cell is already being evaluated; getVal then
                        // returns whatever that script holds so far.
                        if (!currentCellScript.isCalculated() && !evaluatingKeys.contains(cellKey)) {
                            evaluateScript(scriptMap, cellKey);
                        }
                        val = currentCellScript.getVal();
                    }
                } else {
                    val = cache.get(cellKey);
                }
                storeValue(cellJson, val, cellKey, env, cell, ignoreCells, script);
            }
            // The collected exclusions reach the script through env under "ignore".
            env.put("ignore", ignoreCells);
        }
        // The script runs through ExpressUtil.release with the prepared env; hasError is checked
        // only after that call.
        ExpressUtil.release(script);

        if (script.hasError()) {
            recordError(script);
        }
    }

    /**
     * 处理错误
     *
     * @param script
     */
    private void recordError(ExpressScript script) {
        String col = script.getCol();
        String row = script.getRow();
        // Converts zero-based indexes back to a one-based label: row "4" becomes 5, and the column
        // index plus one goes to columnLetter.
        String letter = ExpressUtil.columnLetter(Integer.parseInt(col) + 1);
        String cell = letter + (Integer.parseInt(row) + 1);
        log.error("表达式处理出错，单元格：" + cell);
        errorCellList.add(cell);
    }

    private Object getCellValue(JSONObject cellJson) {
        // Returns a BigDecimal for numeric text and the raw text value otherwise, null and empty
        // included.
        Object val = cellJson.get("text");
        //判断 val 是否是 数字类型
        if (OkConvertUtils.isNotEmpty(val)) {
            String text = val.toString();
            if (ExpressUtil.isNumeric(text)) {
                val = new BigDecimal(text);
            }
        }
        return val;
    }


    private boolean isRowEmpty(String key) {
        JSONObject rowsJson = rows;
        // Key "3_2" checks row 3 and skips column 2, the script's own cell; any other cell with
        // non-empty text makes the row non-empty. The row must exist and have a cells object.
        String[] s = key.split("_");
        String row = s[0];
        JSONObject cells = (JSONObject) rowsJson.get(row);
        JSONObject cellJson = cells.getJSONObject("cells");
        for (String colIndex : cellJson.keySet()) {
            // 排除自身
            if (s.length == 2 && s[1].equals(colIndex)) {
                continue;
            }
            JSONObject cell = cellJson.getJSONObject(colIndex);
            if (null != cell) {
                String cellText = cell.getString("text");
                if (cellText != null && !"".equals(cellText)) {
                    return false;
                }
            }
        }
        return true;
    }

    private String[] splitCellRef(String cell) {
        // Example: "B3" gives row "2" and the column from columnIndex("B") minus one; text without
        // a match leaves both entries null.
        Pattern pattern = Pattern.compile(CELL_REF_PATTERN);
        Matcher matcher = pattern.matcher(cell);
        String[] arr = new String[2];
        if (matcher.find()) {
            String charString = matcher.group(1);
            String numString = matcher.group(2);
            int num = ExpressUtil.columnIndex(charString) - 1;
            arr[1] = String.valueOf(num);
            arr[0] = String.valueOf((Integer.parseInt(numString) - 1));
        }
        return arr;
    }


    /**
     * Null when the row or its cells object is missing, or the column has no entry.
     */
    private JSONObject getCellJson(String rowIndex, String colIndex) {
        JSONObject rowJson = rows.getJSONObject(rowIndex);
        if (rowJson != null && rowJson.containsKey("cells")) {
            JSONObject cells = rowJson.getJSONObject("cells");
            JSONObject cell = cells.getJSONObject(colIndex);
            return cell;
        }
        return null;
    }


    private void applyStyle(JSONObject cell, ExpressScript script) {
        // The existing style is deep-copied through a JSON round trip, so changes here never alter
        // the style entry other cells point at; a cell without a style starts from an empty
        // object.
        JSONObject cellStyle = new JSONObject();
        Integer styleIndex = cell.getInteger("style");
        if (styleIndex != null) {
            JSONObject temp = styles.getJSONObject(styleIndex);
            cellStyle = JSON.parseObject(temp.toJSONString());
        }
        String color = script.getColor();
        if (color != null && !"".equals(color)) {
            cellStyle.put("color", color);
        }
        String background = script.getBackground();
        if (background != null && !"".equals(background)) {
            cellStyle.put("bgcolor", background);
        }
        boolean bold = script.isBold();
        if (bold) {
            // Other font settings of the copied style are kept; only bold is set.
            JSONObject font;
            if (cellStyle.containsKey("font")) {
                font = cellStyle.getJSONObject("font");
            } else {
                font = new JSONObject();
            }
            font.put("bold", true);
            cellStyle.put("font", font);
        }
        // An identical existing style is reused; otherwise the new style is appended and its index
        // is the old array size.
        int nextIndex = findStyleIndex(cellStyle);
        if (nextIndex < 0) {
            nextIndex = styles.size();
            styles.add(cellStyle);
        }
        cell.put("style", nextIndex);
    }

    private int findStyleIndex(JSONObject style) {
        int len = styles.size();
        if (len > 0) {
            // Matching compares serialized JSON text, so two styles with the same entries in a
            // different key order count as different.
            String str = style.toJSONString();
            for (int i = 0; i < len; i++) {
                String temp = styles.getJSONObject(i).toJSONString();
                if (str.equals(temp)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void applyScriptResult(String rowIndex, String colIndex, ExpressScript script) {
        JSONObject rowJson = rows.getJSONObject(rowIndex);
        if (rowJson != null && rowJson.containsKey("cells")) {
            JSONObject cells = rowJson.getJSONObject("cells");
            JSONObject cell = cells.getJSONObject(colIndex);
            if (cell == null) {
                return;
            }
            // Style level "row" restyles every cell in the row, the script's own cell included;
            // any other non-empty value restyles only this cell.
            String styleLevel = script.getStyleLevel();
            if (styleLevel != null && !"".equals(styleLevel)) {
                if ("row".equals(styleLevel)) {
                    for (String cellIndex : cells.keySet()) {
                        JSONObject temp = cells.getJSONObject(cellIndex);
                        applyStyle(temp, script);
                    }
                } else {
                    applyStyle(cell, script);
                }
            }
            //记录原表达式
            String exp = cell.getString("text");
            String content = script.getContent();
            //模板字符串处理
            if (cell.containsKey("jeTempText") && OkConvertUtils.isNotEmpty(cell.get("jeTempText"))) {
                String tempText = cell.getString("jeTempText");
                if (null == content) {
                    content = "";
                }
                cell.put("text", tempText.replace("$expVal$", content));
            } else {
                cell.put("text", content);
            }
            //数值格式化处理
            String numberCellText = formatNumberCell(cell);
            if (numberCellText != null) {
                cell.put("text", numberCellText);
            }
            stripFormat(cell);
            // 解决表达式一直显示问题
            int maxShowLen = 20;
            // Formulas of 20 or more characters are not stored in exp.
            if (exp.length() < maxShowLen) {
                cell.put("exp", exp);
            }
        }
    }

    /**
     * 内容为空且样式为数值格式时，改用去掉 format 的样式
     *
     * @param cell
     */
    private void stripFormat(JSONObject cell) {
        // Only cells whose text is null or whitespace and whose in-range style has a numeric
        // format are changed.
        String text = cell.getString("text");
        Integer styleIndex = cell.getInteger("style");
        if (text != null && !text.trim().isEmpty()) {
            return;
        }
        if (styleIndex == null || styles == null || styleIndex < 0 || styleIndex >= styles.size()) {
            return;
        }
        if (!isNumberFormat(styles.getJSONObject(styleIndex).getString("format"))) {
            return;
        }
        if (noFormatStyleCache == null) {
            noFormatStyleCache = new HashMap<>(4);
        }
        // noFormatStyleCache maps each numeric style index to its format-free twin, so copying and
        // searching run once per style; it is created lazily and cleared by clearCaches.
        Integer plainIndex = noFormatStyleCache.get(styleIndex);
        if (plainIndex == null) {
            // Works on a JSON copy so the original style keeps its format for other cells.
            JSONObject plain = JSONObject.parseObject(styles.getJSONObject(styleIndex).toJSONString());
            plain.remove("format");
            plainIndex = findStyleIndex(plain);
            if (plainIndex < 0) {
                plainIndex = styles.size();
                styles.add(plain);
            }
            noFormatStyleCache.put(styleIndex, plainIndex);
        }
        cell.put("style", plainIndex);
    }

    private static boolean isNumberFormat(String format) {
        // Membership test against the format names in JmConst.NUMBER_FUNCTION, wrapped as a list
        // on each call.
        return Arrays.asList(JmConst.NUMBER_FUNCTION).contains(format);
    }

    /**
     * 时间戳转换为时间格式
     *
     * @param value  要格式的值
     * @param format 时间格式
     * @return 格式化后的字符串
     */
    private String formatDate(String value, String format) {
        // Only values matching RegexPatterns.TIMESTAMP are parsed as epoch milliseconds and
        // formatted in the default time zone; other values come back unchanged.
        Matcher valueMatcher = RegexPatterns.TIMESTAMP.matcher(value);
        if (valueMatcher.find()) {
            Calendar calendar = Calendar.getInstance();
            long millis = Long.parseLong(value);
            calendar.setTimeInMillis(millis);
            Date date = calendar.getTime();
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            return sdf.format(date);
        } else {
            return value;
        }
    }

    /**
     * 百分比格式化处理，格式化到小数点后两位 eg:0.46123=46.12%
     *
     * @param value 数值
     * @return 百分比格式化
     */
    private String formatPercent(String value) {
        // Pattern "#0.00" keeps two decimals: 0.46123 times 100 is 46.12300, shown as "46.12%";
        // text that BigDecimal cannot parse throws.
        DecimalFormat df = new DecimalFormat("#0.00");
        BigDecimal bd = new BigDecimal(value);
        bd = bd.multiply(new BigDecimal(100));
        return df.format(bd) + "%";
    }

    /**
     * 存储计算结果到缓存和设置数据源的环境变量:筛选负数的数值，主要针对，聚合后为负数，不再显示
     *
     * @param cellJson
     * @param val
     * @param cellKey
     * @param env
     * @param cell
     * @param ignoreCells
     * @param script
     */
    @SuppressWarnings("all")
    private void storeValue(JSONObject cellJson, Object val, String cellKey, Map<String, Object> env, String cell, List<String> ignoreCells, ExpressScript script) {
        // filterEmptyValue stays null when the cell does not set it, which selects the default
        // branch below; the other flags default to false.
        boolean filterNegative = false;
        Boolean filterEmptyValue = null;
        Boolean filterZeroValue = false;
        boolean noCalculate = false;
        if (null != cellJson && null != cellJson.get("filterNegative")) {
            filterNegative = cellJson.getBooleanValue("filterNegative");
        }
        if (null != cellJson && null != cellJson.get("filterEmptyValue")) {
            filterEmptyValue = cellJson.getBooleanValue("filterEmptyValue");
        }
        if (null != cellJson && null != cellJson.get("noCalculate")) {
            noCalculate = cellJson.getBooleanValue("noCalculate");
        }
        if (null != cellJson && null != cellJson.get("filterZeroValue")) {
            filterZeroValue = cellJson.getBooleanValue("filterZeroValue");
        }
        // Empty values: with filterEmptyValue false the reference becomes 0, or "" for a COUNTNZ
        // formula; with true it is ignored; when unset, env is left alone except for COUNTNZ
        // formulas.
        if (val == null || "".equals(val.toString())) {
            String text = script.getText();
            if (null != filterEmptyValue) {
                if (!filterEmptyValue) {
                    // 单元格配置【0或空】，如果 text 包含 COUNTNZ，不处理
                    if (OkConvertUtils.isNotEmpty(text) && text.toUpperCase().contains("=COUNTNZ")) {
                        cache.put(cellKey, val);
                        env.put(cell, "");
                    } else {
                        cache.put(cellKey, val);
                        env.put(cell, 0);
                    }
                } else {
                    // 单元格配置【空】 需要处理
                    if (env.containsKey(cell)) {
                        ignoreCells.add(cell);
                    }
                }
            } else {
                // 默认配置不处理
                //当单元格设置为0/空时，且text等于COUNTNZ/countnz/CountNz等时，赋值为empty.解决个别特殊的函数会计算为0的问题。此功能会影响到【0/空】
                if (OkConvertUtils.isNotEmpty(text) && text.toUpperCase().contains("=COUNTNZ")) {
                    cache.put(cellKey, val);
                    env.put(cell, "");
                }
            }
        } else {
            // Each filter runs on its own: with both set, "0" passes the negative check and is
            // stored, then is also added to ignore by the zero check. Non-numeric values are
            // stored unchanged.
            if (filterNegative || filterZeroValue) {
                if (ExpressUtil.isNumeric(val.toString())) {
                    if (filterNegative) {
                        boolean isNegativeNumber = RegexPatterns.NEGATIVE_NUMBER.matcher(val.toString()).matches();
                        if (isNegativeNumber) {
                            ignoreCells.add(cell);
                        } else {
                            cache.put(cellKey, val);
                            env.put(cell, val);
                        }
                    }
                    if (filterZeroValue) {
                        boolean isZeroNumber = RegexPatterns.ZERO_NUMBER.matcher(val.toString()).matches();
                        if (isZeroNumber) {
                            ignoreCells.add(cell);
                        } else {
                            cache.put(cellKey, val);
                            env.put(cell, val);
                        }
                    }
                } else {
                    cache.put(cellKey, val);
                    env.put(cell, val);
                }
            } else {
                // A numeric value from a cell with "number" format or display "number" is stored
                // as a BigDecimal rounded HALF_UP, so decimalPlaces 2 turns "3.14159" into 3.14;
                // other values are stored as they came.
                if (cellJson != null && cellJson.containsKey("style") && ExpressUtil.isNumeric(val.toString())) {
                    boolean isNumber = false;
                    Integer styleIndex = cellJson.getInteger("style");
                    if (styleIndex != null) {
                        JSONObject style = styles.getJSONObject(styleIndex);
                        if (style.containsKey("format")) {
                            if ("number".equals(style.getString("format"))) {
                                isNumber = true;
                            }
                        }
                    }
                    String display = cellJson.getString("display");
                    if ("number".equalsIgnoreCase(display)) {
                        isNumber = true;
                    }
                    if (isNumber) {
                        val = new BigDecimal(val.toString());
                        if (cellJson.containsKey("decimalPlaces")) {
                            Object decimalPlaces = cellJson.get("decimalPlaces");
                            if (OkConvertUtils.isNotEmpty(decimalPlaces)) {
                                int scale = Integer.parseInt(decimalPlaces.toString());
                                val = ((BigDecimal) val).setScale(scale, RoundingMode.HALF_UP);
                            }
                        }
                    }
                }
                cache.put(cellKey, val);
                env.put(cell, val);
            }
        }
        // noCalculate excludes the reference whatever happened above, even after its value was
        // cached and put in env.
        if (noCalculate) {
            ignoreCells.add(cell);
        }
    }

    /**
     * 清空所有内部缓存和临时数据
     */
    public void clearCaches() {
        // 清理 scriptMap 以及其中 ExpressScript 的 env
        if (this.scriptMap != null) {
            // Each script's env is emptied before the map is dropped; afterwards these fields are
            // null, so the handler cannot evaluate or fill again, while rows and styles keep their
            // results.
            for (ExpressScript script : this.scriptMap.values()) {
                if (script != null && script.getEnv() != null) {
                    // 清空脚本上下文中的数据
                    script.getEnv().clear();
                }
            }
            this.scriptMap.clear();
            this.scriptMap = null;
        }

        // 清空数据缓存 Map
        if (this.cache != null) {
            this.cache.clear();
            this.cache = null;
        }

        // 清空计数器 Map
        if (this.counter != null) {
            this.counter.clear();
            this.counter = null;
        }

        // 清空固定行特定的 Set
        if (this.funcRow != null) {
            this.funcRow.clear();
            this.funcRow = null;
        }

        // 清空格式缓存
        if (this.noFormatStyleCache != null) {
            this.noFormatStyleCache.clear();
            this.noFormatStyleCache = null;
        }

        // 清空错误单元格 List
        if (this.errorCellList != null) {
            // errorCellList is emptied here too, so it must be read before this call.
            this.errorCellList.clear();
            this.errorCellList = null;
        }
    }
}
