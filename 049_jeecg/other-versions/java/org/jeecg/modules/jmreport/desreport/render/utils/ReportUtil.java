/*
 * Static helpers used while rendering report designs held as fastjson objects. parseCellGroups
 * hands each row to parseRowCells, which turns cells whose text holds a group, groupRight or
 * customGroup expression into GroupColumn descriptors. replaceConfigParams passes display, barcode
 * and QR code values through resolvePlaceholder, which fills a ${dataset.column} placeholder from
 * the first row of that dataset. convertToJsonList flattens query rows into maps of lower-cased
 * keys and string values. replaceParamPlaceholders renders only the ${param.x} placeholders in
 * cell text with FreeMarker, and wrapExpressionNullChecks adds empty-value guards to fields inside
 * expressions. The methods hold no state, and those that take JSON change it in place.
 */
package org.jeecg.modules.jmreport.desreport.render.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.bean.GroupColumn;
import org.jeecg.modules.jmreport.desreport.util.ApiUrlUtil;
import org.jeecg.modules.jmreport.desreport.util.PatternConstants;

@Slf4j
public class ReportUtil {


    /**
     * Walks every entry of the rows object, treating each value as a row and its key as the row
     * key, and concatenates the group columns that parseRowCells finds, in row then cell iteration
     * order. Values that are neither kind of JSONObject, such as a plain number, are skipped.
     */
    public static List<GroupColumn> parseCellGroups(JSONObject rows) {
        List<GroupColumn> list = new LinkedList<>();
        Set<Map.Entry<String, Object>> entries = rows.entrySet();
        for (Map.Entry<String, Object> entry: entries) {
            Object row = entry.getValue();
            Object key = entry.getKey();
            // Matching the class by name handles a fastjson2 object without referring to fastjson2
            // types. It is round-tripped through a JSON string into a fastjson JSONObject with
            // ordered fields, so the instanceof check below accepts it and the cells keep their
            // order.
            if("com.alibaba.fastjson2.JSONObject".equals(row.getClass().getName())){
                row = JSONObject.parseObject(JSONObject.toJSONString(row), Feature.OrderedField);
            }
            if(row instanceof  JSONObject){
                // The pattern captures the dataset key as group 1 and the expression after it as
                // group 2, so "{ds.group(name)}" yields "ds" and "group(name)".
                List<GroupColumn> rowsColumns = parseRowCells(((JSONObject)row), key, "\\{([a-zA-Z0-9_\\u4e00-\\u9fa5]+).(\\S+)}");
                if(OkConvertUtils.isNotEmpty(rowsColumns)){
                    list.addAll(rowsColumns);
                }
            }
        }
        return list;
    }

    /**
     * Builds one GroupColumn per cell whose text holds a group(, groupRight( or customGroup(
     * expression; other cells contribute nothing, and a row without a cells object yields an empty
     * list. Each GroupColumn carries the row itself and its key, so callers can reach the whole
     * row from any grouped cell.
     */
    static public List<GroupColumn> parseRowCells(JSONObject row, Object rowKey, String regexGetGroup) {
        List<GroupColumn> list2 = new LinkedList<>();
        JSONObject cells = (JSONObject) row.getJSONObject("cells");
        if(cells instanceof JSONObject){
            Set<Map.Entry<String, Object>> cellList = cells.entrySet();
            GroupColumn groupIcon = null;
            for (Map.Entry<String, Object> cell:cellList) {
                // Every cell value is cast to JSONObject, so the cells object must hold only
                // objects.
                JSONObject cellJSON = (JSONObject) cell.getValue();
                if(OkConvertUtils.isNotEmpty(cellJSON)){
                    String text = cellJSON.getString("text");
                    //排序方式 默认asc
                    String sort = OkConvertUtils.getString(cellJSON.getString("sort"), "asc");
                    if(OkConvertUtils.isNotEmpty(text)){
                        //获取大括号中的内容{1.XX}
                        String group = RegexMatches.matchGroup(text,2,regexGetGroup);
                        if(OkConvertUtils.isNotEmpty(group)){
                            // Reset for each matching cell, so a GroupColumn is built only from
                            // that cell's own expression.
                            groupIcon = null;
                            Boolean groupRight = group.indexOf("groupRight(") != -1;//向右
                            // The searches are case-sensitive and need the opening parenthesis, so
                            // "groupRight(" and "customGroup(" are not also counted as "group(".
                            Boolean isG = group.indexOf("group(") != -1;//向下
                            Boolean customGroup = group.indexOf("customGroup(") != -1;
                            if(groupRight || isG || customGroup){
                                groupIcon = new GroupColumn();
                                // Any ')' or '}' left in the extracted column is removed, leaving
                                // a bare column name to group on.
                                String currColumn = RegexMatches.extractColumn(group,2).replace(")","").replace("}","");
                                // The suffix is the text after the last closing brace, so
                                // "{ds.group(name)} items" gives " items"; the regex match
                                // guarantees that a brace exists.
                                String suffixText =  text.substring(text.lastIndexOf("}")+1);
                                groupIcon.setDataSetKey(RegexMatches.extractGroup(text,1));
                                groupIcon.setColumn(currColumn);
                                groupIcon.setSort(sort);
                                groupIcon.setSuffixText(suffixText);
                                // When several markers appear, the later checks win: customGroup
                                // takes precedence over right, and right over up.
                                if(isG){
                                    groupIcon.setDirection("up");
                                }
                                if(groupRight){
                                    groupIcon.setDirection("right");
                                }
                                if(customGroup){
                                    groupIcon.setDirection("customGroup");
                                }
                                groupIcon.setRow(row);
                                groupIcon.setRowKey(rowKey.toString());
                                // textOrders is copied only when present, so otherwise the
                                // GroupColumn keeps its own value.
                                String textOrders = cellJSON.getString("textOrders");//cell序号
                                if(OkConvertUtils.isNotEmpty(textOrders)){
                                    groupIcon.setTextOrders(textOrders);
                                }
                                list2.add(groupIcon);
                            }
                        }
                    }
                }
            }
        }
        return list2;
    }

