/*
 * Parses report cell formulas such as =DBSUM(dataset.field), and likewise DBMAX, DBMIN and
 * DBAVERAGE in upper or lower case, then produces their aggregate values. The values come either
 * from SQL built around the dataset query or from rows aggregated in memory. collectFromRows
 * gathers distinct formulas from the sheet JSON. Each is filled by fillValueByExpData or
 * calcValueByList, or, when its field matches RegexPatterns.DYNAMIC, by getGroupFullSql plus
 * fillGroupValuesBySqlResult or by calcGroupValuesByList. getExpMapByList then maps formula text,
 * and text@groupKey, to result strings.
 */
package org.jeecg.modules.jmreport.desreport.model;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.RenderUtil;
import org.jeecg.modules.jmreport.desreport.util.RegexPatterns;

@Data
public class JmExpression {
    /**
     * 正则表达式
     */
    public static final String REGEX = "^=${expression}\\((.*)\\.(.*)\\)$";

    /**
     * 类型表达式
     */
    public static final String[] EXP_TYPES = {"DBSUM", "DBMAX", "DBMIN", "DBAVERAGE", "dbsum", "dbmax", "dbmin", "dbaverage"};

    /**
     * 替换的字符
     */
    public static final String REPLACE_STR = "${expression}";

    /**
     * 表达式本身
     */
    private String text;

    /**
     * 表达式的值
     */
    private String value;

    /**
     * 表达式的函数类型 DBSUM(求和)、DBMAX(最大值)、DBMIN(最小值)、DBAVERAGE(平均值)
     */
    private String type;

    /**
     * 数据集编码
     */
    private String dbCode;

    /**
     * 数据集中的数据库字段名称
     */
    private String field;

    /**
     * 是否是分组右侧表达式
     */
    private boolean groupRight;
    /**
     * 分组右侧对应的数据库字段
     */
    private List<String> groupRightFields = new ArrayList<>();
    /**
     * 不同分组值对应表达式计算结果
     * KEY：由各groupRightFields字段取值组成
     * VALUE：表达式计算结果字符串
     */
    private Map<String, String> groupValues = new LinkedHashMap<>();

    public JmExpression() {
    }

    /**
     * Leaves type null when no function name matches; collectFromRows relies on that null to
     * discard formulas that are not aggregates.
     */
    public JmExpression(String text) {
        this.text = text;
        this.value = "";
        for (int i = 0; i < EXP_TYPES.length; i++) {
            String tempType = EXP_TYPES[i];
            // Requiring an index above 0 skips a match at position 0; formulas start with "=", so
            // the name normally sits at index 1 or later. Uppercase names are tried before
            // lowercase ones.
            if (text.indexOf(tempType) > 0) {
                //去除#{XX.XX}或${XX.XX}的包裹符号
                if (OkConvertUtils.isNotEmpty(text) && (text.contains("#{") || text.contains("${"))) {
                    // Only the local copy is unwrapped, so "=DBSUM(${ds.amt})" is matched as
                    // "=DBSUM(ds.amt)" while this.text keeps the wrapped form used as the map key
                    // in getExpMapByList.
                    text = text.replaceAll("[#$]\\{|\\}","");
                }
                // Both groups are greedy, so the last dot splits dataset from field:
                // "=DBSUM(a.b.c)" gives dbCode "a.b" and field "c".
                String regexTemp = REGEX.replace(REPLACE_STR, tempType);
                Pattern r = Pattern.compile(regexTemp);
                Matcher m = r.matcher(text);
                if (m.find()) {
                    this.type = tempType;
                    this.dbCode = m.group(1);
                    this.field = m.group(2);
                    Matcher dynamicMatcher = RegexPatterns.DYNAMIC.matcher(this.field);
                    // A matching field is replaced by its trimmed inner capture and marks the
                    // formula as group-right; groupRightFields is not filled here and must be set
                    // before the group methods run.
                    if (dynamicMatcher.matches()) {
                        this.field = dynamicMatcher.group(1).trim();
                        this.groupRight = true;
                    }
                    break;
                }
            }
        }
    }

