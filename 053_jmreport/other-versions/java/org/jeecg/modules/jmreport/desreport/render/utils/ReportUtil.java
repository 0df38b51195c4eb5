/*
 * Static helpers that work on report-definition JSON and on query results. parseGroupColumns walks
 * each row's cells and turns cell text that calls group(, groupRight( or customGroup( into
 * GroupColumn descriptors. convertToJsonObjects turns raw result rows into maps with lower-cased
 * keys and string values. fillTemplateExpressions fills the display config, barcode list and
 * QR-code list by passing each expression through resolveExpression. replaceParamPlaceholders
 * renders ${param.*} placeholders in cell text with FreeMarker, and replaceCountNzExpressions
 * rewrites dataset placeholders inside countnz formulas. The methods keep no shared state and
 * change the JSON objects they are given in place.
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.model.ReportDbInfo;
import org.jeecg.modules.jmreport.desreport.render.model.GroupColumn;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.jeecg.modules.jmreport.desreport.util.RegexPatterns;

/**
 * <p>
 * 描述：报表工具类
 */
@Slf4j
public class ReportUtil {

    /**
     * 从rows中提取合并列属性GroupColumn对象
     * @param rows
     * @return
     */
    public static List<GroupColumn> parseGroupColumns(JSONObject rows) {
        // Results build up in the order the rows are iterated, and each row's cells stay in their
        // own order.
        List<GroupColumn> list = new LinkedList<GroupColumn>();
        // Each entry is one row of the definition. Values that are not JSON objects, such as
        // numeric metadata, fail the instanceof check below and are skipped.
        for (Map.Entry<String, Object> rowEntry : rows.entrySet()) {
            Object row = rowEntry.getValue();
            Object rowKey = rowEntry.getKey();
            // row为com.alibaba.fastjson2.JSONObject类型时，转换为有序的fastjson JSONObject
            if ("com.alibaba.fastjson2.JSONObject".equals(row.getClass().getName())) {
                // Serializing and re-parsing with OrderedField gives a fastjson 1 JSONObject that
                // keeps key order. Without it the instanceof check below would fail and the row
                // would be skipped.
                row = JSONObject.parseObject(JSONObject.toJSONString(row), Feature.OrderedField);
            }
            if (row instanceof JSONObject) {
                // In the pattern, group 1 captures the dataset code before the separator and group
                // 2 captures everything after it, up to a closing brace.
                List<GroupColumn> groupColumnList = parseGroupCells((JSONObject) row, rowKey, "\\{([a-zA-Z0-9_\\u4e00-\\u9fa5]+).(\\S+)}");
                if (OkConvertUtils.isNotEmpty(groupColumnList)) {
                    list.addAll(groupColumnList);
                }
            }
        }
        return list;
    }

