/*
 * Evaluates spreadsheet-style formulas held in a report's JSON rows and writes the results back
 * into that same JSON. The constructor runs three passes in a fixed order. parseFormulas collects
 * every cell whose text starts with "=" into scriptMap. evaluateAll resolves each formula, loading
 * referenced cell values into its environment and evaluating referenced formulas first.
 * evaluateAllCells then writes each result, style and number format back into its cell. The rows
 * and styles objects are changed in place, cache and counter carry values from one formula to the
 * next, and failing cells are collected in errorCellList.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.util.PatternConstants;

@Slf4j
@Data
public class ExpressHandler {
    /**
     * Splits a reference such as "AB12" into its column letters and its row digits.
     */
    public static final String CELL_REF_REGEX = "([A-Z]+)([0-9]+)";
    /**
     * Sheet rows keyed by row index as a string, plus non-row keys such as len; cell text and
     * style are rewritten in place.
     */
    private JSONObject rows;
    /**
     * Shared style list indexed by each cell's style number; applyStyle may append new entries to
     * it.
     */
    private JSONArray styles;
    /**
     * Formula cells keyed "row_col" with zero-based indexes; the LinkedHashMap keeps the order in
     * which they were found, and evaluateAll and evaluateAllCells follow that order.
     */
    private Map<String, ExpressCell> scriptMap;
    /**
     * Values already resolved for referenced cells, keyed "row_col", so later formulas reuse them
     * instead of reading or computing them again.
     */
    private Map<String, Object> cache;
    /**
     * Running count per row-number dataset key, shared by all formulas that number rows from the
     * same dataset.
     */
    private Map<String, Integer> counter;
    /**
     * Row keys of total rows; references into them go on a formula's ignore list unless that
     * formula includes function rows.
     */
    private Set<String> funcRow;
    private List<String> errorCellList;
    /**
     * Formula keys entered by evaluateCell; a key in this set is not evaluated again as a
     * dependency, which stops a reference cycle from recursing forever. Keys are never removed.
     */
    private final Set<String> evaluatingCells = new HashSet<>();

    /**
     * Leaves the sheet state unset, so rows, styles and the maps must be supplied through the
     * setters before any method that reads them is called.
     */
    public ExpressHandler(){

    }

    /**
     * Expects an object with "rows" and "styles"; all the work happens here, so the rows hold
     * computed text as soon as construction returns.
     */
    public ExpressHandler(JSONObject jsonObject){
        this.rows = jsonObject.getJSONObject("rows");
        this.styles = jsonObject.getJSONArray("styles");
        this.scriptMap = new LinkedHashMap<>(5);
        this.cache = new HashMap<>(5);
        this.counter = new HashMap<>(5);
        this.funcRow=new HashSet<>();
        this.errorCellList = new ArrayList<>(5);
        // The order matters: evaluation needs the scriptMap built by parsing, and filling needs
        // the values that evaluation computed.
        parseFormulas();
        evaluateAll();
        evaluateAllCells();
    }

    /**
     *
     Obtain all of the cells that use formulas. The key is "row index_column index".
     e. g. scriptMap Respectively：
     {
        0_0:{row:0,col:0, exp:'=rand+100*产品数量'},
        1_0:{row:1,col:0, exp:'=rand+100'},
        1_1:{row:1,col:1, exp:'=产品数量/2'},
        2_0:{row:2,col:0, exp:'=3.1415+11+产品数量'},
     }
     */
    private void parseFormulas(){
        // Only row entries are processed: the known non-row keys are skipped, and every other key
        // must parse as an integer.
        for(String rk : rows.keySet()) {
            // 特殊属性过滤
            if ("len".equals(rk) || "cells".equals(rk) || "height".equals(rk) || "isDrag".equals(rk)) {
                continue;
            }
            // 过滤负数
            int rowNumber = Integer.parseInt(rk);
            if (rowNumber < 0) {
                continue;
            }
            // The row's serialized JSON is used as a quick filter: a row with no "=" anywhere and
            // no subtotalText setting holds no formula or total cell and is skipped.
            String rowValue = rows.getString(rk);
            // 行合计 & 表达式列
            if (rowValue.contains("=") || rowValue.contains("subtotalText")) {
                JSONObject row = rows.getJSONObject(rk);
                if(row.containsKey("cells")){
                    JSONObject cells = row.getJSONObject("cells");
                    for(String ck : cells.keySet()) {
                        JSONObject cell = cells.getJSONObject(ck);
                        //cell 为空或不是json格式数据
                        if(OkConvertUtils.isEmpty(cell)){
                            continue;
                        }
                        //cell 为空，则这里的text为null
                        String cellText = cell.getString("text");
                        if (cellText==null || cellText.isEmpty()) {
                            // 单元格无内容
                            continue;
                        }
                        // Trimming means a leading space does not stop the formula from being
                        // recognized by the startsWith check below.
                        cellText = cellText.trim();
                        //判断这里的公式是否为函数调用的形式，如=SUM(J72:J112)-K72
                        Matcher matcher = Pattern.compile("^([^=]*)(=[A-Z_.a-z0-9]*\\(.*\\))(([*/+\\-][0-9]+)*)(.*)").matcher(cellText);
                        if (matcher.find()) {
                            String funcStr = matcher.group(2);
                            // The name is read between the optional leading "=" and the first "("
                            // and is compared in lower case, so SUM and sum are both looked up as
                            // "sum".
                            String functionName = funcStr.substring(funcStr.startsWith("=") ? 1 : 0, funcStr.indexOf("("));
                            if (ExpressUtil.FUNCTION_NAMES.contains(functionName.toLowerCase())) {
                                //替换
                                String pre = matcher.group(1), numberStr = matcher.group(3), str = matcher.group(5);
                                // In the example above, if the function is listed, jeTempText
                                // becomes "Total$expVal$ rows" and text becomes "=SUM(A1:A3)*2";
                                // fillCell later puts the result where $expVal$ stands.
                                cell.put("jeTempText", pre + "$expVal$" + str);
                                // 合并字符串
                                cellText = funcStr.trim() + numberStr.trim();
                                cell.put("text",cellText);
                            }
                        }
                        //表达式处理
                        if (cellText.startsWith("=")) {
                            // The formula is built from the row and column keys, so its scriptMap
                            // entry and the cell share the same "row_col" address.
                            ExpressCell exp = ExpressUtil.createExpressCell(rk, ck, cellText);
                            //小数点位数
                            exp.setNumberDecimalPlaces(getDecimalPlaces(cell));
                            Integer styleNumber = cell.getInteger("style");
                            if(null != styleNumber){
                                // The style number indexes the shared styles array directly.
                                exp.applyStyle(styles.getJSONObject(styleNumber));
                            }
                            // Besides the number-format places set above, an explicit
                            // decimalPlaces on the cell is passed on whatever the style is.
                            if(cell.containsKey("decimalPlaces")){
                                exp.setDecimalPlaces(cell.getInteger("decimalPlaces"));
                            }

                            if(cell.getBooleanValue("calcfunc")){
                                exp.setCalcFunc(cell.getBooleanValue("calcfunc"));
                            }

                            String cattr = rk + "_" + ck;
                            scriptMap.put(cattr, exp);

                            // A formula whose text equals the cell's subtotal label (default "合计")
                            // marks its whole row as a total row.
                            if(OkConvertUtils.getString(cell.get("subtotalText"),"合计").equals(cellText)){
                                //计算有公式的行，然后公式所在的单元格的值不修改
                                this.funcRow.add(rk);
                            }

                        }else{
                            //去掉表达式了之后，查看单元格格式是不是数字
                            if(cell.containsKey("style")){
                                // Plain numeric cells are rescaled to their style's decimal places
                                // even when they hold no formula; null means the style does not
                                // apply, and the text is kept.
                                String text = formatDecimalText(cell);
                                if(text != null){
                                    cell.put("text",text);
                                }
                            }

                            // 找到小计行，并标记，不去修改函数回显数据
                            String subtotalText = OkConvertUtils.getString(cell.get("subtotalText"),"合计");
                            // A label cell marks its row as a total row only when it also has
                            // isTotalTitle set to true.
                            if(subtotalText.equals(cellText)){
                                if(cell.containsKey("isTotalTitle") && cell.getBooleanValue("isTotalTitle")){
                                    this.funcRow.add(rk);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /***
     * 根据样式文件处理number类型小数位
     * @param cellObj
     * @return
     */
    private String formatDecimalText(JSONObject cellObj) {
        //style 单元格{"column": 11, "row": 36, "text": "49.00", "style": 16}
        Integer styleNumber = cellObj.getInteger("style");
        // Returns null unless the style index is in range, its format is percent, number or a
        // currency, and the text is numeric; otherwise it returns the number as plain text,
        // rounded half-up only when decimalPlaces is set.
        if(null != styleNumber){
            if(styles!=null && styles.size()>styleNumber){
                //styles [
                //          {"cut":true,"height":9},
                //          {"bgcolor":"#FFFF99","border":{"bottom":["thin","#000"],"left":["thin","#000"],"right":["thin","#000"],"top":["thin","#000"]},"cut":true},
                //          {"bgcolor":"#FFE0E0","border":{"bottom":["thin","#000"],"left":["thin","#000"],"right":["thin","#000"],"top":["thin","#000"]},"cut":true},
                //       ]

                JSONObject style = styles.getJSONObject(styleNumber);
                if (style.containsKey("format")) {
                    String tableStyle = style.getString("format");
                    //样式为百分比、数字或货币类型的
                    if("percent".equals(tableStyle) || "number".equals(tableStyle) || "usd".equals(tableStyle) || "rmb".equals(tableStyle) || "eur".equals(tableStyle)){
                        String cellText =  cellObj.getString("text");
                        if (OkConvertUtils.isNotEmpty(cellText) && ExpressUtil.isNumber(cellText)) {
                            BigDecimal value = new BigDecimal(cellText);
                            if (cellObj.containsKey("decimalPlaces")) {

                                Object decimalPlaces = cellObj.get("decimalPlaces");
                                if (OkConvertUtils.isNotEmpty(decimalPlaces)) {
                                    int scal = Integer.parseInt(decimalPlaces.toString());
                                    // Percent values are held as fractions, so two extra places
                                    // are kept: 0.12345 with decimalPlaces 2 is rounded to 4
                                    // places, giving 0.1235.
                                    if("percent".equals(tableStyle)){
                                        //百分比的小数点位数要加2
                                        scal = scal +2;
                                    }
                                    value = value.setScale(scal, BigDecimal.ROUND_HALF_UP);
                                }
                            }
                            // toPlainString writes the number without exponent notation.
                            return value.toPlainString();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * 取得小数点位数
     * @param cellObj
     * @return
     */
    public Integer getDecimalPlaces(JSONObject cellObj){
        // Stays null unless the cell has a style whose format is exactly number and the cell sets
        // decimalPlaces; percent and currency formats give null here.
        Integer integer = null;
        //style 单元格{"column": 11, "row": 36, "text": "49.00", "style": 16}
        Integer styleNumber = cellObj.getInteger("style");
        if(null != styleNumber){
            //styles [
            //          {"cut":true,"height":9},
            //          {"bgcolor":"#FFFF99","border":{"bottom":["thin","#000"],"left":["thin","#000"],"right":["thin","#000"],"top":["thin","#000"]},"cut":true},
            //          {"bgcolor":"#FFE0E0","border":{"bottom":["thin","#000"],"left":["thin","#000"],"right":["thin","#000"],"top":["thin","#000"]},"cut":true},
            //       ]
            JSONObject style = styles.getJSONObject(styleNumber);
            if (style.containsKey("format")) {
                String tableStyle = style.getString("format");
                if("number".equals(tableStyle)){
                    if (cellObj.containsKey("decimalPlaces")) {
                        integer = cellObj.getInteger("decimalPlaces");
                    }
                }
            }
        }
        return integer;
    }


    /**
     * Resolves the formulas in scriptMap order; a formula already evaluated as another formula's
     * dependency is skipped inside evaluateCell.
     */
    public void evaluateAll() {
        for(String k : scriptMap.keySet()){
            evaluateCell(scriptMap, k);
        }
    }

    /**
     * Runs after evaluateAll so that each cell receives its final content, written in scriptMap
     * order.
     */
    public void evaluateAllCells() {
        for(String k : scriptMap.keySet()){
            ExpressCell exp = scriptMap.get(k);
            fillCell(exp.getRow(), exp.getCol(), exp);
        }
    }

    /**
     *
     * @param scriptMap 保存所有的单元格
     * @param cellKey 当前行列号
     *
     * scriptMap :
     *      {
     *         0_0:{row:0,col:0,content:100,...},
     *         1_0:{row:1,col:0,content:50...},
     *         1_1:{row:1,col:1,content:50...},
     *         0_1:{row:0,col:1,content:100,env#: [rand]},
     *      }
     */
    private void evaluateCell(Map<String, ExpressCell> scriptMap, String cellKey){
        // Nothing is done for a formula that is already marked evaluated.
        ExpressCell exp = scriptMap.get(cellKey);
        if(!exp.isEvaluated()){
            // The key is recorded before dependencies are visited, so a dependency that refers
            // back to this cell does not evaluate it again.
            evaluatingCells.add(cellKey);
            Map<String, Object> env = exp.getEnv(); //{rand=100, 序号=0}
            String dsKey = exp.getRowNumKey();  //dataSetField 数据集名称，序号
            // 读取上下文
            if(dsKey != null && !"".equals(dsKey)){
                // A row-number formula reads no cell references; its value comes from the
                // per-dataset counter. The first one found sets the counter to 1 and gets index 0
                // if it is alone in its row, otherwise 1; each later one increments the counter,
                // so it gets 2, 3 and so on.
                Object cnt = counter.get(dsKey);
                if(cnt == null){
                    // 以前没有计算过，避免表头和表尾有SN公式
                    counter.put(dsKey, 1);
                    env.put("index", isOtherCellsEmpty(cellKey) ? 0 : 1);
                }else {
                    // 上下文中已存在
                    int icnt = Integer.valueOf(Integer.parseInt(cnt.toString()))+1;
                    counter.put(dsKey, icnt);
                    env.put("index", icnt);
                }
            }else{
                //从环境变量中取数据，没取到则去scriptMap中取单元格表达式
                List<String> ignoreList = new ArrayList<>();
                // The environment keys are treated as cell references such as "B3"; each is
                // resolved to a value and stored back under the same key.
                for(String k : env.keySet()){
                    // "B3" becomes row "2" and column "1", the zero-based keys that rows and
                    // scriptMap use.
                    String[] rc = parseCellRef(k);
                    String r = rc[0];//行索引
                    String c = rc[1];//列索引
                    JSONObject rcObj = this.getCell(r, c);//根据行列索引获取单元格
                    //当前单元格是函数合计行的单元格，则ck不需要读取当前单元格的值，
                    if(rcObj!=null && funcRow.contains(r)&& !exp.isIncludeFuncRow()){
                        ignoreList.add(k);
                    }
                    String ck = r + "_" + c;
                    Object obj = null;
                    // A cached value is reused; a null in the cache counts as absent, so that cell
                    // is read or computed again.
                    if(cache.get(ck) == null){
                        //不存在
                        ExpressCell ec = scriptMap.get(ck); //根据行列索引获取单元格表达式
                        if(ec == null){
                            // 没有表达式(NULL)
                            if(rcObj!=null && rcObj.containsKey("text")){
                                // A plain cell gives its raw text unless the formula wants numeric
                                // values, in which case numeric text becomes a BigDecimal.
                                if(!exp.isUseNumericValue()){
                                    obj = rcObj.getString("text");
                                }else{
                                    //获取单元格的值
                                    obj = getCellValue(rcObj);
                                }
                            }
                        }else{
                            //判断这里的单元格有没有执行过，如果没有，则执行计算
                            if(!ec.isEvaluated() && !evaluatingCells.contains(ck)){
                                //执行表达式，计算值，并且赋值env
                                evaluateCell(scriptMap, ck);
                            }
                            // If the dependency was still in progress higher up the call stack, it
                            // is not re-entered, so its value here is whatever it held at that
                            // point; this is how reference cycles end.
                            obj = ec.getVal();
                        }
                    }else{
                        //上下文中已经存在
                        obj = cache.get(ck);
                    }
                    //存放到cache中，env中
                    storeCellValue(rcObj,obj, ck, env, k, ignoreList, exp);
                }
                // Put after the loop, since adding a new key to env while its keys are being
                // iterated would upset the iteration.
                env.put("ignore", ignoreList);
            }
            // 赋值
            ExpressUtil.evaluate(exp);
            // 错误
            if(exp.hasError()){
                // A failed formula is logged and listed, but evaluation carries on, and fillCell
                // later writes whatever content the formula holds.
                recordError(exp);
            }
        }
    }

    /**
     * Converts zero-based indexes to a one-based Excel-style reference: column "2" and row "4"
     * give the letters for column 3 followed by 5.
     */
    private void recordError(ExpressCell exp) {
        String col = exp.getCol();
        String row = exp.getRow();
        // 行列+1，保持与Excel单元格一致
        String cellRef = ExpressUtil.toColumnLetters(Integer.parseInt(col) + 1) + (Integer.parseInt(row) + 1);
        log.error("表达式处理出错，单元格：" + cellRef);
        // 记录异常单元格
        errorCellList.add(cellRef);
    }

    /**
     * Returns a BigDecimal for numeric text, otherwise the raw text object, which may be empty.
     */
    private Object getCellValue(JSONObject rcObj) {
        Object str = rcObj.get("text");
        if (OkConvertUtils.isNotEmpty(str)) {
            String value = str.toString();
            if (ExpressUtil.isNumber(value)) {
                str = new BigDecimal(value);
            }
        }
        return str;
    }

    //判断表达式所在行的其他单元格是否都为空
    private boolean isOtherCellsEmpty (String cellKey){
        //cellKey 表达式所在的行列索引
        JSONObject rows = this.rows;
        // The key "3_2" splits into row "3" and column "2"; column "2" is skipped while the other
        // cells are checked.
        String[] rk = cellKey.split("_");                   //表达式所在的单元格   A1
        JSONObject row = (JSONObject) rows.get(rk[0]);      //表达式所在的行
        JSONObject cells = row.getJSONObject("cells");      //表达式所在的行单元格

        for(String k : cells.keySet()) {
            //排除表达式  A1
            if (rk.length == 2 && rk[1].equals(k)) {
                continue;
            }
            //不为空的单元格
            JSONObject cell = cells.getJSONObject(k);
            if(null != cell){
                String text = cell.getString("text");
                if(text != null && !"".equals(text)) {
                    return false;
                }
            }
        }
        // Also true when the row has no other cells.
        return true;
    }

    /**
     * Returns {row, column} as zero-based strings: "AB12" gives row "11" and column
     * toColumnNumber("AB") - 1. find takes the first run of letters and digits; a key with none
     * gives two nulls.
     */
    private String[] parseCellRef(String cellRef) {
        Pattern pattern = Pattern.compile(CELL_REF_REGEX);
        Matcher matcher = pattern.matcher(cellRef);
        String[] res = new String[2];
        if (matcher.find()) {
            String column = matcher.group(1);
            String row = matcher.group(2);
            //res[0]为行索引，res[1]为列索引，均从0开始
            res[1] = String.valueOf(ExpressUtil.toColumnNumber(column) - 1);
            res[0] = String.valueOf(Integer.parseInt(row) - 1);
        }
        return res;
    }


    /**
     * Returns null when the row is missing or has no cells; a missing column also gives null.
     */
    private JSONObject getCell(String r, String c){
        JSONObject rj = rows.getJSONObject(r);//获取行对象
        if(rj != null){
            if(rj.containsKey("cells")){
                return rj.getJSONObject("cells").getJSONObject(c);
            }
        }
        return null;
    }

    /**
     * Builds the cell's final style from a copy of its current one, so the shared entry that other
     * cells point to is not changed.
     */
    private void applyStyle(JSONObject cell, ExpressCell exp){
        //目标样式
        JSONObject et = new JSONObject();
        Integer style = cell.getInteger("style");
        //得到单元格中的style字段的值之后，添加到styles中获取样式
        if(style != null){

            // Serializing and then parsing gives a deep copy, so changing the nested font object
            // below does not touch the original style.
            et = JSON.parseObject(this.styles.getJSONObject(style).toJSONString());
        }
        String color = exp.getColor();//表达式中的颜色
        if(color != null && !"".equals(color)){
            //设置单元格颜色
            et.put("color", color);
        }
        String background = exp.getBackground();//表达式中的背景颜色
        if(background != null && !"".equals(background)){
            //设置单元格背景颜色
            et.put("bgcolor", background);
        }
        //单元格字体
        if(exp.isBold()){
            JSONObject font = null;
            //设置加粗
            if(et.containsKey("font")){
                font = et.getJSONObject("font");
            }else{
                font = new JSONObject();
            }
            font.put("bold", true);
            et.put("font", font);
        }
        //得到最终的et，判断样式是否已经存在，如果不存在，这添加到styles中，然后返回当前的style
        int index = findStyleIndex(et);
        // Identical styles are reused: bolding two cells that share a base style adds only one
        // entry to styles.
        if(index < 0){
            index = styles.size();
            styles.add(et);
        }
        cell.put("style", index);
    }
    //查询样式是否已存在于styles中，存在则返回其索引，否则返回-1
    private int findStyleIndex(JSONObject et){
        // Compares serialized JSON strings, so a match needs the same keys written in the same
        // order; returns -1 for an empty list or when nothing matches.
        int rs = -1;
        int size = styles.size();
        if(size > 0){
            String str = et.toJSONString();
            for(int i=0;i<size;i++){
                if(str.equals(styles.getJSONObject(i).toJSONString())){
                    rs = i;
                    break;
                }
            }

        }
        return rs;
    }

    /**
     * 填充计算后的值到单元格
     *
     * @param row
     * @param col
     * @param exp
     */
    private void fillCell (String row, String col, ExpressCell exp) {
        // Only cells that exist in the JSON are filled; a formula whose row or cell object is
        // missing leaves no result.
        JSONObject obj = this.rows.getJSONObject(row);//获取行对象
        if (obj != null && obj.containsKey("cells")) {
            JSONObject cells = obj.getJSONObject("cells");
            //单元格对象
            JSONObject cell = cells.getJSONObject(col);
            if (cell != null) {
                //应用样式
                //这里的单元格不为空
                String styleLevel = exp.getStyleLevel();
                if (styleLevel != null && !"".equals(styleLevel)) {
                    //获取到row行
                    if ("row".equals(styleLevel)) {
                        // A row-level style is applied to every cell of the row, and each cell
                        // gets its own merged style index.
                        for (String key : cells.keySet()) {
                            applyStyle(cells.getJSONObject(key), exp);
                        }
                    }else {//单独的单元格
                        applyStyle(cell, exp);
                    }
                }

                /*cell格式text={"text": "=SUM(E2:E5)"}*/
                //进行text的赋值
                //原始的表达式
                String exps = cell.getString("text");
                //处理后的表达式
                String text = exp.getContent();
                // For a cell split in parseFormulas, the result is put back into its surrounding
                // text: "Total$expVal$ rows" with 42 gives "Total42 rows", and a null result
                // leaves only the prefix and suffix.
                if(cell.containsKey("jeTempText") && OkConvertUtils.isNotEmpty(cell.get("jeTempText"))){
                    String temStr = cell.getString("jeTempText");
                    if(null == text){
                        text = "";
                    }
                    text = temStr.replace("$expVal$", text);
                    cell.put("text", text);
                }else{
                    cell.put("text", text);
                }

                //根据样式文件处理number类型小数位
                String formatDecimalText = formatDecimalText(cell);
                // Number formatting runs on the written text and replaces it when the text is
                // numeric and the style format applies.
                if(formatDecimalText!=null){
                    cell.put("text",formatDecimalText);
                }

                // exps is the formula text read before the result overwrote it; it is kept in
                // "exp" only when it is shorter than 20 characters.
                if (exps.length() < 20) {
                    cell.put("exp", exps);
                }
            }
        }
    }

    /**
     * Text that matches the timestamp pattern is read as epoch milliseconds and formatted with the
     * given SimpleDateFormat template; any other text is returned unchanged.
     */
    private String formatDate(String text, String template){
        Matcher matcher = PatternConstants.TIMESTAMP_PATTERN.matcher(text);
        if(matcher.find()){
            // 时间格式化
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(Long.parseLong(text));
            Date t = calendar.getTime();
            SimpleDateFormat sdf=new SimpleDateFormat(template);
            return sdf.format(t);
        }
        return text;
    }

    private String formatPercent(String text){
        DecimalFormat df = new DecimalFormat("#0.00");
        BigDecimal per = new BigDecimal(text);
        per.multiply(new BigDecimal(100));
        return df.format(per) + "%";
    }

    /**
     * Decides what value a referenced cell gives to a formula, using the referenced cell's own
     * flags. filterEmptyValue stays null when the cell does not set it, and null is handled
     * differently from false below.
     */
    private void storeCellValue(JSONObject cellObj, Object v, String cellNum, Map<String, Object> env, String k, List<String> ignoreList, ExpressCell exp) {
        boolean filterNegative=false;
        Boolean filterEmptyValue=null;
        Boolean filterZeroValue=false;
        boolean noCalculate=false;
        if(null!=cellObj && null!=cellObj.get("filterNegative")){
            filterNegative = cellObj.getBooleanValue("filterNegative");
        }
        if(null!=cellObj && null!=cellObj.get("filterEmptyValue")){
            filterEmptyValue = cellObj.getBooleanValue("filterEmptyValue");
        }
        if(null!=cellObj && null!=cellObj.get("noCalculate")){
            noCalculate = cellObj.getBooleanValue("noCalculate");
        }
        if(null!=cellObj && null!=cellObj.get("filterZeroValue")){
            filterZeroValue = cellObj.getBooleanValue("filterZeroValue");
        }
        // A non-empty value is stored as it is when no numeric filter is set or the value is not a
        // number; numeric values under filterNegative or filterZeroValue go through the pattern
        // checks below.
        if(v != null && !"".equals(v.toString())){
            //表达式计算值不为空,不过滤零值
            if( (!filterNegative&&!filterZeroValue) || (!ExpressUtil.isNumber(v.toString()))){
                //新增根据数据格式调整数字精度
                if(cellObj!=null && cellObj.containsKey("style") && ExpressUtil.isNumber(v.toString())){
                    // Number-formatted cells pass a rounded BigDecimal: "3.14159" with
                    // decimalPlaces 2 becomes 3.14.
                    boolean numberType = false;
                    //style 单元格{"column": 11, "row": 36, "text": "49.00", "style": 16}
                    Integer styleNumber = cellObj.getInteger("style");
                    if(null != styleNumber){
                        //styles [
                        //          {"cut":true,"height":9},
                        //          {"bgcolor":"#FFFF99","border":{"bottom":["thin","#000"],"left":["thin","#000"],"right":["thin","#000"],"top":["thin","#000"]},"cut":true},
                        //          {"bgcolor":"#FFE0E0","border":{"bottom":["thin","#000"],"left":["thin","#000"],"right":["thin","#000"],"top":["thin","#000"]},"cut":true},
                        //       ]

                        JSONObject style = styles.getJSONObject(styleNumber);
                        if (style.containsKey("format")) {
                            String tableStyle = style.getString("format");
                            //样式为number类型的
                            if("number".equals(tableStyle)){
                                numberType = true;
                            }
                        }
                    }
                    //兼容display属性
                    String itemDisplay = cellObj.getString("display");
                    if("number".equalsIgnoreCase(itemDisplay)){
                        numberType = true;
                    }
                    if(numberType){
                        v = new BigDecimal(v.toString());
                        if (cellObj.containsKey("decimalPlaces")) {
                            Object decimalPlaces = cellObj.get("decimalPlaces");
                            if (OkConvertUtils.isNotEmpty(decimalPlaces)) {
                                int scal = Integer.parseInt(decimalPlaces.toString());
                                v = ((BigDecimal)v).setScale(scal, RoundingMode.HALF_UP);
                            }
                        }
                    }
                }
                // 非忽略的项才放入环境变量中
                cache.put(cellNum, v);
                env.put(k, v);
            }else{
                //由于表达式取值时，mapEnv为同一数据所以改变后，下个公式再取此单元格的值时应该为报表忽略的，这里忽略负数的数值
                if(filterNegative){
                    // A value that matches the negative pattern is kept out of the cache and put
                    // on the ignore list, so the formula skips it.
                    Matcher matcher = PatternConstants.NEGATIVE_PATTERN.matcher(v.toString());
                    if(!matcher.matches()){
                        cache.put(cellNum, v);
                        env.put(k, v);
                    }else{
                        ignoreList.add(k);
                    }
                }
                // When both filters are set, each check runs on its own, and a value that passes
                // both is stored twice with the same result.
                if(filterZeroValue){
                    Matcher matcher = PatternConstants.ZERO_PATTERN.matcher(v.toString());
                    if(!matcher.matches()){
                        cache.put(cellNum, v);
                        env.put(k, v);
                    }else{
                        ignoreList.add(k);
                    }
                }
            }
        }else{
            //表达式计算值为空
            // 为空依然放进去，否则参与平均值时少计算了一项
            String text = exp.getText();
            // The empty case looks at the referencing formula's text: a COUNTNZ formula gets an
            // empty string rather than 0.
            if(null != filterEmptyValue){
                if(!filterEmptyValue){
                    //空白值显示为0，但是使用函数时除外
                    if(OkConvertUtils.isNotEmpty(text) && text.toUpperCase().contains("=COUNTNZ")) {
                        //取值出来COUNTNZ返回出来的值仍然是null
                        cache.put(cellNum, v);
                        env.put(k, "");
                    }else{
                        //表达式值为空的单元格，带入表达式公式时按0计算
                        cache.put(cellNum, v);
                        env.put(k, 0);
                    }
                }else{
                    //空白值过滤时候，从map中去掉，防止上面put了0进来
                    if(env.containsKey(k)) {
                        // k always comes from env's own keys in evaluateCell, so the reference is
                        // put on the ignore list.
                        ignoreList.add(k);
                    }
                }
            }else {
                // With the flag unset, only COUNTNZ formulas get a value; otherwise env keeps what
                // it already held for k, and nothing is cached.
                if(OkConvertUtils.isNotEmpty(text) && text.toUpperCase().contains("=COUNTNZ")) {
                    //取值出来COUNTNZ返回出来的值仍然是null
                    cache.put(cellNum, v);
                    env.put(k, "");
                }
            }
        }
        // noCalculate puts the reference on the ignore list whatever value was stored for it.
        if(noCalculate){
            ignoreList.add(k);
        }
    }


}