    /**
     * 获取完整的SQL
     * @param metaSql 原始SQL语句
     * @param condition 页面输入的查询参数
     */
    public String getFullSql(String metaSql, String condition) {
        // The aggregate column is aliased askey, the name fillGroupValuesBySqlResult reads back.
        String key = "askey";
        String fullSql = "";
        // Upper-casing lets lowercase formulas reuse EXP_TYPES entries 0–3.
        String type = this.type.toUpperCase();
        if (EXP_TYPES[0].equals(type)) {
            fullSql = ("SELECT sum(" + this.field + ") " + key + " from ( " + metaSql + " )");
        } else if (EXP_TYPES[1].equals(type)) {
            fullSql = ("SELECT max(" + this.field + ") " + key + " from ( " + metaSql + " )");
        } else if (EXP_TYPES[2].equals(type)) {
            fullSql = ("SELECT min(" + this.field + ") " + key + " from ( " + metaSql + " )");
        } else if (EXP_TYPES[3].equals(type)) {
            fullSql = ("SELECT avg(" + this.field + ") " + key + " from ( " + metaSql + " )");
        }
        // The alias is appended directly after the subquery's closing parenthesis, giving "( ...
        // )jeecg_rp_temp".
        fullSql = (fullSql + "jeecg_rp_temp");
        if (condition != null && !"".equals(condition)) {
            condition = condition.trim();
            // A leading AND, in any case and as a whole word, is dropped so the condition can
            // follow WHERE: " and a=1" becomes "a=1", and a bare "and" adds no WHERE at all.
            condition = condition.replaceFirst("(?i)^and\\b", "").trim();
            if (!condition.isEmpty()) {
                fullSql += " where " + condition;
            }
        }
        return fullSql;
    }

