/*
 * Evaluates the formula cells of a report template JSON and writes the results back into the same
 * objects. The constructor that takes the template runs three passes in a fixed order.
 * collectScripts turns each cell whose trimmed text starts with "=" into a Script keyed "row_col"
 * and marks total rows. evaluateAll resolves the scripts, recursing into referenced formula cells
 * and filling each script's env with the referenced values. writeResults puts results, styles and
 * number formatting back on the cells; rows and styles are changed directly, while cache, counter
 * and funcRow carry state between passes.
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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.util.RegexPatterns;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 表达式处理器, 该类负责解析模板的json数据,执行其中的表达公式, 并将运算的结果按原样写回。
 */
@Data
public class ExpressSupport {
    private static final Logger LOG = LoggerFactory.getLogger(ExpressSupport.class);

    /**
     * Captures the column letters and the row digits of a reference such as D10; parseCellRef
     * applies it with find, so only the first letter-digit run in a name is used.
     */
    public static final String CELL_REF_PATTERN = "([A-Z]+)([0-9]+)";

    /**
     * 模板的行数据
     */
    private JSONObject rows;

    /**
     * 模板的样式数据
     */
    private JSONArray styles;

    /**
     * 公式脚本,key为公式所在的单元格(行索引_列索引)
     */
    private Map<String, Script> scriptMap;

    /**
     * 为提高表达式处理效率而提供的缓存数据
     */
    private Map<String, Object> cache;

    /**
     * 该属性记录对多次进行求值脚本的计数
     */
    private Map<String, Integer> counter;

    /**
     * 合计所在的行, 在解析公式时, 如果引用的单元格在这些行中且脚本不是calcFunc, 则该单元格略过。
     */
    private Set<String> funcRow;

    /**
     * 错误单元格
     */
    private List<String> errorCellList;
    /**
     * Keys of scripts whose evaluation has started; entries are never removed, so a reference back
     * to a script already in progress is not entered again, which stops reference cycles from
     * recursing without end.
     */
    private final Set<String> evaluatingKeys = new HashSet<>();

    /**
     * Leaves every collection null; the processing methods dereference them, so the fields must be
     * set first, for example through the Lombok setters.
     */
    public ExpressSupport() {}

    /**
     * 构造函数,程序入口
     * @param data 模板的json数据
     */
    public ExpressSupport(JSONObject data){
        // The template must contain a "rows" object, since collectScripts iterates it without a
        // null check; styles is read only when a cell carries a style index.
        rows = data.getJSONObject("rows");
        styles = data.getJSONArray("styles");
        // Insertion order keeps evaluation and write-back in the order in which cells were met
        // while scanning the rows.
        scriptMap = new LinkedHashMap<>(5);
        cache = new HashMap<>(5);
        counter = new HashMap<>(5);
        funcRow = new HashSet<>();
        errorCellList = new ArrayList<>(5);

        // The order matters: evaluation needs every script and the complete funcRow set before any
        // reference is resolved, so a total row found later still affects formulas in earlier
        // rows, and write-back needs every script evaluated.
        collectScripts();

        evaluateAll();

        writeResults();
    }