    /**
     * 从cells中提取合并列属性GroupColumn对象
     * @param row
     * @param rowKey
     * @return
     */
    public static List<GroupColumn> parseGroupCells(JSONObject row, Object rowKey, String pattern) {
        List<GroupColumn> list = new LinkedList<GroupColumn>();
        // row的格式为 {"height":30,"cells":{"0":{"text":"{{gxlhzt.SCXH}}"}}}
        JSONObject cells = row.getJSONObject("cells");
        // When "cells" is absent, getJSONObject returns null and the instanceof test is false, so
        // the row adds nothing.
        if (cells instanceof JSONObject) {
            // cellEntity的格式是 "0":{"text":"{{gxlhzt.SCXH}}"}}
            for (Map.Entry<String, Object> cellEntity : cells.entrySet()) {
                // {"text":"{{gxlhzt.SCXH}}"}
                JSONObject cellObject = (JSONObject) cellEntity.getValue();
                if (OkConvertUtils.isNotEmpty(cellObject)) {
                    String cellText = cellObject.getString("text");
                    // A cell without a "sort" key is treated as ascending.
                    String sort = OkConvertUtils.getString(cellObject.getString("sort"), "asc");
                    if (OkConvertUtils.isNotEmpty(cellText)) {
                        // 查询{{ }} 里面的内容
                        String fieldName = RegexMatches.matchGroup(cellText, 2, pattern);
                        if (OkConvertUtils.isNotEmpty(fieldName)) {
                            // The three flags are plain substring tests on the extracted text.
                            // Cells that contain none of them are ordinary fields and produce no
                            // GroupColumn.
                            Boolean flag2 = fieldName.indexOf("groupRight(") != -1;
                            Boolean flag3 = fieldName.indexOf("group(") != -1;
                            Boolean flag4 = fieldName.indexOf("customGroup(") != -1;
                            if (flag2 || flag3|| flag4) {
                                GroupColumn groupColumn = new GroupColumn();
                                // Any ')' and '}' left on the function argument are stripped, so
                                // only the column name is kept.
                                String column = RegexMatches.matchFunctionGroup(fieldName, 2).replace(")", "").replace("}", "");
                                // 合并列后缀文本
                                String suffix = cellText.substring(cellText.lastIndexOf("}") + 1);
                                // cell的 text前缀为数据集code
                                String dataSetKey = RegexMatches.matchDefaultGroup(cellText, 1);
                                groupColumn.setDataSetKey(dataSetKey);
                                groupColumn.setColumn(column);
                                groupColumn.setSort(sort);
                                groupColumn.setSuffixText(suffix);
                                // The three checks run in order, so if several function names
                                // appear, customGroup beats right, and right beats up.
                                if (flag3) {
                                    groupColumn.setDirection("up");
                                }
                                if (flag2) {
                                    groupColumn.setDirection("right");
                                }
                                if (flag4){
                                    groupColumn.setDirection("customGroup");
                                }
                                // The whole row object is stored, together with its key, so later
                                // steps can find the row the group cell sits in.
                                groupColumn.setRow(row);
                                groupColumn.setRowKey(rowKey.toString());
                                String textOrders = cellObject.getString("textOrders");
                                // textOrders is copied only when the cell defines it, so otherwise
                                // the GroupColumn keeps its own value.
                                if (OkConvertUtils.isNotEmpty(textOrders)) {
                                    // GroupColumn.textOrders 保存单元格编辑顺序
                                    groupColumn.setTextOrders(textOrders);
                                }
                                list.add(groupColumn);
                            }
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * Matches the field exactly against each descriptor's column without its suffix. An empty list
     * gives false.
     */
    public static Boolean containsColumn(String field, List<GroupColumn> groupColumnList) {
        for(GroupColumn groupColumn : groupColumnList) {
            String column = groupColumn.getNoSuffixColumn();
            if (column.equals(field)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets every value to the string "0". Replacing the value of a key that already exists is not
     * a structural change, so the entry iteration continues.
     */
    public static void resetValues(Map<String, Object> map) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            map.put(entry.getKey(), "0");
        }
    }
    /**
     * 对查询结果数据的一些处理
     * 1.Clob、Blob、字节数组转换为字符串，日期类型格式化
     * 2.BigDecimal 转为普通字符串
     * 3.key转为小写
     */
    public static List<Map<String, Object>> convertToJsonObjects(List<Map<String, Object>> list) {
        // size() is called before the emptiness check, so the list passed in must not be null.
        log.debug("----------调用方法 coverToJSONObject----------"+ "lise size: " + list.size());

        //这里存放的是查询的返回结果
        List<Map<String, Object>> result = new ArrayList();
        if (OkConvertUtils.isNotEmpty(list)) {
            for (Map<String, Object> stringObjectMap : list) {
                JSONObject jsonObject = new JSONObject();
                stringObjectMap.forEach((key, value) -> {
                    // Values that OkConvertUtils treats as empty are stored as "" further down, so
                    // no key is dropped.
                    if (OkConvertUtils.isNotEmpty(value)) {
                        if (value instanceof Clob) {
                            value = JmReportUtil.clobToString((Clob) value);
                        } else if (value instanceof byte[]) {
                            // Byte arrays are decoded with the platform default charset, while the
                            // Blob branch below uses UTF-8 explicitly.
                            value = new String((byte[]) value);
                        } else if (value instanceof Blob) {
                            try {
                                if (value != null) {
                                    Blob valB = (Blob) value;
                                    // JDBC Blob positions start at 1. The length is cast to int,
                                    // so the whole Blob is read into one array.
                                    value = new String(valB.getBytes(1, (int) valB.length()), "UTF-8");
                                }
                            } catch (Exception e) {
                                // If reading fails, value is still the Blob, and its toString() is
                                // what gets stored.
                                e.printStackTrace();
                            }
                        }
                        // 如果是LocalDateTime类型，转换为格式化的字符串
                        else if (value instanceof LocalDateTime) {
                            value = JmReportUtil.formatLocalDateTime((LocalDateTime) value);
                        }else if (value instanceof Timestamp) {
                            Timestamp timestamp = (Timestamp) value;
                            value = JmReportUtil.formatLocalDateTime(timestamp.toLocalDateTime());
                        }else if (value instanceof BigDecimal){
                            BigDecimal bigDecimal = (BigDecimal) value;
                            // toPlainString avoids exponent notation. For example, 1E+3 becomes
                            // "1000".
                            value = bigDecimal.toPlainString();
                        }

                        // Keys are lower-cased. Two columns that differ only in case collapse into
                        // one key, and the one iterated last wins.
                        jsonObject.put(key.toLowerCase(), value.toString());
                    } else {
                        jsonObject.put(key.toLowerCase(), "");
                    }
                });
                result.add(jsonObject);
            }
        }
        return result;
    }

    /**
     * Changes json in place and returns the same instance. dataList maps dataset codes to
     * ReportDbInfo.
     */
    public static JSONObject fillTemplateExpressions(Map<String, Object> dataList, JSONObject json) {
        JSONObject config = json.getJSONObject("displayConfig");
        if (config != null) {
            for (String key : config.keySet()) {
                // Every displayConfig entry must be an object. Both its text and its
                // barcodeContent go through resolveExpression, and a missing value stays null.
                JSONObject temp = config.getJSONObject(key);
                /**
                 * 文本代替
                 */
                String textExp = temp.getString("text");
                String textContent = resolveExpression(dataList, textExp);
                temp.put("text", textContent);
                /**
                 * 条形码代替
                 */
                String barcodeContentExp = temp.getString("barcodeContent");
                String barcodeContent = resolveExpression(dataList, barcodeContentExp);
                temp.put("barcodeContent", barcodeContent);
            }
        }
        JSONArray barcodeList = json.getJSONArray("barcodeList");
        if (barcodeList != null && barcodeList.size() > 0) {
            for (int i = 0; i < barcodeList.size(); i++) {
                JSONObject temp = barcodeList.getJSONObject(i);
                String jsonString = temp.getString("jsonString");
                // The barcode settings are stored as a JSON string. They are parsed, updated and
                // serialized back into "jsonString".
                JSONObject barCodeJson = JSONObject.parseObject(jsonString);
                String barcodeContentExp = barCodeJson.getString("barcodeContent");
                String barcodeContent = resolveExpression(dataList, barcodeContentExp);
                barCodeJson.put("barcodeContent", barcodeContent);
                temp.put("jsonString", barCodeJson.toJSONString());
            }
        }
        JSONArray qrcodeList = json.getJSONArray("qrcodeList");
        if (qrcodeList != null && qrcodeList.size() > 0) {
            for (int i = 0; i < qrcodeList.size(); i++) {
                JSONObject temp = qrcodeList.getJSONObject(i);
                String jsonString = temp.getString("jsonString");
                // QR-code entries work the same way, except that the field resolved is "text".
                JSONObject qrCodeJson = JSONObject.parseObject(jsonString);
                String textExp = qrCodeJson.getString("text");
                String textContent = resolveExpression(dataList, textExp);
                qrCodeJson.put("text", textContent);
                temp.put("jsonString", qrCodeJson.toJSONString());
            }
        }
        return json;
    }
    /**
     * 解析表达式
     * @param dataList
     * @param express
     * @return
     */
    private static String resolveExpression(Map<String, Object> dataList, String express){
        // Null or empty expressions are returned unchanged.
        if(express!=null && !"".equals(express)){
            express = express.trim();
            //表达式进行正则解析
            String reg = "^\\$\\{([0-9a-zA-z_]+)\\.([0-9a-zA-z_]+)}$";
            Pattern pattern = Pattern.compile(reg);
            Matcher matcher = pattern.matcher(express);
            if(matcher.find()){
                String dbCode = matcher.group(1);
                String fieldName = matcher.group(2);
                // Every value in dataList is cast to ReportDbInfo. An unknown code resolves to "".
                ReportDbInfo info = (ReportDbInfo) dataList.get(dbCode);
                if(info==null){
                    return "";
                }
                List<Map<String,Object>> list = info.getList();
                if(OkConvertUtils.isNotEmpty(list)){
                    // Only the first row of the dataset is used.
                    Object content = list.get(0).get(fieldName);
                    if(content==null){
                        return "";
                    }
                    return content.toString();
                }
            }
        }
        // This is reached when nothing matched or the dataset has no rows, and returns the trimmed
        // expression itself.
        return express;
    }



    public static void main(String[] args) {
    }

    /**
     * 打印参数替换等其他替换
     *
     * @param json       报表定义json
     * @param paramsJson 参数信息
     */
    public static JSONObject replaceParamPlaceholders(JSONObject json,JSONObject paramsJson) {
        // "rows" must be present. The loop visits every row key and skips the metadata keys listed
        // below.
        JSONObject rowJsons = json.getJSONObject("rows");
        Iterator<String> rows = rowJsons.keySet().iterator();
        while (rows.hasNext()){
            String row = rows.next();
            if("cells".equals(row) || "isDrag".equals(row)  || "len".equals(row) || "NaN".equals(row)){
                continue;
            }
            JSONObject jsonObject = rowJsons.getJSONObject(row);
            JSONObject cellJson = jsonObject.getJSONObject("cells");
            if(cellJson == null){
                continue;
            }
            Iterator<String> cells = cellJson.keySet().iterator();
            while (cells.hasNext()){
                String cell= cells.next();
                // Cell key "-1" is skipped along with the row metadata.
                if("-1".equals(cell)){
                    continue;
                }
                JSONObject cellTextJson =cellJson.getJSONObject(cell);
                if(cellTextJson.containsKey("text")){
                    String cellText = cellTextJson.getString("text");
                    //检测eval后括号内的正则内容
                    Pattern pattern = Pattern.compile("eval\\((.*)\\)");
                    Matcher matcher = pattern.matcher(cellText);
                    if (matcher.find()) {
                        throw new RuntimeException("存在XSS攻击，请检查设计页面");
                    }
                    // Only non-blank text is trimmed, so blank text stays as it is.
                    if(cellText.trim().length()>0){
                        cellText = cellText.trim();
                    }
                    log.debug("param参数替换文本初始: "+cellText);
                    if(cellText.contains("${param.")){
                        log.debug("param参数替换文本 = "+cellText);
                        /**
                         * 文本中可能存在多个
                         * ${param.param1}和${param.param2}
                         */
                        String textDate = cellText;
                        // Every "${" is first masked with a marker, then only "${param." is
                        // unmasked. This way FreeMarker evaluates only the param placeholders, for
                        // example "${param.a} ${ds.b}", and leaves the others as literal text.
                        textDate = textDate.replaceAll("\\$\\{", "☯{");
                        textDate = textDate.replaceAll("☯\\{param\\.", "\\${param.");
                        Map<String, Object> map = new HashMap<>(5);
                        // The model's single key "param" lets ${param.x} resolve to paramsJson's
                        // x.
                        map.put("param",paramsJson);
                        textDate = FreeMarkerUtils.renderString(textDate, map);
                        // Restores the masked placeholders so dataset expressions survive
                        // rendering.
                        textDate = textDate.replaceAll("☯\\{", "\\${");
                        // The cell is written back only when rendering changed the text.
                        if(!textDate.equals(cellText)){
                            log.debug("param参数替换之后文本 = "+textDate);
                            cellTextJson.put("text", textDate);
                        }
                    }
                }
            }
        }
        return json;
    }

    /**
     * 将表达式中countnz内的{数据集字段}替换为{((数据集字段!'')?length>0)?string((数据集字段!''),'nil')}格式
     */
    public static void replaceCountNzExpressions(JSONObject cellTextJson,String cellText) {
        // Nothing happens unless the FORMULA pattern finds a match. The text is rewritten one
        // COUNTNZ match at a time.
        if (RegexPatterns.FORMULA.matcher(cellText).find()) {
            Matcher countNzMatcher = RegexPatterns.COUNTNZ.matcher(cellText);
            // appendReplacement and appendTail need a StringBuffer.
            StringBuffer modifiedText = new StringBuffer();
            //countnz里面可能有个多个数据集编码需要替换，默认未更改
            boolean modified = false;
            while (countNzMatcher.find()) {
                String countNzExpr = countNzMatcher.group(1);
                Matcher dataSetMatcher = RegexPatterns.PLACEHOLDER.matcher(countNzExpr);
                List<String> textList = new ArrayList();
                //每个表达式countNz中，是否已替换，默认未更改
                boolean replaceText = false;
                String modifiedCountNzExpr = countNzExpr;
                while (dataSetMatcher.find()) {
                    // The placeholder text comes from group 2, or from group 3 when group 2 did
                    // not take part.
                    String text = dataSetMatcher.group(2) != null ? dataSetMatcher.group(2) : dataSetMatcher.group(3);
                    if (OkConvertUtils.isNotEmpty(text) && !textList.contains(text)) {
                        //可能把countnz中重复的数据集编码里面加{}的全部替换掉
                        modifiedCountNzExpr = modifiedCountNzExpr.replace("{" + text + "}", "{((" + text + "!'')?length>0)?string((" + text + "!''),'nil')}");
                        textList.add(text);
                        replaceText = true;
                    }
                }
                if (replaceText) {
                    // 如果有匹配的占位符，修改报表text为countnz(${XXX})
                    countNzMatcher.appendReplacement(modifiedText, Matcher.quoteReplacement(modifiedCountNzExpr));
                    // 标志为已经修改
                    modified = true;
                } else {
                    // 如果没有匹配的占位符，保持原文本不变
                    countNzMatcher.appendReplacement(modifiedText, Matcher.quoteReplacement(countNzExpr));
                }
            }
            // appendTail adds the text after the last match. The cell is updated only if at least
            // one countnz expression changed.
            countNzMatcher.appendTail(modifiedText);
            if (modified) {
                log.debug("表达式替换后的文本：{}", modifiedText.toString());
                cellTextJson.put("text",modifiedText.toString());
            }
        }
    }

}