    /**
     * 判断关键字后缀是否一直
     * @param c Column
     * @param columns List<GroupColumn>
     * @return Boolean
     */
    public static Boolean containsColumn(String c, List<GroupColumn> columns){
        // Returns true at the first column whose suffix-free name equals c exactly; an empty list
        // or a null c gives false.
        for(GroupColumn column: columns){
            if(column.getNoSuffixColumn().equals(c)){
                return true;
            }
        }
        return false;
    }

    /**
     * 将所有的值置为"0"
     * @param valueMap Map<String, Object>
     */
    public static void resetValuesToZero(Map<String, Object> valueMap) {
        // Replacing the values of existing keys does not change the map's structure, so writing
        // through put while iterating the entry set is allowed. Every value becomes the string
        // "0", not a number.
        for(Map.Entry<String,Object> entry:valueMap.entrySet()){
           valueMap.put(entry.getKey(),"0");
        }

    }

    /**
     * 转换为json格式
     * @param list List<Map<String, Object>>
     * @return List<Map<String, Object>>
     */
    public static List<Map<String, Object>> convertToJsonList(List<Map<String, Object>> list) {
        log.debug("----------调用方法 coverToJSONObject----------lise size: " + list.size());
        // 结果集
        List<Map<String, Object>> resultList = new ArrayList<>();
        if (OkConvertUtils.isNotEmpty(list)) {
            // Each row becomes a fresh JSONObject with lower-cased keys, so two keys that differ
            // only in case collapse into one, and the later one in the row's iteration order wins.
            for (Map<String, Object> stringObjectMap : list) {
                JSONObject jsonMap = new JSONObject();
                stringObjectMap.forEach((s,o) -> {
                    // Values that isNotEmpty rejects are stored as empty strings and everything
                    // else as its string form, so the returned maps hold only strings.
                    if (OkConvertUtils.isNotEmpty(o)) {
                        // 1. 判断 Clob 类型，并转化为字符串
                        if (o instanceof Clob) {
                            o = ApiUrlUtil.clobToString((Clob) o);
                        }
                        // 2. 判断 byte[] 类型，并转化为字符串
                        else if (o instanceof byte[]) {
                            // Byte arrays are decoded with the platform default charset.
                            o = new String((byte[]) o);
                        }
                        // 3. 判断 Blob 类型，并转化为字符串（MySQL内 Blob 转 String、）
                        else if (o instanceof Blob) {
                            try {
                                if (o != null) {
                                    Blob blob = (Blob) o;
                                    // Blob positions start at 1, and the length is narrowed to
                                    // int. If reading fails, the trace is printed and the Blob
                                    // itself stays in o, so its toString is what gets stored.
                                    o = new String(blob.getBytes(1L, (int) blob.length()), "UTF-8");
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // 4. 判断 LocalDateTime 类型，并转化为字符串
                        else if (o instanceof LocalDateTime) {
                            o = ApiUrlUtil.formatDateTime((LocalDateTime) o);
                        }
                        else if (o instanceof Timestamp){
                            // Timestamps go through LocalDateTime so they are formatted exactly
                            // like LocalDateTime values.
                            LocalDateTime date = ((Timestamp)o).toLocalDateTime();
                            o = ApiUrlUtil.formatDateTime(date);
                        }
                        else if(o instanceof BigDecimal){
                            // toPlainString avoids exponent notation, so new BigDecimal("1E+3") is
                            // stored as "1000".
                            o = ((BigDecimal)o).toPlainString();
                        }
                        // 5、其他类型的数据重新放入key值属性相同的Map中
                        jsonMap.put(s.toLowerCase(), o.toString());
                    } else {
                        jsonMap.put(s.toLowerCase(), "");
                    }
                });
                resultList.add(jsonMap);
            }
        }
        return resultList;
    }

    /**
     *
     * @param dbInfoMap  数据集名称 和 数据集 的 Map , sql查询
     * @param designerInfo 报表设计配置
     * @return JSONObject
     */
    public static JSONObject replaceConfigParams(Map<String, Object> dbInfoMap, JSONObject designerInfo) {
        // 1. 替换批注所有类型的所有属性，如：批注文本
        // 2. 替换条形码的所有属性
        JSONObject displayConfig = designerInfo.getJSONObject("displayConfig");
        // Every value under displayConfig is expected to be an object. Its text and barcodeContent
        // are replaced in place, and a missing property stays null because resolvePlaceholder
        // returns null unchanged.
        if (displayConfig != null) {
            Set<String> sets = displayConfig.keySet();
            for (String s : sets) {
                JSONObject getone = displayConfig.getJSONObject(s);
                getone.put("text", resolvePlaceholder(dbInfoMap, getone.getString("text")));
                getone.put("barcodeContent", resolvePlaceholder(dbInfoMap, getone.getString("barcodeContent")));
            }
        }
        // 3. 替换条形码的所有属性
        JSONArray barcodeList = designerInfo.getJSONArray("barcodeList");
        if (barcodeList != null && barcodeList.size()>0){
            // Each barcode and QR code entry keeps its settings as a serialized JSON string under
            // jsonString, so the string is parsed, updated and written back as a string.
            for (int i = 0; i < barcodeList.size(); i++){
                JSONObject get = barcodeList.getJSONObject(i);
                JSONObject getjson = JSONObject.parseObject(get.getString("jsonString"));
                getjson.put("barcodeContent", resolvePlaceholder(dbInfoMap, getjson.getString("barcodeContent")));
                get.put("jsonString", getjson.toJSONString());
            }
        }
        // 4. 替换二维码的所有属性
        JSONArray qrcodeList = designerInfo.getJSONArray("qrcodeList");
        if (qrcodeList != null && qrcodeList.size()>0){
            for (int i = 0; i < qrcodeList.size(); i++){
                JSONObject get = qrcodeList.getJSONObject(i);
                JSONObject getjson = JSONObject.parseObject(get.getString("jsonString"));
                getjson.put("text", resolvePlaceholder(dbInfoMap, getjson.getString("text")));
                get.put("jsonString", getjson.toJSONString());
            }
        }
        return designerInfo;
    }

    /**【私有    方法】
     * 根据占位符格式: ${...}，替换得到实际的值。
     * @param dbInfoMap ReportDbInfo getList(表格数据)  数据集map
     * @param placeholder String ("text"> 例子→ ${dsset.xm} ;   具体内容-批注文本)
     * @return String
     */
    private static String resolvePlaceholder(Map<String, Object> dbInfoMap, String placeholder) {
        // Null and empty text are returned as they are.
        if (placeholder == null || "".equals(placeholder)) {
            return placeholder;
        }
        //去除前后空格
        placeholder = placeholder.trim();
        //正则表达式的内容：^\$\{([0-9a-zA-z_]+)\.([0-9a-zA-z_]+)}$  , java匹配的时候需要先转义成\$
        Pattern pattern = Pattern.compile("^\\$\\{([0-9a-zA-z_]+)\\.([0-9a-zA-z_]+)}$");
        Matcher matcher = pattern.matcher(placeholder);
        if (matcher.find()) {
            String dataset = matcher.group(1); //数据集名称
            String column = matcher.group(2); //字段名
            // 取数据集的第一行数据
            ReportDbInfo dbInfo = (ReportDbInfo)dbInfoMap.get(dataset);
            List<Map<String, Object>> list = dbInfo == null ? null : dbInfo.getList();
            if(OkConvertUtils.isNotEmpty(list)){
                // Only the first row is used. With a first row of {total=42}, "${ds.total}"
                // becomes "42", and a column that is missing or null there gives "".
                Object obj = list.get(0).get(column);
                if (obj == null){
                    return "";
                }
                placeholder = obj.toString();
            }
        }
        return placeholder;
    }



    public static void main(String[] args) {
    }

    /**
     * 处理html公式中的变量，然后求值得到结果
     * @param rows 表格数据
     * @param param 参数
     * @return JSONObject
     */
    public static JSONObject replaceParamPlaceholders(JSONObject rows, JSONObject param) {

        // Requires a "rows" object. Its keys are row indices plus bookkeeping entries, which are
        // skipped by name, and rows without cells are skipped too. Cell texts are rewritten in
        // place, and the same rows object is returned.
        JSONObject row = rows.getJSONObject("rows"); //rows 行
        Set<String> rowsKeys = row.keySet();
        for (String key: rowsKeys) {
            if("cells".equals(key) || "isDrag".equals(key)  || "len".equals(key) || "NaN".equals(key)){
                continue;
            }
            JSONObject cells = row.getJSONObject(key).getJSONObject("cells"); //行 下的 列数据
            if(cells == null){
                continue;
            }
            Set<String> cellsKeys =  cells.keySet();
            for (String k: cellsKeys) {
                // The "-1" cell key is not a real cell and is passed over.
                if("-1".equals(k)){
                    continue;
                }
                JSONObject cell = cells.getJSONObject(k); //单个单元格数据
                if(!cell.containsKey("text")){
                    continue;
                }
                String text = cell.getString("text");//解析text
                Pattern pattern = Pattern.compile("eval\\((.*)\\)");
                Matcher matcher = pattern.matcher(text);
                // Any text containing eval(...) aborts the whole pass with an exception; cells
                // handled before it keep their rewritten text.
                if( matcher.find()){
                    throw new RuntimeException("存在XSS攻击，请检查设计页面");//拦截存在eval的情况
                }
                // Whitespace-only text is left untrimmed, so such a cell keeps its text.
                if(text.trim().length() > 0){
                    text = text.trim();
                }
                log.debug("param参数替换文本初始: " + text);
                if (text.contains("${param.")){
                    log.debug("param参数替换文本 = " + text);
                    //只保留${param.}的占位符交给freemarker解析，其余占位符临时替换
                    String replaced = text.replaceAll("\\$\\{","☯{").replaceAll("☯\\{param\\.","\\${param.");
                    // The request parameters are exposed under the single key "param", matching
                    // the ${param.x} form kept in the template.
                    Map<String,Object> param_p = new HashMap<>(5);
                    param_p.put("param",param);
                    String result = FreeMarkerUtils.renderTemplate(replaced,param_p).replaceAll("☯\\{","\\${");
                    // The cell is written only when rendering changed the trimmed text.
                    if(!result.equals(text)){
                        log.debug("param参数替换之后文本 = " + result);
                        cell.put("text",result);
                    }
                }
            }
        }
        return rows;
    }

    /**
     *  解析html文本表达式 使用length的输出字符串并=nil
     * @param cell JSONObject
     * @param text String
     */
    public static void wrapExpressionNullChecks(JSONObject cell, String text){
        // Runs only when the check pattern finds an expression in the text; otherwise the cell is
        // untouched.
        if (PatternConstants.EXPRESSION_CHECK_PATTERN.matcher(text).find()) {

            Matcher sqlMatcher = PatternConstants.EXPRESSION_PATTERN.matcher(text);
            StringBuffer sqlBuffer = new StringBuffer();
            int i = 0;
            //遍历匹配到的表达式，为其中的字段加上空值判断
            while (sqlMatcher.find()) {
                String str = sqlMatcher.group(1);
                boolean match_flag = false;
                Matcher matcher2_2 = PatternConstants.COLUMN_PATTERN.matcher(str);
                List<String> alertyExitColumn = new ArrayList<>();//已经处理过的字段不重复替换
                String strNew = str;
                while (matcher2_2.find()) {
                    //字段名在第2或第3个分组中
                    String column = (matcher2_2.group(2) != null ? matcher2_2.group(2) : matcher2_2.group(3));
                    if(OkConvertUtils.isNotEmpty(column) && !alertyExitColumn.contains(column)){//不重复处理
                        // Each {col} becomes a FreeMarker expression that yields the value when it
                        // is non-empty and 'nil' otherwise. For example, {amount} becomes
                        // {((amount!'')?length>0)?string((amount!''),'nil')}. String.replace
                        // covers every occurrence at once, so the list keeps each column from
                        // being processed twice.
                        strNew = strNew.replace("{"+  column + "}", "{((" + column + "!'')?length>0)?string((" + column + "!''),'nil')}");
                        alertyExitColumn.add(column);
                        match_flag = true;
                    }
                }
                if(match_flag){//表达式内部的字段都加了nil
                    // quoteReplacement keeps any '$' or '\' in the text literal instead of letting
                    // them be read as group references.
                    sqlMatcher.appendReplacement(sqlBuffer, Matcher.quoteReplacement(strNew));
                    i++;
                    continue;
                }
                sqlMatcher.appendReplacement(sqlBuffer, Matcher.quoteReplacement(str));
            }
            //把尾部的内容添加
            sqlMatcher.appendTail(sqlBuffer);
            // i counts the rewritten expressions; the cell text is replaced only when at least one
            // was rewritten.
            if(i > 0){//说明正则匹配成功
                log.debug("表达式替换后的文本：{}", sqlBuffer.toString());
                cell.put("text", sqlBuffer.toString());
            }

        }
    }

}