    /**
     * 第一次遍历数据 收集Script  & 处理部分数据展示
     */
    private void collectScripts(){
         /*第一次遍历数据,从合计行收集目标行,
           并存储表达式到scriptMap*/
        for(String rowIndex: rows.keySet()){

            /*跳过非行索引的属性*/
            if("len".equals(rowIndex) ||"cells".equals(rowIndex) || "height".equals(rowIndex) || "isDrag".equals(rowIndex) || "pagingRow".equals(rowIndex)){
                // Besides row indexes, the rows object holds these bookkeeping keys; any other key
                // must parse as an integer or parseInt throws.
                continue;
            }

            Integer rowIndexIntValue = Integer.parseInt(rowIndex);
            if(rowIndexIntValue < 0) continue;
            String rowsJson = rows.getString(rowIndex);

            // Cheap filter on the row's serialized JSON: a row with no "=" anywhere and no
            // subtotalText property cannot hold a formula or a total title, so its cells are not
            // visited.
            if(!(rowsJson.contains("=")||rowsJson.contains("subtotalText"))) continue;

            /*读取行单元格*/
            JSONObject rowJson = rows.getJSONObject(rowIndex);

            if(rowJson.containsKey("cells")) {
                JSONObject cells = rowJson.getJSONObject("cells");
                for(String colIndex: cells.keySet()){
                    JSONObject cell = cells.getJSONObject(colIndex);
                    if(OkConvertUtils.isEmpty(cell))
                        continue;
                    String text = cell.getString("text");

                    if(text == null || text.isEmpty())
                        continue;
                    text = text.trim();

                    // Splits text such as "Total: =SUM(A1:A3)*2 yuan" into prefix "Total: ", call
                    // "=SUM(A1:A3)" (greedy up to the last closing parenthesis), arithmetic tail
                    // "*2" (only operators followed by integers) and suffix " yuan"; the prefix
                    // cannot contain "=".
                    Pattern joinExpressPattern = Pattern.compile("^([^=]*)(=[A-Z_.a-z0-9]*\\(.*\\))(([*/+\\-][0-9]+)*)(.*)");
                    Matcher joinExpressMatcher = joinExpressPattern.matcher(text);

                    if(joinExpressMatcher.find()){
                        String express = joinExpressMatcher.group(2);
                        // The function name lies between the optional "=" and the first
                        // parenthesis, e.g. "SUM"; it is compared in lower case against
                        // ExpressUtil.functionNames, and unknown names leave the text untouched.
                        String expressName = express.substring((express.startsWith("=")?1:0), express.indexOf("("));
                        if(ExpressUtil.functionNames.contains(expressName.toLowerCase())) {
                            String prefixText = joinExpressMatcher.group(1);
                            String expExt = joinExpressMatcher.group(3);
                            String suffixText = joinExpressMatcher.group(5);
                            // The surrounding text is kept with a $expVal$ placeholder that
                            // fillCell later replaces with the result, while text becomes only the
                            // evaluable part, "=SUM(A1:A3)*2" in the example above.
                            cell.put("jeTempText", prefixText+"$expVal$"+suffixText);
                            text = express.trim()+expExt.trim();
                            cell.put("text", text);
                        }
                    }

                    /*如果为表达式则创建脚本, 若为合计则将该行添加到funcRow中*/
                    if(text.startsWith("=")){
                        // Any text starting with "=" becomes a script, including plain arithmetic
                        // such as =A1+B1, which the function pattern above does not match.
                        Script script = ExpressUtil.buildScript(rowIndex, colIndex, text);

                        //处理保留小数求值前保留小数位数问题
                        Integer decimalPlaces = this.getDecimalPlaces(cell);
                        // Only number-formatted cells give a scale here; for other formats null is
                        // passed.
                        script.putDecimalScale(decimalPlaces);

                        //求值是否只保留已设置的小数位,不再进行四舍五入
                        if(cell.containsKey("noHalfUp")){
                            script.putNoHalfUp(cell.getBooleanValue("noHalfUp"));
                        }

                        Integer styleIndex = cell.getInteger("style");
                        if(styleIndex != null){
                            JSONObject style = styles.getJSONObject(styleIndex);
                            script.applyStyle(style);
                        }
                        // decimalPlaces reaches the script for every format, whereas
                        // putDecimalScale above received it only for the number format.
                        if(cell.containsKey("decimalPlaces")){
                            script.setDecimalPlaces(cell.getInteger("decimalPlaces"));
                        }
                        // A true calcfunc lets this script read cells in total rows; without it
                        // those references are put on the ignore list during evaluation.
                        if(cell.getBooleanValue("calcfunc")){
                            script.setCalcFunc(cell.getBooleanValue("calcfunc"));
                        }
                        String key = rowIndex+"_"+colIndex;
                        scriptMap.put(key, script);

                        // The caption defaults to 合计 when the cell defines no subtotalText; a
                        // formula cell marks its row as a total row only when its text equals that
                        // caption.
                        String subTotalText = OkConvertUtils.getString(cell.get("subtotalText"), "合计");
                        if(subTotalText.equals(text)){
                            funcRow.add(rowIndex);
                        }
                    }
                    /*处理部分数据展示*/
                    else {
                        // Plain values in numeric-format cells are rounded and rewritten now, so
                        // later references to them read the formatted text.
                        if (cell.containsKey("style")) {
                            /*参数格式化*/
                            String numberCellText = this.formatNumberText(cell);
                            if (numberCellText != null) {
                                cell.put("text", numberCellText);
                            }
                        }

                        String subTotalText = OkConvertUtils.getString(cell.get("subtotalText"), "合计");
                        // Plain text cells need both the caption match and a true isTotalTitle
                        // flag to mark their row as a total row.
                        if(subTotalText.equals(text) && cell.containsKey("isTotalTitle")){
                            if(cell.getBooleanValue("isTotalTitle")){
                                funcRow.add(rowIndex);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 处理数值类格式样式(percent、number、usd、rmb、eur)。
     * 值格式化、保留小数位数。
     * @param cell 单元格
     * @return 格式化后的文本, 不需要格式化时为null
     */
    private String formatNumberText(JSONObject cell){

        Integer styleIndex = cell.getInteger("style");
        if(styleIndex != null) {
            // Returns null when there are no styles or the index is past their end, so callers
            // leave the text unchanged.
            if (styles == null || styles.size() <= styleIndex) return null;
            JSONObject style = styles.getJSONObject(styleIndex);
            if (style.containsKey("format")) {
                String format = style.getString("format");
                boolean flag;
                //数值、货币 usd rmb eur,百分比
                flag = "percent".equals(format) || "number".equals(format) || "usd".equals(format) || "rmb".equals(format) || "eur".equals(format);
                if (flag) {
                    String text = cell.getString("text");
                    if (OkConvertUtils.isNotEmpty(text) && ExpressUtil.isNumeric(text)) {
                        BigDecimal realValue = new BigDecimal(text);
                        if (cell.containsKey("decimalPlaces")) {
                            Object decimalPlaces = cell.get("decimalPlaces");
                            if (OkConvertUtils.isNotEmpty(decimalPlaces)) {
                                int scale = Integer.parseInt(decimalPlaces.toString());

                                //百分比额外保留2位小数
                                if ("percent".equals(format)) {
                                    // Example: text 0.12345 with decimalPlaces 2 in percent format
                                    // is set to scale 4 with half-up rounding and becomes 0.1235.
                                    scale += 2;
                                }
                                realValue = realValue.setScale(scale, BigDecimal.ROUND_HALF_UP);
                            }
                        }

                        // Without decimalPlaces the number keeps its parsed scale and is written
                        // without exponent notation.
                        return realValue.toPlainString();
                    }
                }
            }
        }
        return null;
    }

    /**
     * 获取小数位长度
     * @param cell 单元格
     * @return 数值格式单元格设置的小数位, 否则为null
     */
    public Integer getDecimalPlaces(JSONObject cell){
        Integer decimalPlaces = null;
        Integer styleIndex = cell.getInteger("style");
        if(styleIndex != null){
            JSONObject style = styles.getJSONObject(styleIndex);
            if(style.containsKey("format") && "number".equals(style.getString("format"))){
                if(cell.containsKey("decimalPlaces")){
                    decimalPlaces = cell.getInteger("decimalPlaces");
                }
            }
        }
        return decimalPlaces;
    }

    /**
     * 第二次循环求所有公式的值
     */
    public void evaluateAll(){

        // A script already resolved through recursion from an earlier key returns at once when
        // isResolve reports it done.
        for(String key: scriptMap.keySet()){
            evaluateScript(scriptMap, key);
        }
    }


    /**
     * 第三次遍历数据,把结果写回数据
     */
    public void writeResults(){
        String row;
        String col;
        // Runs after every script has a value; fillCell reads each cell's text before overwriting
        // it, so the formula text is still available for the exp property.
        for(String key: scriptMap.keySet()){
            Script script = scriptMap.get(key);
            row = script.getRow();
            col = script.getCol();

            fillCell(row, col, script);
        }
    }


    /**
     * 传入的公式给计算并返回结果
     * @param scriptMap 查找引用单元格使用
     * @param key 递归调用使用
     */
    private void evaluateScript(Map<String, Script> scriptMap, String key) {

        Script script = scriptMap.get(key);

        /*看是否已经运算过，是则不处理*/
        if(script.isResolve()) {
            return;
        }
        // Marked before any recursion, so a reference cycle back to this key reads the current
        // value instead of recursing again.
        evaluatingKeys.add(key);
        /*如果是多次求值表达式*/
        Map env = script.getEnv();
        // A script with a row-number key reads no cell references; its index comes from how often
        // that key has been evaluated in this instance, held in counter.
        String rowNumKey = script.getRowNumKey();
        if(rowNumKey != null && !"".equals(rowNumKey)){
            Object currentRowNum = counter.get(rowNumKey); //当前行记录, '序号'相当于excel中的ROW
            if(currentRowNum == null) {
                counter.put(rowNumKey, 1);
                // Example: three scripts sharing one key, the first in a row that has other data,
                // get index 1, 2 and 3; if that first row is otherwise empty they get 0, 1 and 2.
                boolean isEmptyRow = isEmptyRow(key);//同行其它单元格没有数据时, 序号为0,否则为1
                env.put("index", isEmptyRow ? 0 : 1);
            }
            else {
                Integer rowNum = Integer.parseInt(currentRowNum.toString());
                int nextRowNum = rowNum  + 1;
                counter.put(rowNumKey, nextRowNum);
                env.put("index", nextRowNum);
            }
        }
        else {
            // Names the expression must leave out, gathered from total rows, the filters and
            // noCalculate; one name may be added more than once.
            List ignoreCells = new ArrayList<>();
            /*处理表达式内引用到单元格, 若引用单元格已计算，
             则直接使用该单元格值, 若未计算且为公式单元格,
             则进行递归计算, 否则取原值进行计算*/
            for(String cell: (Set<String>) env.keySet()){

                /*得到当前欲引用单元格的行列索引*/
                String[] arr = parseCellRef(cell); //求得单元格索引,如D10, 结果为 [9, 3]
                String rowIndex = arr[0];
                String colIndex = arr[1];

                // Null when the referenced row or cell does not exist; the value then stays null
                // and filterAndStore handles it as empty.
                JSONObject cellJson = getCellJson(rowIndex, colIndex);

                /*如果该单元格在合计行中, 且当前脚本不是calcFunc,
                  则不参与计算*/
                if(cellJson != null && funcRow.contains(rowIndex) && !script.isCalcFunc()){
                    ignoreCells.add(cell);
                }

                String cellKey = rowIndex+"_"+colIndex;
                /*看是否缓存里已经有了计算过的值*/
                Object val = null;
                // A cached null counts as not cached, so empty cells are read again on every
                // reference.
                if(cache.get(cellKey) == null){
                    Script currentCellScript = scriptMap.get(cellKey);

                    if(currentCellScript == null){ //如果没有表达式取原值

                        if(cellJson != null && cellJson.containsKey("text")){

                            /*如果当前脚本不需要转数字取字符串原值,*/
                            if(!script.isArgIsNumber()) {
                                val = cellJson.getString("text");
                            }
                            /*如果需要对其数值化其中值,如:abs(value), 值value将被数值化*/
                            else {
                                val = parseCellValue(cellJson);
                            }
                        }
                    }
                    else {
                        /*递归调用*/
                        if(!currentCellScript.isResolve() && !evaluatingKeys.contains(cellKey)){
                            // Recurses only when the target is unresolved and not already in
                            // progress; in a cycle the target's current, possibly unset, value is
                            // used.
                            evaluateScript(scriptMap, cellKey);
                        }
                        val = currentCellScript.getVal();
                    }
                }
                else {
                    val = cache.get(cellKey);
                }

                // Applies the referenced cell's filters and either stores the value in both cache
                // and env or adds the name to ignoreCells.
                filterAndStore(cellJson, val, cellKey, env, cell, ignoreCells, script);
            }

            // The list is put into env only after the loop, because the loop walks env's keys.
            env.put("ignore", ignoreCells);
        }
        /*得到值*/
        ExpressUtil.evaluateScript(script); //有可能出错
        // A failure is logged and recorded under the cell's name, and the remaining scripts are
        // still evaluated.
        if(script.isError()) reportError(script);
    }

    private void reportError(Script script){
        String col = script.getCol();
        String row = script.getRow();
        // Indexes are 0-based strings, so 1 is added to both before converting to spreadsheet
        // notation; row "4" becomes row number 5.
        String letter = ExpressUtil.indexToColumnLetters(Integer.parseInt(col)+1);
        String cell = letter + (Integer.parseInt(row)+1);
        LOG.error("表达式处理出错，单元格：" + cell);
        errorCellList.add(cell);
    }

    /**
     * 该方法根据单元格文本数值化其数值,
     * 文本为数字时返回大数类型, 否则返回原值
     *
     * @param cellJson 单元格对象
     * @return 返回的要么是原值要么是大数类型
     */
    private Object parseCellValue(JSONObject cellJson){
        Object val = cellJson.get("text");
        if(OkConvertUtils.isNotEmpty(val)){
            String text = val.toString();
            // Empty or non-numeric text is returned unchanged, as whatever object the text
            // property held.
            if(ExpressUtil.isNumeric(text)){
                val = new BigDecimal(text);
            }
        }
        return val;
    }

    /**
     * 判断同行其它单元格是否都没有数据
     * @param rowKey 行索引_列索引
     * @return 都没有数据时为true
     */
    private boolean isEmptyRow(String rowKey){
        JSONObject rowsObj = this.rows;
        // The key is row_col; the script's own column is skipped, so its own text does not count
        // as data.
        String[] parts = rowKey.split("_");
        String row = parts[0];

        // The row and its cells object must exist; keys passed here come from scriptMap, whose
        // cells were found in this row.
        JSONObject cells = (JSONObject)rowsObj.get(row);
        JSONObject cellJson = cells.getJSONObject("cells");

        Iterator<String> colIt = cellJson.keySet().iterator();
        while(colIt.hasNext()){
            String colIndex = colIt.next();
            if(parts.length == 2 && parts[1].equals(colIndex)) continue;
            JSONObject cell = cellJson.getJSONObject(colIndex);
            if(null != cell){
                String cellText = cell.getString("text");
                if(cellText != null && !"".equals(cellText)){
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * 解析A6，B7单元格表达式
     * @param cell 单元格字符串,如:A1
     * @return 单元格的行，列索引字符串，如A1为[0, 0]
     */
    private String[] parseCellRef(String cell){
        Pattern p = Pattern.compile(CELL_REF_PATTERN);
        Matcher m = p.matcher(cell);

        String[] arr = new String[2];
        /*解析列字母与行号*/
        if(m.find()) {
            String charString = m.group(1);
            String numString = m.group(2);
            // Column letters map to a 1-based number, so 1 is subtracted; the row digits are
            // handled the same way below.
            int num = ExpressUtil.columnLettersToIndex(charString)-1;
            arr[1] = String.valueOf(num); //列
            arr[0] = String.valueOf(Integer.parseInt(numString)-1); //行
        }
        // When the name holds no letter-digit pair, both entries stay null.
        return arr;
    }

    /**
     * 通过行列索引取出对应的单元格
     *
     * @param rowIndex 行索引
     * @param colIndex 列索引
     * @return 返回单元格对应的json片段
     */
    private JSONObject getCellJson(String rowIndex, String colIndex){
        JSONObject rowJson = rows.getJSONObject(rowIndex);
        // Returns null for a missing row or a row without cells; a missing column also yields
        // null.
        if(rowJson != null && rowJson.containsKey("cells")) {
            JSONObject cells = rowJson.getJSONObject("cells");
            return cells.getJSONObject(colIndex);
        }
        return null;
    }

    /**
     * 给指定的单元格应用样式
     * @param cell 单元格
     * @param script 提供样式的脚本
     */
    private void applyCellStyle(JSONObject cell, Script script){
        // Starts empty when the cell has no style, so only the script's overrides apply.
        JSONObject cellStyle = new JSONObject();
        Integer styleIndex = cell.getInteger("style");
        if(styleIndex != null) {
            JSONObject baseStyle = styles.getJSONObject(styleIndex);
            // Copied through JSON serialization so the changes below do not alter the shared style
            // entry used by other cells.
            cellStyle = JSON.parseObject(baseStyle.toJSONString());
        }
        String color = script.getColor();
        if(color != null && !"".equals(color)){
            cellStyle.put("color", color);
        }
        String background = script.getBackground();
        if(background != null && !"".equals(background)){
            cellStyle.put("bgcolor", background);
        }
        boolean bold = script.isBold();
        if(bold) {
            JSONObject font;
            if(cellStyle.containsKey("font")){
                font = cellStyle.getJSONObject("font");
            }
            else {
                font = new JSONObject();
            }
            // font comes from the copy, so setting bold does not touch the original entry.
            font.put("bold", true);
            cellStyle.put("font", font);
        }

        // Reuses an identical existing style when one is found; otherwise the new style is
        // appended and the cell points at its index, the old size of the list.
        int nextIndex = this.findStyleIndex(cellStyle);
        if(nextIndex < 0) {
            nextIndex = styles.size();
            styles.add(cellStyle);
        }
        cell.put("style", nextIndex);
    }


    /**
     * 取得给定样式在styles中的索引
     * @param style 样式
     * @return 索引, 不存在时为-1
     */
    private int findStyleIndex(JSONObject style){
        int len = styles.size();
        if(len > 0){
            String styleJson = style.toJSONString();

            for(int i=0;i<len;i++){
                // Equality is by serialized text, so two styles match only when their JSON strings
                // are identical, property order included.
                String otherStyleJson = styles.getJSONObject(i).toJSONString();
                if(styleJson.equals(otherStyleJson)){
                    return i;
                }
            }
        }
        return -1;
    }


    /**
     * 往指定的单元格填入值
     * @param rowIndex 行索引
     * @param colIndex 列索引
     * @param script 已求值的脚本
     */
    private void fillCell(String rowIndex, String colIndex, Script script){
        /*得到行*/
        JSONObject rowJson = rows.getJSONObject(rowIndex);

        /*得到该行的单元格*/
        if(rowJson != null && rowJson.containsKey("cells")) {
            JSONObject cells = rowJson.getJSONObject("cells");

            /*得到目标单元格*/
            JSONObject cell = cells.getJSONObject(colIndex);

            if(cell != null) {

                /*设置单元格样式*/

                String styleLevel = script.getStyleLevel(); // row or cell
                // A "row" level applies the script's color, background and bold to every cell of
                // the row, this one included; any other non-empty level applies them to this cell
                // alone.
                if(styleLevel != null && !"".equals(styleLevel)){
                    if("row".equals(styleLevel)){
                        for(String cellIndex: cells.keySet()){
                            applyCellStyle(cells.getJSONObject(cellIndex), script);
                        }
                    }
                    else {
                        applyCellStyle(cell, script);
                    }
                }

                // Read before overwriting: this is the formula text, after any rewrite in
                // collectScripts, kept for the exp property below.
                String exp = cell.getString("text");
                /*写入结果*/
                String content = script.getContent();

                /*处理简单函数表达式*/
                if(cell.containsKey("jeTempText") && OkConvertUtils.isNotEmpty(cell.get("jeTempText"))){
                    String tempText = cell.getString("jeTempText");
                    // A null result becomes empty so the placeholder is still removed; "Total:
                    // $expVal$ yuan" with result 42 gives "Total: 42 yuan".
                    if(null == content) content = "";
                    cell.put("text", tempText.replace("$expVal$", content));
                }
                else {
                    cell.put("text", content);//表达式求数值
                }

                /*参数格式化*/
                String numberCellText = this.formatNumberText(cell);
                // Number formats then round the written result in the same way as plain numeric
                // cells.
                if(numberCellText != null){
                    cell.put("text", numberCellText);
                }

                /*记录原表达式*/
                int maxShowLen = 20; //最大显示公式长度
                // Only formulas shorter than 20 characters are kept under exp.
                if(exp.length() < maxShowLen) {
                    cell.put("exp", exp);
                }
            }
        }
    }

    private String formatDate(String value, String format){
        // When RegexPatterns.DIGITS finds a match, the value is parsed as epoch milliseconds and
        // formatted with the given SimpleDateFormat pattern; otherwise it is returned as given.
        Matcher matcher = RegexPatterns.DIGITS.matcher(value);
        if(matcher.find()){
            Calendar calendar = Calendar.getInstance();
            long millis = Long.parseLong(value);
            calendar.setTimeInMillis(millis);
            Date date = calendar.getTime();
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            return sdf.format(date);
        }
        return value;
    }

    private String formatPercent(String value){

        // Pattern #0.00 gives at least one integer digit and exactly two decimals; a percent sign
        // is appended to that text.
        DecimalFormat df = new DecimalFormat("#0.00");
        BigDecimal bd = new BigDecimal(value);
        bd.multiply(new BigDecimal(100));
        value = df.format(bd);

        return value+"%";
    }

    /**
     * 1.如果设置过滤负数, 负数不纳入计算
     * 2.如果设置过滤0, 0不纳入计算
     * 3.按设置处理空值(移除、作为0或空字符串)
     * 4.设置不参与计算的单元格不纳入计算
     * 5.更新cache缓存及env表达式参数
     * @param cellJson 引用的单元格
     * @param val 单元格的值
     * @param cellKey 行索引_列索引
     * @param env 表达式参数
     * @param cell 单元格名称,如:A1
     * @param ignoreCells 不参与计算的单元格
     * @param script 当前脚本
     */
    private void filterAndStore(JSONObject cellJson, Object val, String cellKey, Map<String, Object> env, String cell, List<String> ignoreCells, Script script){
        // The flags come from the referenced cell; filterEmptyValue stays null when unset, which
        // selects a third way of handling empty values.
        boolean filterNegative = false; //移除负数
        Boolean filterEmptyValue = null;//移除空值
        Boolean filterZeroValue  = false; //移除0
        boolean noCalculate = false; //是否不参与计算

        if(null != cellJson && null != cellJson.get("filterNegative")){
            filterNegative = cellJson.getBooleanValue("filterNegative");
        }
        if(null != cellJson && null != cellJson.get("filterEmptyValue")){
            filterEmptyValue = cellJson.getBooleanValue("filterEmptyValue");
        }
        if(null != cellJson && null != cellJson.get("noCalculate")){
            noCalculate = cellJson.getBooleanValue("noCalculate");
        }
        if(null != cellJson && null != cellJson.get("filterZeroValue")){
            filterZeroValue = cellJson.getBooleanValue("filterZeroValue");
        }
        // Empty means null or a value that prints as an empty string; a whitespace-only string is
        // not empty here.
        if(val == null || "".equals(val.toString())){ //空值也作为运算元素

            String text = script.getText();
            if(null != filterEmptyValue){
                //true为移除空值，false为0
                if(!filterEmptyValue){
                    // With filterEmptyValue false, COUNTNZ scripts get "" so the blank is not
                    // counted, and all other scripts get 0.
                    if(OkConvertUtils.isNotEmpty(text) && text.toUpperCase().contains("=COUNTNZ")){
                        cache.put(cellKey, val);
                        env.put(cell, ""); //NZ-不统计空值
                    }else{
                        cache.put(cellKey, val);
                        env.put(cell, 0);
                    }
                }else{
                    // The caller passes names taken from env's keys, so this check holds and the
                    // empty cell is put on the ignore list.
                    if(env.containsKey(cell )){
                        ignoreCells.add(cell);
                    }
                }
            }else{
                // With the flag unset, only COUNTNZ scripts get a blank; for other scripts env's
                // entry and the cache are left as they were.
                if(OkConvertUtils.isNotEmpty(text) && text.toUpperCase().contains("=COUNTNZ")){
                    cache.put(cellKey, val);
                    env.put(cell, ""); //NZ-不统计空值
                }
            }
        }else{

            //过滤负值或0
            if(filterNegative || filterZeroValue){
                // Only numeric values are tested against the filters; other values are stored as
                // they are.
                if(ExpressUtil.isNumeric(val.toString())){
                    if(filterNegative){
                        boolean isNegativeNumber = RegexPatterns.NEGATIVE_NUMBER.matcher(val.toString()).matches();
                        if(!isNegativeNumber){
                            cache.put(cellKey, val);
                            env.put(cell, val);
                        }else{
                            ignoreCells.add(cell);
                        }
                    }

                    if(filterZeroValue){
                        boolean isZeroNumber = RegexPatterns.ZERO.matcher(val.toString()).matches();
                        if(!isZeroNumber){
                            cache.put(cellKey, val);
                            env.put(cell, val);
                        }
                        else{
                            ignoreCells.add(cell);
                        }
                    }
                }
                else{
                    cache.put(cellKey, val);
                    env.put(cell, val);
                }
            }
            else{

                //数值格式的单元格按设定的小数位四舍五入后参与计算
                if(cellJson != null && cellJson.containsKey("style") && ExpressUtil.isNumeric(val.toString())){
                    boolean isNumber = false;
                    Integer styleIndex = cellJson.getInteger("style");
                    if(styleIndex != null) {
                        JSONObject style = styles.getJSONObject(styleIndex);
                        if (style.containsKey("format") && "number".equals(style.getString("format"))) {
                            isNumber = true;
                        }
                    }
                    /*
                     * 显示方式为数值的单元格也按数值处理
                     */
                    String display = cellJson.getString("display"); // 显示方式
                    if("number".equalsIgnoreCase(display)) {
                        isNumber = true;
                    }

                    if(isNumber){
                        val = new BigDecimal(val.toString());
                        if(cellJson.containsKey("decimalPlaces")){
                            Object decimalPlaces = cellJson.get("decimalPlaces");

                            if(OkConvertUtils.isNotEmpty(decimalPlaces)){
                                int scale = Integer.parseInt(decimalPlaces.toString());
                                val = ((BigDecimal)val).setScale(scale, RoundingMode.HALF_UP);
                            }
                        }
                    }
                }

                cache.put(cellKey, val);
                env.put(cell, val);
            }
        }
        // noCalculate overrides every branch above: the value may have been stored, but the name
        // still goes on the ignore list.
        if(noCalculate){
            ignoreCells.add(cell);
        }
    }

    /**
     * 渲染结束后释放脚本与缓存
     */
    public void cleanup() {
        // Only the four maps are cleared; errorCellList, evaluatingKeys, rows and styles keep
        // their contents.
        scriptMap.clear();
        cache.clear();
        counter.clear();
        funcRow.clear();
    }

}