    /**
     * 收集cells中的所有表达式，结果去除相同表达式
     */
    public static List<JmExpression> collectFromRows(JSONObject rows) {
        List<JmExpression> list = new ArrayList<>();
        if (rows == null) {
            return list;
        }
        List<String> texts = new ArrayList<>();
        // Rows are the values of the JSON object; entries without a cells object are skipped.
        for (Iterator<Object> rowIterator = rows.values().iterator(); rowIterator.hasNext();) {
            Object rowObj = rowIterator.next();
            if (rowObj instanceof JSONObject && ((JSONObject)rowObj).containsKey("cells")) {
                JSONObject cells = ((JSONObject)rowObj).getJSONObject("cells");
                for (Iterator<Object> cellIterator = cells.values().iterator(); cellIterator.hasNext();) {
                    Object cellObj = cellIterator.next();
                    if (!(cellObj instanceof JSONObject)) {
                        continue ;
                    }
                    String text = ((JSONObject)cellObj).getString("text");
                    // Dedup uses the trimmed text, so a formula repeated across cells is parsed
                    // and queried once; texts records only formulas that parsed to a type.
                    if (text != null && text.trim().startsWith("=") && !texts.contains(text.trim())) {
                        JmExpression exp = new JmExpression(text.trim());
                        if (exp.getType() != null) {
                            texts.add(text.trim());
                            list.add(exp);
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * 将表达式列表转为MAP
     */
    public static Map getExpMapByList(List<JmExpression> expList) {
        Map map = new HashMap<>(5);
        for (JmExpression exp : expList) {
            if (exp.isGroupRight()) {
                String groupExpText = exp.getText();
                // The lowercase variant lets a cell written as =dbsum(...) find a value computed
                // for =DBSUM(...); replace changes every occurrence of the type string in the
                // text.
                String groupExpTextLower = OkConvertUtils.isNotEmpty(exp.getType()) ? exp.getText().replace(exp.getType(), exp.getType().toLowerCase()) : exp.getText();
                //分组右侧表达式，使用【表达式@group取值组合】KEY-VAL形式放入MAP
                exp.getGroupValues().forEach((groupKey, groupValue) -> {
                    // For group key k the map key is text + "@" + k, built by getGroupExpKey.
                    map.put(getGroupExpKey(groupExpText, groupKey), groupValue);
                    map.put(getGroupExpKey(groupExpTextLower, groupKey), groupValue);
                });
            } else {
                // When the type is already lowercase, the second put rewrites the same key with
                // the same value.
                map.put(exp.getText(), exp.getValue());
                // 同时添加函数类型为小写的key，以应对不同写法的简单表达式
                if (OkConvertUtils.isNotEmpty(exp.getType())) {
                    map.put(exp.getText().replace(exp.getType(), exp.getType().toLowerCase()), exp.getValue());
                }
            }
        }
        return map;
    }

    /**
     * 将数据库统计后的数据赋值给value
     */
    public boolean fillValueByExpData(Map<String, Object> expData) {
        // Returns false and leaves value untouched when data for this type or field is missing,
        // and true once value is set.
        if (expData == null || expData.isEmpty() || this.type == null || this.field == null) {
            return false;
        }
        // expData is nested: function type, matched ignoring case, maps to a map from field to
        // aggregate.
        Object array = getIgnoreCase(expData, this.type);
        if (!(array instanceof Map)) {
            return false;
        }
        //忽略大小写获取字段值
        Object value = getIgnoreCase((Map) array, this.field);
        if (value == null) {
            return false;
        }
        BigDecimal number = toNumber(value);
        // Numbers are written in plain notation, so 1E+3 becomes "1000"; non-numeric values keep
        // their toString.
        this.value = number != null ? number.toPlainString() : value.toString();
        return true;
    }

    /**
     * value is the output and is reset first, so it stays "" when no row yields a number.
     */
    public void calcValueByList(List<Map<String, Object>> dataList) {
        this.value = "";
        if (dataList == null || dataList.isEmpty() || this.type == null || this.field == null) {
            return;
        }
        BigDecimal sum = BigDecimal.ZERO;
        BigDecimal max = null;
        BigDecimal min = null;
        int count = 0;
        for (Map<String, Object> row : dataList) {
            if (row == null) {
                continue;
            }
            // Null, blank or unparseable field values are skipped and not counted, so they don't
            // lower an average.
            BigDecimal number = toNumber(getIgnoreCase(row, this.field));
            if (number == null) {
                continue;
            }
            sum = sum.add(number);
            max = max == null || number.compareTo(max) > 0 ? number : max;
            min = min == null || number.compareTo(min) < 0 ? number : min;
            count++;
        }
        if (count == 0) {
            return;
        }
        String type = this.type.toUpperCase();
        if (EXP_TYPES[0].equals(type)) {
            this.value = sum.toPlainString();
        } else if (EXP_TYPES[1].equals(type)) {
            this.value = max.toPlainString();
        } else if (EXP_TYPES[2].equals(type)) {
            this.value = min.toPlainString();
        } else if (EXP_TYPES[3].equals(type)) {
            // The average is rounded to 6 decimals HALF_UP, then trailing zeros are stripped:
            // values 1, 2, 2 give 5/3 = "1.666667", and values 2 and 4 give "3".
            this.value = sum.divide(BigDecimal.valueOf(count), 6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        }
    }

    /**
     * 获取做关联的key
     */
    public static String getGroupExpKey(String text, String groupKey) {
        return text + "@" + groupKey;
    }

    /**
     * 获取分组表达式的完整SQL
     */
    public String getGroupFullSql(String metaSql, String condition) {
        // With groupRightFields [region] and DBSUM(amt), the result is "SELECT region,sum(amt)
        // askey from ( ... )jeecg_rp_temp group by region", with any WHERE placed before GROUP BY.
        String groupColumns =  String.join(",", groupRightFields);
        String fullSql = getFullSql(metaSql, condition);
        // This splice depends on getFullSql output starting with "SELECT ".
        return "SELECT " + groupColumns + "," + fullSql.substring("SELECT ".length()) + " group by " + groupColumns;
    }

    /**
     * 填充数据库分组聚合结果到 groupValues
     */
    public void fillGroupValuesBySqlResult(List<Map<String, Object>> rows) {
        // Clearing first means a null result leaves no stale groups.
        groupValues.clear();
        if (rows == null) {
            return;
        }
        for (Map<String, Object> row : rows) {
            Object value = getIgnoreCase(row, "askey");
            BigDecimal number = toNumber(value);
            // Keys come from the same RenderUtil.buildRowKey call used in calcGroupValuesByList,
            // so both paths key groups alike; a repeated key overwrites the earlier value.
            String groupKey = RenderUtil.buildRowKey(row, groupRightFields);
            groupValues.put(groupKey, number != null ? number.toPlainString() : (value == null ? "" : value.toString()));
        }
    }

    /**
     * 基于数据行集合计算分组聚合结果
     */
    public void calcGroupValuesByList(List<Map<String, Object>> dataList) {
        // With no group fields nothing is computed and groupValues stays empty.
        groupValues.clear();
        if (dataList == null || groupRightFields.isEmpty()) {
            return;
        }
        // The LinkedHashMap keeps groups in first-seen row order, which the linked groupValues
        // preserves.
        Map<String, List<Map<String, Object>>> groupRows = new LinkedHashMap<>();
        for (Map<String, Object> row : dataList) {
            if (row == null) {
                continue;
            }
            String groupKey = RenderUtil.buildRowKey(row, groupRightFields);
            groupRows.computeIfAbsent(groupKey, key -> new ArrayList<>()).add(row);
        }
        groupRows.forEach((groupKey, rows) -> {
            // calcValueByList writes into this.value, which is read straight back as the group
            // result; value is cleared afterwards so the last group's number does not remain as
            // the ungrouped value.
            calcValueByList(rows);
            groupValues.put(groupKey, value);
        });
        this.value = "";
    }

    /**
     * The exact key is tried first; otherwise the first key that is equal ignoring case, in the
     * map's iteration order, wins. A key that is present with a null value returns null without
     * scanning.
     */
    private static Object getIgnoreCase(Map<String, Object> map, String key) {
        if (map.containsKey(key)) {
            return map.get(key);
        }
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (key.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static BigDecimal toNumber(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal)value;
        }
        // Thousand separators are removed before parsing, so "1,234.50" becomes 1234.50;
        // whitespace-only input gives null.
        String str = value.toString().replace(",", "").trim();
        if (str.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(str);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
