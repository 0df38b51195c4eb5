/*
 * Provides static helpers for report design and rendering. The central path prepares report SQL:
 * it drops a trailing semicolon, screens the text through SqlInjectionUtil, and fills #{...}
 * system values from the token client. It then turns configured ${...} request parameters into
 * named bind placeholders, cuts out conditions whose parameters stay unfilled, and tidies the
 * leftover 1=1 terms. Other helpers call outside HTTP APIs with token, tenant and session headers,
 * check callback hosts and downloaded images, format numbers, dates, colours and cell formulas,
 * build INSERT scripts from getters, and fit images into cells. The token client and base config
 * are Spring beans looked up on first use and cached in static fields shared by every caller.
 */
package org.jeecg.modules.jmreport.desreport.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.compress.utils.IOUtils;
import org.jeecg.modules.jmreport.api.data.IDataSetFactory;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.JmReportCommonUtils;
import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.NumberFormatUtil;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.SqlInjectionUtil;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.dyndb.query.QueryConditionBuilder;
import org.jeecg.modules.jmreport.dyndb.util.DbSqlUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.CollectionUtils;

/**
 * 积木报表设计器工具类
 */
@Slf4j
public class JmReportUtil {

    /**
     * token client
     */
    private static JmReportTokenClient tokenClient;

    /**
     * 报表配置类
     */
    private static JmReportBaseConfig baseConfig;

    /**
     * 报表名称中不允许出现的特殊字符
     */
    private static final Pattern illegalNamePattern = Pattern.compile("['\"\u201C\u201D$#<>{}\\\\]");

    /**
     * Each keyword is padded with spaces so it can be concatenated directly between SQL fragments
     * without extra spacing.
     */
    public static final String WHERE = " where ";
    public static final String AND = " and ";
    public static final String OR = " or ";
    public static final String ZERO = "0";

    /**
     * Airag flow相关类是否可用
     */
    public static Boolean airagAvailable = false;

    static {
        // Class.forName loads and initialises each class; the flag turns true only when all three
        // load, because the first ClassNotFoundException skips the assignment below.
        try {
            Class.forName("org.jeecg.modules.airag.app.controller.AiragAppController");
            Class.forName("org.jeecg.modules.airag.flow.context.JeecgFlowContext");
            Class.forName("org.jeecg.modules.airag.flow.entity.AiragFlow");
            airagAvailable = true;
        } catch (Exception ignored) {
            // Airag模块未加载
        }
    }

    /**
     * List集合是否不为空
     */
    public static boolean isNotEmptyList(List list) {
        // A null list and a list of size zero both count as empty.
        return list != null && list.size() > 0;
    }

    /**
     * 按数字升序排序 json数据
     * json的key是字符串，取值后再转换为int按升序排序
     *
     * @param rowJson
     * @return
     */
    public static JSONObject sortRowJsonByIndex(JSONObject rowJson) {
        // A null row object gives null back rather than an empty object.
        if (rowJson == null) {
            return null;
        }

        // Collects the row keys as integers, skipping empty keys and the "NaN", "len" and "cells"
        // entries; every other key must parse as an int, or parseInt throws.
        List<Integer> list = new ArrayList<>();
        Iterator rowI = rowJson.keySet().iterator();
        while (rowI.hasNext()) {
            String row = (String) rowI.next();
            if (OkConvertUtils.isNotEmpty(row)&&!"NaN".equals(row)&&!"len".equals(row)&&!"cells".equals(row)){
                list.add(Integer.parseInt(row));
            }
        }
        // Sorting numerically matters because plain string order of keys "1", "10", "2" would put
        // 10 before 2; here the order becomes 1, 2, 10.
        Collections.sort(list);
        JSONArray jsonArray = new JSONArray();
        // Passing true makes the fastjson object keep insertion order, so the numeric sort
        // survives in the returned object.
        JSONObject rowJsonObject = new JSONObject(true);
        for (Integer integer : list) {
            JSONObject jsonObject = rowJson.getJSONObject(String.valueOf(integer));
            jsonArray.add(jsonObject);
            rowJsonObject.put(String.valueOf(integer), jsonObject);
            jsonObject = null;
        }
        // The result is a new object holding only the numeric keys; the skipped keys such as "len"
        // and "cells" are not copied over.
        return rowJsonObject;
    }
    
    /**
     * 规范化查询结果行数据
     * 处理Clob、Blob、字节数组、日期时间等特殊类型转换，统一字段名小写
     *
     * @param list 原始查询结果列表
     * @return 规范化后的结果列表，输入为空时返回null
     */
    public static List<Map<String, Object>> normalizeResultRows(List<Map<String, Object>> list) {
        // Null or empty input returns null rather than an empty list, so callers must check for
        // null.
        if (OkConvertUtils.isEmpty(list)) {
            return null;
        }

        List<Map<String, Object>> select = new ArrayList<>();
        // 遍历每一行数据并处理特殊字段类型
        for (Map<String, Object> row : list) {
            // Null rows are dropped, so the output can be shorter than the input.
            if (row == null) {
                continue;
            }
            // LinkedHashMap keeps the column order of the source row.
            Map resultMap = new LinkedHashMap<>(5);
            //获取key集合
            Set<String> keySet = row.keySet();
            for (String key : keySet) {
                Object val = row.get(key);
                // 处理Clob类型，转换为String
                if (val instanceof Clob) {
                    // Clob text is read through clobToString, which gives "" if reading fails.
                    val = clobToString((Clob) val);
                } else if (val instanceof byte[]) {
                    // 处理byte[]类型，转换为String
                    val = new String((byte[]) val);
                } else if (val instanceof Blob) {
                    // 处理Blob类型，转换为String
                    try {
                        if (val != null) {
                            // JDBC Blob positions start at 1, so getBytes(1, length) reads the
                            // whole value; the length is cast to int and the bytes are decoded as
                            // UTF-8. If reading fails, the stack trace is printed and the original
                            // Blob stays as the value.
                            val = new String((((Blob) val).getBytes(1, (int) ((Blob) val).length())), "UTF-8");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (val instanceof LocalDateTime) {
                    // LocalDateTime values become "yyyy-MM-dd HH:mm:ss" text, so fractional
                    // seconds are dropped.
                    val = formatDateTime((LocalDateTime) val);
                } else if (val instanceof Timestamp) {
                    // A Timestamp is turned into local date-time before formatting, giving the
                    // same text form as LocalDateTime columns.
                    Timestamp timestamp = (Timestamp) val;
                    LocalDateTime local = timestamp.toLocalDateTime();
                    val = formatDateTime(local);
                }
                //字段名统一转小写
                String newKey = key.toLowerCase();
                // 以 .0 结尾的值转为字符串
                if (val != null && val.toString().matches("^[\\s\\S]*\\.0+$")) {
                    // Any value whose text ends in a dot followed only by zeros is stored as its
                    // string form, so a BigDecimal 12.00 stays "12.00" and a Double 3.0 stays
                    // "3.0" instead of remaining numbers.
                    val = val.toString();
                }
                // Keys are lower-cased, so two columns whose names differ only by case end up as
                // one key and the later column's value wins.
                resultMap.put(newKey, val);
            }
            select.add(resultMap);
        }
        return select;
    }

    /**
     * Convert Clob object to String
     * 将Clob类型转换为字符串表示
     *
     * @param clob Clob对象
     * @return 转换后的字符串，异常时返回空字符串
     */
    public static String clobToString(Clob clob) {
        // This empty string is what the caller gets back when an IOException or SQLException
        // occurs.
        String clobStr = "";
        try {
            Reader inStream = clob.getCharacterStream();
            // The buffer is sized to the Clob length cast to int, so the whole value is read in
            // one array.
            char[] c = new char[(int) clob.length()];
            int len = 0, n;
            // A single read may return fewer characters than asked, so the loop keeps reading
            // until the buffer is full or the stream returns -1.
            while (len < c.length && (n = inStream.read(c, len, c.length - len)) != -1) {
                len += n;
            }
            // Only the characters actually read are used, so a short stream gives a shorter string
            // instead of trailing null characters.
            clobStr = new String(c, 0, len);
            // The reader is closed only on the success path; after an exception it is left to the
            // driver.
            inStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return clobStr;
    }

    /**
     * A dictionary's SQL with the logged-in user's system values in place (as prepareSql does for
     * the report's SQL).
     */
    public static String replaceSqlSystemVariables(String sql) {
        // Goes through prepareSql, so empty SQL throws, a trailing semicolon is dropped, #{...}
        // values are filled from the user and default system values, and remaining ${...}
        // fragments are cut out.
        return prepareSql(sql, getSystemParam());
    }

    /**
     * 添加参数值（如果已存在则加随机字符避免冲突）
     */
    private static void appendSqlParam(String type, Object value, String dataBase, StringBuffer sb, 
            Map<String, Object> sqlParamsMap, String field, String dbParamType) {
        // When the name is already bound, five random lowercase letters are appended, for example
        // "age" becoming "ageqwert". This lets a range filter bind both its begin and end values
        // on the same column.
        if (sqlParamsMap.containsKey(field)) {
            field = field + randomLetters(5);
        }
        // The placeholder syntax is chosen by QueryConditionBuilder from the database type, widget
        // type and dbParamType; the value goes into sqlParamsMap under the same possibly-suffixed
        // name.
        QueryConditionBuilder.appendParamPlaceholder(sb, dataBase, type, dbParamType, field);
        sqlParamsMap.put(field, value);
    }

    /**
     * 拼接查询条件
     */
    public static boolean appendQueryCondition(String dbCode, String dataBase, JmReportDbField item, 
            JSONObject params, StringBuffer sb, Map<String, Object> sqlParamsMap, 
            String dbParamType, boolean izExitEnd) {
        // izExitEnd tells whether earlier conditions were already written into sb; the method
        // returns the updated flag so the caller can chain it across fields.
        String field = item.getFieldName();
        // 如果是文件库dataBase的话，field使用真实字段名
        if ("FILES".equals(dataBase)) {
            // For the FILES data source the physical column name is used when one is set, falling
            // back to the logical field name.
            field = OkConvertUtils.getString(item.getFieldNamePhysics(), field);
        }
        // Request parameters are keyed by data source code plus two underscores, so field "age" of
        // source "ds1" is read from "ds1__age", and ranges from "ds1__age_begin" and
        // "ds1__age_end".
        String paramKey = dbCode + "__" + item.getFieldName();
        String type = item.getWidgetType();
        String condition = "";
        // A leading " AND " is added only when something was already written, so the first
        // condition needs no connector.
        if (izExitEnd) {
            condition = " AND ";
        }
        // 1.范围查询
        if (JmConst.QUERY_MODE_RANGE.equals(item.getSearchMode())) {
            //1.1范围开始
            Object valueBegin = params.get(paramKey + "_begin");
            // The begin bound is applied only when the value is present and its text is not empty;
            // it writes "field>=" plus a bound placeholder.
            if (valueBegin != null) {
                String beginText = valueBegin.toString();
                if (!"".equals(beginText)) {
                    sb.append(condition + field + ">=");
                    appendSqlParam(type, valueBegin, dataBase, sb, sqlParamsMap, field, dbParamType);
                    // The connector is set here so that an end bound following a begin bound is
                    // joined with AND even if izExitEnd started false.
                    condition = " AND ";
                    izExitEnd = true;
                }
            }
            //1.2范围结束
            Object valueEnd = params.get(paramKey + "_end");
            // The end bound writes "field<=" plus its own placeholder; when both bounds are given,
            // appendSqlParam suffixes the second name to avoid a clash.
            if (valueEnd != null) {
                String endText = valueEnd.toString();
                if (!"".equals(endText)) {
                    sb.append(condition + field + "<=");
                    appendSqlParam(type, valueEnd, dataBase, sb, sqlParamsMap, field, dbParamType);
                    izExitEnd = true;
                }
            }
        } else {// 2.普通模式
            // In normal mode a single value under the plain key is matched; a null or empty value
            // adds nothing and leaves the flag unchanged.
            Object value = params.get(paramKey);
            if (value != null) {
                String valueText = value.toString();
                if (!"".equals(valueText)) {
                    sb.append(condition);

                    // Oracle and Postgres date widgets write "field=" with a typed placeholder.
                    // The widget type is passed to the placeholder builder instead of going
                    // through buildCondition, and it is read with toLowerCase, so it must be
                    // non-null here.
                    if (DbSqlUtils.isOracle(dataBase) && type.toLowerCase().indexOf("date") >= 0) {
                        sb.append(field + "=");
                        if (sqlParamsMap.containsKey(field)) {
                            field = field + randomLetters(5);
                        }
                        QueryConditionBuilder.appendParamPlaceholder(sb, dataBase, type, dbParamType, field);
                        sqlParamsMap.put(field, value);
                    }else if (DbSqlUtils.isPostgres(dataBase) && type.toLowerCase().indexOf("date") >= 0) {
                        sb.append(field + "=");
                        if (sqlParamsMap.containsKey(field)) {
                            field = field + randomLetters(5);
                        }
                        QueryConditionBuilder.appendParamPlaceholder(sb, dataBase, type, dbParamType, field);
                        sqlParamsMap.put(field, value);
                    } else {
                        //number类型的值不加单引号
                        boolean isString = !"number".equals(type);
                        // Every other case is delegated to buildCondition, which receives the
                        // value and the map so it can register its own bind parameter; isString is
                        // false only for the "number" widget.
                        String fieldCondition = QueryConditionBuilder.buildCondition(field,"", value, isString, 
                            sqlParamsMap, dbParamType, dataBase);
                        sb.append(fieldCondition);
                    }
                    // The flag turns true once a condition has been written, so later fields are
                    // prefixed with AND.
                    izExitEnd = true;
                }
            }

        }
        // Returns true if this call or an earlier one wrote a condition.
        return izExitEnd;
    }

    /**
     * 预处理sql：去除末尾分号、过滤注入、替换系统参数，并移除带 ${} 参数的条件片段
     *
     * @param sql
     * @param systemParam
     * @return
     */
    public static String prepareSql(String sql, Map<String, Object> systemParam) {
        // Null or empty SQL is rejected with a localised JimuReportException before any
        // processing.
        if (sql == null || "".equals(sql)) {
            throw new JimuReportException(JimuI18nUtils.get("jm.api.sqlEmpty", "sql为空"));
        }
        // 去除sql最后的分号
        if (sql.endsWith(";")) {
            // Only one trailing semicolon is removed; a semicolon followed by whitespace is kept.
            sql = sql.substring(0, sql.length() - 1);
        }
        //替换注入攻击敏感语句
        SqlInjectionUtil.specialFilterContentForOnlineReport(sql);
        // System #{...} values are filled first, then every remaining ${...} fragment is cut out,
        // because this variant has no request parameters to bind.
        sql = replaceHashParams(sql, systemParam);
        sql = removeSqlParamFragments(sql, "\\$");
        return sql;
    }

    /**
     * 带参数执行sql
     *
     * @param sql           SQL
     * @param systemParam   系统固定参数
     * @param paramArray    SQL参数
     * @param sqlParamsMap  入参
     * @param dbParamType   参数类型
     * @param izNoSql       是否非sql
     * @param dbKey         数据源标识
     * @return              最终sql
     */
    public static String prepareSqlWithParams(String sql, Map<String, Object> systemParam, JSONArray paramArray, Map<String, Object> sqlParamsMap, String dbParamType, Boolean izNoSql, String dbKey) {
        // Same guards as prepareSql, but screening here also takes dbKey, and request parameters
        // are bound before leftover ${...} fragments are removed.
        if (sql == null || "".equals(sql)) {
            throw new JimuReportException(JimuI18nUtils.get("jm.api.sqlEmpty", "sql为空"));
        }
        // 去除sql最后的分号
        if (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1);
        }
        //替换注入攻击敏感语句
        SqlInjectionUtil.specialFilterContentForOnlineReport(dbKey, sql);
        // 1.替换系统参数 #{xx}
        sql = replaceHashParams(sql, systemParam);
        // 2.替换sql参数
        sql = replaceSqlParams(paramArray, sql, sqlParamsMap, dbParamType, izNoSql);
        // By this point configured parameters with values have become named placeholders, so only
        // ${...} names that are still unfilled are cut out here.
        sql = removeSqlParamFragments(sql, "\\$");
        return sql;
    }


    /**
     * 过滤sql,移除sql中的and查询,为了没有条件的情况也能获取到字段
     *
     * @param specialChar 特殊标识符 (#/$)
     * @param sql         带参数的sql
     * @return 不带参数的sql（删除了where后条件查询）
     */
    public static String removeSqlParamFragments(String sql, String specialChar) {
        //统一 where/and/or 的大小写，换行和制表符替换为空格
        sql = sql.replaceAll("(?i) where ", " where ");
        // Keywords surrounded by spaces are lower-cased so the branch tests below can search for "
        // where ", " and " and " or " in one case.
        sql = sql.replaceAll("(?i) and ", " and ");
        sql = sql.replaceAll("(?i) or ", " or ");
        // Newlines and tabs become spaces so that keywords at line ends still match the
        // space-padded forms.
        sql = sql.replaceAll("\n", " ").replaceAll("\t", " ");
        // 匹配 ${} 或 #{} 的正则
        String regex = "(,\\s*|\\s*(\\w|\\.)+\\s*[^, ]+ *\\S*)" + specialChar + "\\{\\w+\\}\\S*";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(sql);
        // The matcher scans the SQL as it was before the loop, while sql.replace rewrites every
        // occurrence of each matched fragment in the working copy.
        while (m.find()) {
            String whereParam = m.group();
            log.debug("${}匹配带参SQL片段 ==>" + whereParam);
            // When the fragment itself holds " where ", the text before the keyword is kept and
            // the condition becomes "where 1=1", so the WHERE clause stays syntactically valid.
            if (whereParam.indexOf(" where ") != -1) {
                String cloumn = whereParam.substring(0, whereParam.indexOf(" where "));
                sql = sql.replace(whereParam, cloumn + " where 1=1");
            } else if (whereParam.indexOf(" and ") != -1) {
                // The fragment is cut from "and"; if it opens a parenthesis, only the part after
                // "(" is replaced, so the opening bracket stays and still pairs with its closing
                // one.
                whereParam = whereParam.substring(whereParam.indexOf("and"));
                if (whereParam.indexOf("(") != -1) {
                    whereParam = whereParam.substring(whereParam.indexOf("(") + 1);
                    sql = sql.replace(whereParam, " 1=1 ");
                } else {
                    sql = sql.replace(whereParam, "and 1=1");
                }
            } else if (whereParam.indexOf(" or ") != -1) {
                // Works like the AND branch, but for a fragment joined with OR.
                whereParam = whereParam.substring(whereParam.indexOf("or"));
                if (whereParam.indexOf("(") != -1) {
                    whereParam = whereParam.substring(whereParam.indexOf("(") + 1);
                    sql = sql.replace(whereParam, " 1=1 ");
                } else {
                    sql = sql.replace(whereParam, "or 1=1");
                }
            } else if (whereParam.startsWith(",")) {
                // A fragment starting with a comma, such as a ${...} column in a select list,
                // becomes a constant 1, so the number of selected items does not change.
                sql = sql.replace(whereParam, " ,1 ");
            } else if (whereParam.toLowerCase().contains("concat(")) {
                // For a concat( expression the closing parenthesis after the fragment is replaced
                // together with it.
                sql = sql.replace(whereParam + ")", " 1=1 ");
            } else {
                String callProcedure = toJdbcCallSql(sql);
                // The fallback replacement is skipped entirely when the SQL is a call or exec
                // statement, or holds lowercase "case"; in those cases the fragment is left as it
                // is.
                if (!sql.contains("case")) {
                    if (OkConvertUtils.isEmpty(callProcedure)) {
                        if (!whereParam.startsWith("(")&&whereParam.endsWith(")")){
                            // A trailing ")" is cut off a fragment that does not start with "(",
                            // so the bracket belongs to an enclosing group and stays in the SQL.
                            whereParam = whereParam.substring(0, whereParam.length() - 1);
                        }
                        sql = sql.replace(whereParam," 1=1 ");
                    }
                }

            }
            log.debug("${}替换后结果 ==>" + sql);
        }
        // 简化多余的 1=1 条件
        sql = simplifyTrueConditions(sql);
        return sql;
    }

    /** 恒等条件 1=1 的各种形式，循环替换直至无变化 */
    private static final Pattern parenTrueConditionPattern = Pattern.compile(
            "(?i)(\\b(?:where|having|and|or)\\s*|\\(\\s*)\\(\\s*1=1\\s*\\)");
    /**
     * Drops a leading "1=1 and" or "1=1 or" just inside a parenthesis, keeping the parenthesis
     * itself.
     */
    private static final Pattern leadingTrueConditionPattern = Pattern.compile(
            "(?i)\\(\\s*1=1\\s+(?:and|or)\\b");
    /**
     * Removes "and 1=1" or "or 1=1"; the negative lookahead keeps longer literals such as 1=10 or
     * 1=1.5 untouched.
     */
    private static final Pattern trailingTrueConditionPattern = Pattern.compile(
            "(?i)\\b(?:and|or)\\s+1=1(?![\\w.])");
    /**
     * Removes "1=1 and" or "1=1 or" right after where or having, so "where 1=1 and a=2" becomes
     * "where a=2".
     */
    private static final Pattern whereHavingTrueConditionPattern = Pattern.compile(
            "(?i)\\b(where|having)\\s+1=1\\s+(?:and|or)\\b");
    /**
     * Removes "where 1=1" or "having 1=1" when nothing but the end of the text, a semicolon, a
     * closing parenthesis, or a following clause keyword such as order, group or limit comes after
     * it.
     */
    private static final Pattern trueConditionAtEndPattern = Pattern.compile(
            "(?i)\\b(?:where|having)\\s+1=1(?![\\w.])(?=\\s*(?:$|;|\\)|\\b(?:order|group|limit|union|for|start|connect|fetch|offset|intersect|except|minus|window)\\b))");

    private static String simplifyTrueConditions(String sql) {
        String before;
        // The passes repeat until a full round changes nothing, because one removal can expose a
        // pattern that an earlier pass in the same round has already checked.
        do {
            before = sql;
            sql = parenTrueConditionPattern.matcher(sql).replaceAll("$1 1=1 ");
            sql = leadingTrueConditionPattern.matcher(sql).replaceAll("(");
            sql = trailingTrueConditionPattern.matcher(sql).replaceAll("");
            sql = whereHavingTrueConditionPattern.matcher(sql).replaceAll("$1");
            sql = trueConditionAtEndPattern.matcher(sql).replaceAll("");
        } while (!sql.equals(before));
        return sql;
    }

    /**
     * 获取系统变量参数
     */
    public static Map<String, Object> getSystemParam() {
        //加载token service
        ensureTokenClient();
        // ensureTokenClient must run first, since the client is looked up from Spring only on
        // first use; passing null lets the client decide whose information to return.
        Map<String, Object> result = tokenClient.getUserInformation(null);

        //获取不到参数时初始化一个
        if (OkConvertUtils.isEmpty(result)) {
            // An empty or null result is replaced by a new mutable map, so the defaults below can
            // always be added.
            result = new HashMap<>(4);
        }

        // Defaults fill in only keys the token client left unset, so user-supplied values take
        // precedence.
        fillSystemParams(result);
        return result;
    }

    /**
     * 填充系统参数
     */
    public static void fillSystemParams(Map<String, Object> systemParam) {
        //获取系统时间
        Date now = new Date();
        //系统日期 sysDate
        if (systemParam.get("sysDate") == null) {
            // Each default is added only when the key is missing or null, so callers may preset
            // any of the three values. The map must be mutable.
            systemParam.put("sysDate", JmReportCommonUtils.formatDate(now));
        }

        //系统时间 sysDateTime
        if (systemParam.get("sysDateTime") == null) {
            systemParam.put("sysDateTime", JmReportCommonUtils.formatDateTime(now));
        }

        //当前系统语种
        if (systemParam.get("sysLang") == null) {
            systemParam.put("sysLang", JimuI18nUtils.getCurrentLang());
        }
    }

    /**
     * 动态参数替换 (#{name})
     */
    public static String replaceHashParams(String sql, Map<String, Object> systemParam) {
        // With a map, each #{name} is replaced by its value's text, or by an empty string when the
        // value is missing, so "org='#{sysOrgCode}'" becomes "org=''" if unset. Values are pasted
        // in as text, not bound.
        if (systemParam != null) {
            //解析 sql 中的所有#参数
            Set<String> paramKeys = extractHashParamNames(sql);
            if (null != paramKeys && paramKeys.size() > 0) {
                for (String key : paramKeys) {
                    if (systemParam.get(key) != null) {
                        String paramValue = systemParam.get(key).toString();
                        sql = sql.replace("#{" + key + "}", paramValue);
                    } else {
                        sql = sql.replace("#{" + key + "}", "");
                    }
                }
            }
        } else {
            // Without a map, conditions that use #{...} are cut out the same way ${...} fragments
            // are.
            sql = removeSqlParamFragments(sql, "\\#");
        }
        return sql;
    }

    /**
     * 提取所有#{}参数
     */
    public static Set<String> extractHashParamNames(String sql) {
        // Empty input returns null, which replaceHashParams checks for.
        if (OkConvertUtils.isEmpty(sql)) {
            return null;
        }

        // A set is used, so a name used several times is replaced once, and String.replace then
        // covers every occurrence.
        Set<String> params = new HashSet<>();

        //所有参数#{param}
        String regex = "\\#\\{\\w+\\}";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(sql);
        while (m.find()) {
            String var = m.group();
            params.add(var.substring(var.indexOf("{") + 1, var.indexOf("}")));
        }

        return params;
    }

    /**
     * 提取${}参数
     */
    public static List<String> extractDollarParamNames(String sql) {
        if (OkConvertUtils.isEmpty(sql)) {
            return null;
        }

        // Unlike the # variant this keeps order and duplicates, so "${a} ${a}" gives two entries.
        List<String> params = new ArrayList<>();

        //所有参数${param}
        String regex = "\\$\\{\\w+\\}";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(sql);
        while (m.find()) {
            String whereParam = m.group();
            params.add(whereParam.substring(whereParam.indexOf("{") + 1, whereParam.indexOf("}")));
        }

        return params;
    }

    /**
     * 解析 API 链接中的 domainURL、sys_base_path、api_base_path 占位符及系统参数
     */
    public static String resolveApiUrl(String url, Map<String, Object> systemParam, String apiBasePath) {
        //获取项目完整路径(域名、ip、端口)
        HttpServletRequest request = JimuSpringContextUtils.getHttpServletRequest();
        // The base comes from the current request, or from the local fallback address when there
        // is no request.
        String baseUrl = getBaseUrl(request);
        try {
            // A configured apiBasePath overrides the request-derived base, so domainURL and
            // sys_base_path placeholders also receive it.
            if (OkConvertUtils.isNotEmpty(apiBasePath)){
                baseUrl = apiBasePath;
                log.debug("自定义API接口的前缀 #{api_base_path} 和 #{domainURL}的值 = {}", baseUrl);
            }else{
                log.debug("获取API接口的前缀 #{domainURL} 的值 = {}",baseUrl);
            }
        }catch (Exception e){
            // 忽略
        }
        String regex;
        // 1.处理{{ domainURL }}
        regex = "\\{\\{\\s*domainURL\\s*\\}\\}";
        url = replaceUrlPlaceholder(url, regex, baseUrl);
        // 2.处理 #{domainURL}
        String regex_ = "#\\{\\s*domainURL\\s*\\}";
        url = replaceUrlPlaceholder(url, regex_, baseUrl);

        // 处理 #{sys_base_path}
        String regex2 = "#\\{\\s*sys_base_path\\s*\\}";
        url = replaceUrlPlaceholder(url, regex2, baseUrl);
        // 处理 #{api_base_path}
        String regex3 = "#\\{\\s*api_base_path\\s*\\}";
        url = replaceUrlPlaceholder(url, regex3, apiBasePath);

        // 处理 ${domainURL}
        url = replaceUrlPlaceholder(url, "\\$\\{\\s*domainURL\\s*\\}", baseUrl);
        // 处理 ${sys_base_path}
        url = replaceUrlPlaceholder(url, "\\$\\{\\s*sys_base_path\\s*\\}", baseUrl);
        // 处理 ${api_base_path}
        url = replaceUrlPlaceholder(url, "\\$\\{\\s*api_base_path\\s*\\}", apiBasePath);

        // 最后处理一遍系统参数
        url = replaceHashParams(url, systemParam);
        return url;
    }

    /**
     * 处理url中的占位符（匹配到时才替换）
     * @param url
     * @param regex
     * @param replaceValue
     * @return
     */
    private static String replaceUrlPlaceholder(String url, String regex, String replaceValue) {
        // replaceAll runs only after find succeeds, so replaceValue is used only when the URL
        // actually holds the placeholder.
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(url);
        if (m.find()) {
            url = url.replaceAll(regex, replaceValue);
        }
        return url;
    }

    /**
     * 获取项目的基本url
     * @param request
     * @return
     */
    public static String getBaseUrl(HttpServletRequest request) {
        // Without a request, for example on a thread outside an HTTP call, the local address and
        // the server.port property are used; if the Spring environment cannot be read, the fixed
        // fallback below applies.
        if (null == request) {
            try {
                org.springframework.core.env.Environment env = JimuSpringContextUtils.getApplicationContext().getEnvironment();
                String port = env.getProperty("server.port");
                return "http://127.0.0.1:" + port + "/";
            } catch (Exception e) {
                //兜底
                return "http://127.0.0.1:8085/";
            }
        }
        // A gateway-supplied base path wins and is returned as given.
        String xGatewayBasePath = request.getHeader("X_GATEWAY_BASE_PATH");
        if (OkConvertUtils.isNotEmpty(xGatewayBasePath)) {
            return xGatewayBasePath;
        }
        String scheme = request.getScheme();
        String serverName = request.getServerName();
        int serverPort = request.getServerPort();
        String contextPath = request.getContextPath();
        return scheme + "://" + serverName + ":" + serverPort + contextPath;
    }

    /**
     * 判断回调地址是否与当前系统同安全域。
     * 允许：与本次请求同 host:port，或与 api_base_path 同 host:port。
     *
     * @param urlStr 待发起 GET/POST 的绝对 URL
     * @return true 可信；false 不可信
     */
    public static boolean isTrustedCallbackUrl(String urlStr) {
        try {
            // java.net.URL throws for malformed or relative text, which the catch below turns into
            // false.
            java.net.URL target = new java.net.URL(urlStr);
            String targetHost = target.getHost();
            int targetPort = target.getPort() == -1 ? target.getDefaultPort() : target.getPort();

            HttpServletRequest request = JimuSpringContextUtils.getHttpServletRequest();
            // The first rule: same server name (ignoring case) and same port as the current
            // request.
            if (request != null) {
                String selfHost = request.getServerName();
                int selfPort = request.getServerPort();
                if (selfHost.equalsIgnoreCase(targetHost) && selfPort == targetPort) {
                    return true;
                }
            }

            // The config bean is fetched lazily and cached in the static field, as with the token
            // client.
            if (null == baseConfig) {
                baseConfig = JimuSpringContextUtils.getBean(JmReportBaseConfig.class);
            }
            String apiBasePath = baseConfig == null ? null : baseConfig.getApiBasePath();
            if (OkConvertUtils.isNotEmpty(apiBasePath)) {
                // The second rule: same host and port as the configured API base path.
                java.net.URL base = new java.net.URL(apiBasePath);
                int basePort = base.getPort() == -1 ? base.getDefaultPort() : base.getPort();
                if (base.getHost().equalsIgnoreCase(targetHost) && basePort == targetPort) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            log.debug("判断回调地址可信性失败，按不可信处理: {}", e.getMessage());
            return false;
        }
    }

    /**
     * get 请求
     *
     */
    public static String httpGetWithToken(String url, String token) {
        // Always forwards credentials: token, tenant and session headers.
        return httpGet(url, token, true);
    }

    /**
     * When forwardCredentials is false, no token is fetched and no tenant or session headers are
     * added; only the custom headers or a token passed by the caller are sent.
     */
    public static String httpGet(String url, String token, boolean forwardCredentials) {

        //对于json格式可放置自定义的api接口header
        HttpHeaders httpHeaders = getCustomApiHeaders();

        // Custom headers from the token client take precedence; only when there are none is a
        // header set built from the token.
        if (httpHeaders == null) {
            httpHeaders = new HttpHeaders();
            // An empty token is replaced by the token client's token only when credentials are
            // forwarded and the client has already been cached.
            if (forwardCredentials && OkConvertUtils.isEmpty(token) && tokenClient != null) {
                token = tokenClient.getToken();
            }
            //token注册
            httpHeaders.add("X-Access-Token", token);
            httpHeaders.add("token", token);
        }

        // Custom headers without a "token" entry are topped up with both token headers from the
        // client.
        if (forwardCredentials && !httpHeaders.containsKey("token")) {
            addTokenHeaders(httpHeaders);
        }

        if (forwardCredentials) {
            addTenantHeaders(httpHeaders);
        }

        ResponseEntity<String> response = null;
        // The URL is checked before any header work that touches the session, and before sending.
        validateUrl(url);
        if (forwardCredentials) {
            setHttpSession(httpHeaders);
        }
        try {
            // Any failure, including the URL check, surfaces as one localised JimuReportException;
            // only the error message is logged.
            response = HttpClientUtil.getWithHeaders(url, httpHeaders, String.class);
        } catch (Exception e) {
            log.error("GET 请求url=" + url + " , api调用专用 error: " + e.getMessage());
            throw new JimuReportException(JimuI18nUtils.get("jm.api.callApiFail", "调用API失败，请检查请求地址或查看日志"));
        }
        // The body can be null, for example for an empty response, and is returned as is.
        return response.getBody();
    }

    /**
     * 发起HTTP POST请求
     * @param url API请求地址
     * @param token 访问令牌（可能为空）
     * @param body POST请求体数据
     * @return 响应内容
     */
    public static String httpPost(String url, String token, Map<String, Object> body) {
        // Always forwards credentials; header assembly follows httpGet with forwardCredentials set
        // to true.
        HttpHeaders httpHeaders = getCustomApiHeaders();

        if (httpHeaders == null) {
            httpHeaders = new HttpHeaders();
            if (OkConvertUtils.isEmpty(token) && tokenClient != null) {
                token = tokenClient.getToken();
            }

            //token注册
            httpHeaders.add("X-Access-Token", token);
            httpHeaders.add("token", token);
        }

        if (!httpHeaders.containsKey("token")) {
            addTokenHeaders(httpHeaders);
        }

        addTenantHeaders(httpHeaders);

        ResponseEntity<String> response = null;
        validateUrl(url);
        setHttpSession(httpHeaders);

        try {
            long startTime = System.currentTimeMillis();
            log.info("=============== POST请求开始 ===============");
            log.info("请求URL: {}", url);
            // 只记录请求头名称，避免 token 等凭证写入日志
            log.info("请求头: {}", httpHeaders.keySet());

            // 将请求体转为 JSON 字符串
            String jsonBody = JSON.toJSONString(body);
            // The full request body is logged at info level.
            log.info("Body 请求体: {}", jsonBody);
            // The content type is set after the headers are assembled, so it overrides any content
            // type the custom headers held.
            httpHeaders.setContentType(MediaType.APPLICATION_JSON);
            response = HttpClientUtil.postWithHeaders(url, httpHeaders, jsonBody, String.class);
            
            long endTime = System.currentTimeMillis();
            log.info("响应状态码: {}", response.getStatusCode());
            log.info("响应头: {}", response.getHeaders());
            log.info("响应体: {}", response.getBody());
            log.info("请求耗时: {}ms", (endTime - startTime));
            log.info("=============== POST请求结束 ===============");

        } catch (Exception e) {
            log.error("POST请求 URL=" + url + " , api调用专用 error: " + e.getMessage(), e);
            // The cause is logged with its stack trace, then wrapped in a localised
            // JimuReportException.
            throw new JimuReportException(JimuI18nUtils.get("jm.api.callApiFail", "调用API失败，请检查请求地址或查看日志"));
        }
        return response.getBody();
    }

    /**
     * 校验外部 URL
     *
     * @param urlStr 外部 URL
     */
    public static void validateUrl(String urlStr) {
        //禁止远程连接非法URL
        AddressFirewall.checkUrl(urlStr);
    }

    /**
     * post 请求：application/json
     */
    public static String httpPostJson(String url, String token, JSONObject json) {
        // 将 JSONObject 转换为 Map<String, Object>
        Map<String, Object> body = new HashMap<>(5);
        // A null JSON object is sent as an empty JSON body.
        if (json != null) {
            for (Map.Entry<String, Object> entry : json.entrySet()) {
                body.put(entry.getKey(), entry.getValue());
            }
        }
        return httpPost(url, token, body);
    }

    /**
     * 校验inputStream 是否为有效的图片流
     *
     * @param inputStream
     * @return
     */
    private static boolean isValidImage(InputStream inputStream) {
        // A null stream counts as invalid without reading anything.
        if (inputStream == null) {
            return false;
        }
        Image img = null;
        try {
            // ImageIO.read returns null when no installed reader recognises the bytes, which
            // counts as invalid.
            img = ImageIO.read(inputStream);
            if (img == null) {
                return false;
            }
            // Ensure width and height are both > 0
            if (img.getWidth(null) > 0 && img.getHeight(null) > 0) {
                return true;
            }
            return false;
        } catch (Exception e) {
            // Decoder errors are logged and treated as an invalid image.
            log.error(e.getMessage(), e);
            return false;
        } finally {
            img = null;
        }
    }

    /**
     * 下载图片地址的内容并写入文件
     *
     * @param url  图片地址
     * @param file 目标文件
     */
    public static void downloadImageToFile(String url, File file) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        // The whole body is read into memory before any check; a null body would fail when the
        // stream below is created.
        ResponseEntity<byte[]> response = HttpClientUtil.getForEntity(url, byte[].class);
        byte[] result = response.getBody();
        int readLength = 1024;

        try {
            inputStream = new ByteArrayInputStream(result);
            ByteArrayOutputStream inCopy = new ByteArrayOutputStream();
            // The bytes are copied first so validation can use its own stream, because
            // ImageIO.read consumes the stream it reads.
            IOUtils.copy(inputStream, inCopy);

            //验证是否为有效图片
            if (!isValidImage(new ByteArrayInputStream(inCopy.toByteArray()))) {
                // Invalid data throws before the FileOutputStream is opened, so no target file is
                // created in that case.
                throw new JimuReportException(
                        JimuI18nUtils.get("jm.api.imageIllegal", "图片格式非法，存在安全漏洞风险！")
                );
            }
            // A fresh stream over the same bytes is used for writing, because the check above
            // consumed its copy.
            inputStream = new ByteArrayInputStream(inCopy.toByteArray());

            outputStream = new FileOutputStream(file);
            int len = 0;
            byte[] buf = new byte[readLength];

            // The data is copied in 1024-byte chunks.
            while ((len = inputStream.read(buf, 0, readLength)) != -1) {
                outputStream.write(buf, 0, len);
            }
            outputStream.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed even after an error, each with its own guard.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取url的token参数
     */
    private static String extractTokenParam(String url) {
        String tokenValue;
        // A quick check: without "token" anywhere in the URL, the query is not parsed.
        if (url.indexOf("token") < 0) {
            return null;
        }
        // With no query string there is nothing to read.
        int index = url.indexOf("?");
        if (index < 0) {
            return null;
        }
        String paramUrl = url.substring(index + 1);
        String[] arr = paramUrl.split("&");
        tokenValue = null;
        for (String str : arr) {
            String[] pair = str.split("=");
            // The first "token" pair wins, for example "a?x=1&token=abc" gives "abc"; the value is
            // not URL-decoded.
            if (pair[0].equals("token")) {
                tokenValue = pair[1];
                break;
            }
        }
        return tokenValue;
    }

    /**
     * 得到java的bean对象
     *
     * @param javaType
     * @param javaValue
     * @return
     */
    public static Object createJavaBean(String javaType, String javaValue) {
        // An empty javaValue returns null for either javaType.
        if (OkConvertUtils.isNotEmpty(javaValue)) {
            Object obj = null;
            if ("java-class".equals(javaType)) {
                try {
                    // "java-class" creates a fresh instance through the no-argument constructor;
                    // instantiation errors are logged and give null. A missing class throws from
                    // loadClassByName.
                    obj = loadClassByName(javaValue).newInstance();
                } catch (InstantiationException e) {
                    log.error(e.getMessage(), e);
                } catch (IllegalAccessException e) {
                    log.error(e.getMessage(), e);
                }
            } else if ("spring-key".equals(javaType)) {
                // "spring-key" looks up a bean by name from the application context; any other
                // javaType returns null.
                obj = JimuSpringContextUtils.getBean(javaValue);
            }
            return obj;
        }
        return null;
    }

    /**
     * 根据class名称加载class
     *
     * @param reference
     */
    public static Class loadClassByName(String reference) {
        Class myclass = null;
        try {
            myclass = Class.forName(reference);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            // The checked exception becomes an unchecked RuntimeException naming the class.
            throw new RuntimeException(reference + " not found!");
        }

        return myclass;
    }

    /**
     * 获取 IDataSetFactory
     *
     * @param javaType  bean类型（java-class/spring-key）
     * @param javaValue class/key
     * @return
     */
    public static IDataSetFactory resolveDataSetFactory(String javaType, String javaValue) {
        Object obj = createJavaBean(javaType, javaValue);
        // Objects that do not implement IDataSetFactory return null instead of failing on a cast.
        if (obj != null && obj instanceof IDataSetFactory) {
            return (IDataSetFactory) obj;
        }
        return null;
    }

    /**
     * 利用 Data Set Factory 获取字段列表
     *
     * @param factory data set factory
     * @param param   parameters
     * @param isPage  是否分页
     */
    public static List<Map<String, Object>> buildFieldList(IDataSetFactory factory, Map<String, Object> param, Boolean isPage) {
        List<Map<String, Object>> dataList;
        //分页还是不分页
        if (isPage) {
            JmPage jmPage = factory.createPageData(param);
            dataList = jmPage.getRecords();
        } else {
            dataList = factory.createData(param);
        }

        List<Map<String, Object>> fieldList = null;

        // 获取字段数据
        if (dataList != null && dataList.size() > 0) {
            // Field metadata comes only from the first row's keys, in that map's iteration order;
            // with no rows the result is null.
            fieldList = new ArrayList<>();
            //获取字段数据
            Map<String, Object> map = dataList.get(0);
            Set<Map.Entry<String, Object>> entrySet = map.entrySet();
            int orderNum = 1;
            for (Map.Entry<String, Object> entry : entrySet) {
                String key = entry.getKey();
                // Every field gets its key as both name and text and is typed "String"; orderNum
                // counts from 1.
                Map<String, Object> field = new LinkedHashMap<>();
                //名称
                field.put("fieldName", key);
                // 字段文本
                field.put("fieldText", key);
                // 字段控件默认为文本框
                field.put("widgetType", "String");
                // 顺序
                field.put("orderNum", orderNum++);

                fieldList.add(field);
            }
        }
        return fieldList;
    }

    /**
     * 转换 JSONObject to Map
     */
    public static Map<String, Object> jsonToMap(JSONObject json) {
        // A shallow copy: nested JSON values are shared with the source.
        Map<String, Object> map = new HashMap<>(5);
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            map.put(entry.getKey(), entry.getValue());
        }

        return map;
    }

    /**
     * 获取自定义header信息
     * 对于json格式可放置自定义的api接口header
     * @return httpHeaders
     */
    public static HttpHeaders getCustomApiHeaders(){
        HttpHeaders httpHeaders = null;
        // Returns null when no token client bean exists or the client supplies no custom headers;
        // the HTTP helpers then build their own headers.
        ensureTokenClient();
        if (tokenClient != null) {
            httpHeaders = tokenClient.customApiHeader();
        }
        return httpHeaders;
    }

    /**
     * 确保 tokenClient 已初始化
     */
    private static void ensureTokenClient() {
        // The bean is looked up once and cached in the static field for all later callers.
        if (tokenClient == null) {
            tokenClient = JimuSpringContextUtils.getBean(JmReportTokenClient.class);
        }
    }

    /**
     * 规范json字符串的引号：去除空格和反斜杠，键值统一用双引号
     *
     * @param json
     * @return
     */
    public static String jsonToSingleQuotes(String json) {
        // For example {"a":"b c"} becomes {'a':'b c'} and then {"a":"bc"}. Spaces are removed
        // everywhere, including inside values, and every backslash is removed as well.
        String newJson = json.replaceAll("\\{\"", "{'")
                .replaceAll("\":\"", "':'")
                .replaceAll("\",\"", "','")
                .replaceAll("\":", "':")
                .replaceAll(",\"", ",'")
                .replaceAll("\"\\}", "'}")
                //去除剩余双引号
                .replaceAll("\"", "")
                .replaceAll(" ", "")
                //单引号转成双引号
                .replaceAll("'", "\"")
                //去除反斜杠
                .replaceAll("\\\\", "");
        return newJson;
    }

    /**
     * 时间戳文本格式化为日期字符串，非时间戳返回空串
     */
    public static String formatTimestampText(String text, SimpleDateFormat format) {
        // When the DIGITS pattern finds a match, the whole text is parsed with Long.valueOf as
        // epoch milliseconds; otherwise the result is an empty string.
        Matcher m1 = RegexPatterns.DIGITS.matcher(text);
        if (m1.find()) {
            Date date = new Date(Long.valueOf(text));
            //转换为日期字符
            return format.format(date);
        }
        return "";
    }

    /**
     * 格式化数字
     *
     * @param text          需要格式化的原始字符串
     * @param decimalPlaces 是否指定保留小数位数
     */
    public static String formatNumberText(String text, Integer decimalPlaces) {
        // With decimals appended to the base grouping pattern by NumberFormatUtil, "1234567"
        // formats as "1,234,567" under the plain ###,##0 pattern.
        DecimalFormat df = null;
        // 固定格式：###,##0
        String fomart = "###,##0";
        // 追加小数点位数
        String endFomart = NumberFormatUtil.appendDecimalPattern(decimalPlaces, fomart, text);
        // 设置千分位格式
        df = new DecimalFormat(endFomart);
        double number = 0;
        try {
            // Text that does not parse is logged and formatted as 0 instead of failing.
            number = Double.parseDouble(text);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            number = 0;
        }

        // DecimalFormat rounds half-even by default, so 1234.5 under ###,##0 gives "1,234".
        return df.format(number);
    }

    /**
     * 指定的日期格式是否和传入的值匹配
     *
     * @param length  日期值长度
     * @param sDate   日期值
     * @param format  指定的日期格式
     * @return
     */
    public static boolean isValidDateText(int length,String sDate, String format) {
        int legalLen = length;
        // The length must match exactly before parsing, which rejects values with extra or missing
        // padding.
        if ((sDate == null) || (sDate.length() != legalLen)) {
            return false;
        }

        DateFormat formatter = new SimpleDateFormat(format);
        try {
            Date date = (Date) formatter.parse(sDate);
            // Format and parse must round-trip to the same text; the lenient parser rolls an
            // impossible day or month over, so that value formats back differently and is
            // rejected.
            return sDate.equals(formatter.format(date));
        } catch (Exception e) {
            log.debug(e.getMessage());
            return false;
        }
    }

    /**
     * sql中是否带有分页参数 ${pageNo} ${pageSize}
     * @param sql
     * @return
     */
    public static boolean hasPageParams(String sql) {
        if (OkConvertUtils.isEmpty(sql)) {
            return false;
        }

        // 允许 ${pageNo}、${ pageNo }、${ pageSize } 等写法
        return Pattern.compile("\\$\\{\\s*(pageNo|pageSize)\\s*}").matcher(sql).find();
    }

    /**
     * 转long 不成功就返回null
     *
     * @param value Object
     * @return Long
     */
    public static Long toLongOrNull(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            // Numbers are cut to long, so 12.9 gives 12.
            return ((Number) value).longValue();
        }
        try {
            String str = value.toString().trim();
            // Text goes through BigDecimal, so "12.9" also gives 12; blank or unparsable text
            // gives null.
            return str.isEmpty() ? null : new BigDecimal(str).longValue();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 将 call 存储过程语句转换为jdbc call语法 {sql语法} ；exec 语句原样返回
     * @param sql : 需要转换的sql语句
     * @return jdbc call 语法；exec 语句返回原sql；其他返回 null
     */
    public static String toJdbcCallSql(String sql) {

        if (null == sql || sql.isEmpty()){
            return null;
        }
        String trimLowerSql = sql.toLowerCase().trim();
        // "call p(?)" becomes "{call p(?)}", the JDBC escape form for calling a procedure; the
        // lower-cased, trimmed text is used only for the test.
        if (trimLowerSql.startsWith("call")){
            StringBuilder sqlBuilder = new StringBuilder(sql.length() + 10);
            sqlBuilder.append("{");
            sqlBuilder.append(sql.trim());
            sqlBuilder.append("}");
            return sqlBuilder.toString();
        } else if (trimLowerSql.startsWith("exec")){
            // exec statements are returned unchanged, and anything else returns null, which
            // removeSqlParamFragments reads as "not a procedure call".
            return sql;
        }
        return null;
    }

    /**
     * 格式化数字
     *
     * @param text          需要格式化的原始字符串
     * @param decimalPlaces 是否指定保留小数位数
     * @param noHalfUp      为true时直接截断，不四舍五入
     * @return
     */
    public static String formatNumberWithRounding(String text, Integer decimalPlaces, Boolean noHalfUp) {
        DecimalFormat df = null;
        // 固定格式：###,##0
        String format = "###,##0";
        //追加小数点位数
        String endFormat = NumberFormatUtil.appendDecimalPattern(decimalPlaces, format, text);
        // 设置千分位格式
        df = new DecimalFormat(endFormat);
        // 不四舍五入时直接截断
        if(null!=noHalfUp&&noHalfUp){
            // With truncation, 2.999 under a two-decimal pattern gives "2.99" instead of the
            // default half-even "3.00".
            df.setRoundingMode(RoundingMode.DOWN);
        }
        double endNumber = 0;
        try {
            // Text that does not parse is logged and formatted as 0.
            endNumber = Double.parseDouble(text);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            endNumber = 0;
        }
        return df.format(endNumber);
    }


    /**
     * 格式化百分比
     *
     * @param value         需要格式化的原始字符串
     * @param decimalPlaces 是否指定保留小数位数
     */
    public static String formatPercent(String value, Integer decimalPlaces) {
        String formart = NumberFormatUtil.appendDecimalPattern(decimalPlaces, "###,##0", value);
        DecimalFormat df = new DecimalFormat(formart);
        // Unlike the other formatters, non-numeric text throws NumberFormatException here.
        BigDecimal bd = new BigDecimal(value);
        // The value is not multiplied by 100; the sign is appended as text, so "12.5" formats as a
        // grouped number followed by "%".
        return df.format(bd) + "%";
    }

    /**
     * 解析 widget type
     */
    public static String resolveWidgetType(String type, String format) {
        if ("date".equals(type)) {
            if (format != null && !"".equals(format)) {
                // The first four format comparisons ignore case, while "MM" and "dd" must match
                // exactly.
                if ("yyyy-mm-dd HH:mm:ss".equalsIgnoreCase(format)) {
                    return "datetime";
                } else if ("yyyy-mm-dd".equalsIgnoreCase(format)) {
                    return "date";
                } else if ("yyyy".equalsIgnoreCase(format)) {
                    return "year";
                } else if ("yyyy-mm".equalsIgnoreCase(format)) {
                    return "month";
                } else if ("MM".equals(format)) {
                    return "month";
                } else if ("dd".equals(format)) {
                    return "date";
                } else {
                    //只有时分秒的格式使用时间控件
                    Matcher m1 = RegexPatterns.TIME_FORMAT.matcher(format);
                    // Any other format that TIME_FORMAT finds gets the time widget; the rest get
                    // datetime.
                    if (m1.find()) {
                        return "time";
                    }
                    return "datetime";
                }
            }
            return "date";
        } else {
            // Non-date types pass through unchanged, and a date with no format stays "date".
            return type;
        }

    }

    /**
     * 解析Url里的参数+参数配置
     *
     * @return JSONObject
     */
    public static JSONObject parseUrlParams(String url, String paramArray) {
        JSONObject json = new JSONObject();
        // indexOf must be greater than 0, so a URL that starts with "?" contributes no parameters.
        if (url != null && url.indexOf("?") > 0) {
            String paramStr = url.substring(url.indexOf("?") + 1);
            String[] arr = paramStr.split("&");
            String value;
            for (String str : arr) {
                String[] paramAndValue = str.split("=");
                value = "";
                // A pair with no "=" or more than one "=" gets an empty value; values are not
                // URL-decoded.
                if (paramAndValue.length == 2) {
                    value = paramAndValue[1];
                }
                json.put(paramAndValue[0], value);
            }
        }
        if (OkConvertUtils.isNotEmpty(paramArray)) {
            JSONArray array = JSONArray.parseArray(paramArray);
            for (int i = 0; i < array.size(); i++) {
                JSONObject param = array.getJSONObject(i);
                //参数名称
                Object paramName = param.get("paramName");
                //参数值
                Object paramValue = param.get("paramValue");
                //参数名称和参数值都不能为空
                if (OkConvertUtils.isNotEmpty(paramName) && OkConvertUtils.isNotEmpty(paramValue)) {
                    // Configured values go through ExpressUtil expression evaluation before use.
                    String valueStr = ExpressUtil.resolveExpression(String.valueOf(paramValue), null);
                    String name = String.valueOf(paramName);
                    // Parameters already present in the URL win over configured defaults.
                    if (!json.containsKey(name)) {
                        json.put(name, valueStr);
                    }
                }
            }
        }
        return json;
    }

    /**
     * 构建Insert sql
     * 字段名由驼峰转为下划线，值按 getter 方法取得
     */
    @SuppressWarnings("unchecked")
    public static <T> String buildInsertSql(T object, Class<T> clazz, String tableName,
                                            Map<String, String> map) {
        List<String> insertFields = new ArrayList<String>();
        List<String> insertValues = new ArrayList<String>();
        // When no getter map is given it is built here; buildBatchInsertSql passes one in so
        // reflection runs once per batch.
        if (map == null) {
            map = getFieldGetterMap(clazz);
        }

        for (String methodName : map.keySet()) {
            Method method;
            Object obj;
            try {
                String typeAndName = map.get(methodName);
                // Each entry's value has the form "type#column", as produced by getFieldGetterMap.
                String[] arr = typeAndName.split("#");
                String type = arr[0];
                String name = arr[1];

                // A missing getter or a failing call prints the error and skips that column, so
                // both columns and values leave it out.
                method = clazz.getMethod(methodName);

                obj = method.invoke(object);
                insertFields.add(name);
                // Null becomes the SQL null literal and an empty string becomes ''.
                if (obj==null){
                    insertValues.add("null");
                }else if("".equals(obj.toString())){
                    insertValues.add("''");
                }else if ("date".equals(type)) {
                    // Date-typed values are cast to java.util.Date and written in ExpressUtil's
                    // datetime format.
                    Date realDate = (Date) obj;
                    String dateStr = ExpressUtil.getDatetimeFormat().format(realDate);
                    insertValues.add("'" + dateStr + "'");
                } else if ("int".equals(type)) {
                    insertValues.add(obj.toString());
                } else {
                    // Single quotes are doubled, so O'Neil becomes 'O''Neil'; text shaped like a
                    // JSON object also goes through escapeJsonValue.
                    String valueStr = (obj.toString()).replaceAll("\\'", "\\'\\'");
                    if (valueStr.startsWith("{") && valueStr.endsWith("}")) {
                        valueStr = JmReportCommonUtils.escapeJsonValue(valueStr);
                    }
                    insertValues.add("'" + valueStr + "'");
                }

            } catch (NoSuchMethodException e1) {
                e1.printStackTrace();
            } catch (IllegalAccessException e1) {
                e1.printStackTrace();
            } catch (InvocationTargetException e1) {
                e1.printStackTrace();
            }
        }

        String fieldSql = String.join(",", insertFields);
        String valueSql = String.join(",", insertValues);
        // Column order follows the map's iteration order; it is the same for fields and values
        // within one statement. Each statement ends with ";\r\n".
        return "insert into " + tableName + "(" + fieldSql + ") values (" + valueSql + ");\r\n";
    }

    /**
     * 获取实体对象的所有字段的getter方法集合
     *
     * @param clazz
     * @return
     */
    public static Map<String, String> getFieldGetterMap(Class clazz) {
        // Only fields declared on the class itself are read, not inherited ones.
        Field[] fields = clazz.getDeclaredFields();
        Map<String, String> map = new HashMap<>(5);
        for (Field f : fields) {
            if (!isPersistableField(f)) {
                continue;
            }
            String name = f.getName();
            String underlineName = OkConvertUtils.camelToUnderline(name);
            // The getter name is "get" plus the capitalised field name, so "createTime" maps to
            // getCreateTime with its column from OkConvertUtils.camelToUnderline.
            String getMethod = "get" + name.substring(0, 1).toUpperCase() + name.substring(1);
            String type = f.getType().toString().toLowerCase();
            // The type is chosen by searching the lower-cased type name, so any type whose name
            // contains "date" is tagged as a date, and int or Integer as int.
            if (type.indexOf("date") >= 0) {
                map.put(getMethod, "date#" + underlineName);
            } else if (type.indexOf("int") >= 0) {
                map.put(getMethod, "int#" + underlineName);
            } else {
                map.put(getMethod, "string#" + underlineName);
            }
        }
        return map;
    }

    /**
     * 构建批量插入sql
     *
     * @param list
     * @param tableName
     * @param <T>
     * @return
     */
    public static <T> String buildBatchInsertSql(List<T> list, Class<T> clazz, String tableName) {
        StringBuffer result = new StringBuffer();
        // The getter map is built once and reused for every element.
        Map<String, String> map = getFieldGetterMap(clazz);
        for (T t : list) {
            result.append(buildInsertSql(t, clazz, tableName, map));
        }
        // A blank line is added after all statements.
        result.append("\r\n");
        return result.toString();
    }

    /**
     * 判断field是否可持久化
     *
     * @param f
     * @return
     */
    private static boolean isPersistableField(Field f) {
        Class type = f.getType();
        String typeString = type.toString().toLowerCase();
        String list = "list";
        String map = "map";
        String fieldStatic = "static";
        //剔除List、Map
        if (typeString.indexOf(list) >= 0 || typeString.indexOf(map) >= 0) {
            return false;
        }
        //剔除transient注解
        Annotation[] annotations = f.getAnnotations();
        if (annotations != null) {
            for (Annotation a : annotations) {
                String annotationString = a.toString().toLowerCase();
                // Any annotation whose text contains "transient" excludes the field, whatever
                // package the annotation comes from.
                if (annotationString.indexOf("transient") >= 0) {
                    return false;
                }
            }
        }

        String fieldModifierString = Modifier.toString(f.getModifiers()).toLowerCase();
        // The transient and static modifiers also exclude the field.
        if (fieldModifierString.indexOf("transient") >= 0) {
            return false;
        }
        //剔除static字段
        if (fieldModifierString.indexOf(fieldStatic) >= 0) {
            return false;
        }

        return true;

    }

    /**
     * 替换sql参数
     * 1.包含用户输入的参数$param，防止sql注入。
     * 2.不包含的系统参数$param，不需要sql注入的。
     *
     * @param dbSql        sql
     * @param sqlParamsMap 参数map
     * @param dbParamType  java/jdbc
     * @param izNoSql      是否不是sql
     * @return
     */
    public static String replaceSqlParams(JSONArray jsonArray, String dbSql, Map<String, Object> sqlParamsMap, String dbParamType, Boolean izNoSql) {
        Map<String, String> map = new HashMap<>(5);
        // 1.解析sql 中的所有${参数}
        String pattern = "\\$\\{(\\S+)\\}";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(dbSql);
        while (m.find()) {
            String text = m.group().replace("${", "").replace("}", "");
            //不是DaoFormat，并且不在<#if>块中，都收集
            if(!text.contains("DaoFormat") && !isInsideIfBlock(dbSql, m.group())){
                map.put(text, m.group());
            }
        }


        if (null != jsonArray && jsonArray.size() > 0) {
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject param = jsonArray.getJSONObject(i);
                //参数名称
                Object paramName = param.get("paramName");
                //参数值
                Object paramValue = param.get("paramValue");

                // 1.先将参数名称设置成空
                map.put(String.valueOf(paramName), "");

                //2.sql中的参数名称
                String sqlParamName = "";

                //判断是否存在DaoFormat
                Boolean izExitDaoFormat = DaoFormatChecker.containsDaoFormat(OkConvertUtils.getString(paramName, ""), dbSql);
                //3.请求参数替换成sql命名参数的方式并加入到sqlParamsMap中
                if (OkConvertUtils.isNotEmpty(paramName) && OkConvertUtils.isNotEmpty(paramValue) && !izExitDaoFormat && !izNoSql) {
                    // Bind mode applies only with a non-empty name and value, no DaoFormat, and
                    // real SQL; a name already in sqlParamsMap gets a five-letter random suffix.
                    sqlParamName = String.valueOf(paramName);
                    if (sqlParamsMap.containsKey(sqlParamName)) {
                        sqlParamName = sqlParamName + randomLetters(5);
                    }
                    if ("jdbc".equals(dbParamType)) {
                        // The quoted form is replaced first so binding takes over quoting; with
                        // jdbc, "name='${name}'" becomes "name=:name".
                        dbSql = dbSql.replaceAll("'\\$\\{\\s*" + paramName + "\\s*}'", ":" + sqlParamName);
                        dbSql = dbSql.replaceAll("\\$\\{\\s*" + paramName + "\\s*}", ":" + sqlParamName);
                    } else {
                        // Other param types reference the map property, giving
                        // ":sqlParamsMap.name".
                        dbSql = dbSql.replaceAll("'\\$\\{\\s*" + paramName + "\\s*}'", ":sqlParamsMap." + sqlParamName);
                        dbSql = dbSql.replaceAll("\\$\\{\\s*" + paramName + "\\s*}", ":sqlParamsMap." + sqlParamName);
                    }

                }
                //4.请求参数值设置到sqlParamsMap
                if (OkConvertUtils.isNotEmpty(paramName)) {
                    //参数名称
                    if (OkConvertUtils.isEmpty(sqlParamName)) {
                        // Falls back to the plain name when bind mode did not run, so the value is
                        // still recorded.
                        sqlParamName = String.valueOf(paramName);
                    }
                    if (OkConvertUtils.isNotEmpty(paramValue)) {
                        // The value goes through ExpressUtil expression evaluation before being
                        // stored.
                        String valueStr = ExpressUtil.resolveExpression(String.valueOf(paramValue), null);
                        Object widgetType = param.get("widgetType");
                        //如果参数是数字类型，那么加入到sqlparamMap是number类型
                        if (null != widgetType && "number".equals(widgetType.toString())) {
                            // Number widgets store the parsed number, such as Integer 42 for "42",
                            // so the database receives a numeric parameter.
                            Object numberValue = parseNumber(valueStr);
                            sqlParamsMap.put(sqlParamName, numberValue);
                        } else {
                            sqlParamsMap.put(sqlParamName, valueStr);
                        }

                        // 如果不使用sql的方式,要加入到map中,之后freemark渲染
                        if (izExitDaoFormat || izNoSql){
                            // In text mode the raw value is pasted in by FreeMarker, so it is
                            // screened by SqlInjectionUtil, and also value-filtered when DaoFormat
                            // is used.
                            map.put(String.valueOf(paramName), valueStr);
                            // 替换注入攻击敏感语句
                            SqlInjectionUtil.specialFilterContentForOnlineReport(valueStr);
                            // 开启Dao解析
                            if (izExitDaoFormat){
                                //替换注入攻击敏感语句
                                SqlInjectionUtil.filterValues(valueStr);
                            }
                        }
                    } else {
                        // A configured name with no value is recorded as an empty string.
                        sqlParamsMap.put(sqlParamName, "");
                        // 如果不使用sql的方式,要加入到map中,之后freemark渲染
                        if (izExitDaoFormat || izNoSql){
                            map.put(String.valueOf(paramName), "");
                        }
                    }
                }
            }
        }

        //渲染Freemarker <#if></#if> 语法
        dbSql = FreeMarkerUtils.renderTemplate(dbSql, new HashMap<>(map));
        return dbSql;
    }

    /***
     * 解析第一个(后面和最后一个)前面的内容，里面的坐标行号都按 exp 格式替换
     * 例如:=SUM(c3,d3)
     */
    public static String applyFormulaArgs(String text, String exp) {

        if (text.startsWith("=")) {
            // The arguments are the text between the first "(" and the last ")".
            int start = text.indexOf("(") + 1;
            int end = text.lastIndexOf(")");
            String args = text.substring(start, end);
            String[] array = args.split(",");
            //范围写法 如：EXPR(c3:a3)
            if (text.contains(":")) {
                array = args.split(":");
            } else {
                array = args.split(",");
            }
            List<String> ls = new ArrayList<>();
            for (String a : array) {
                //颜色值单独拎出来，不转换
                if (!OkConvertUtils.isEmpty(a) && !a.matches(".*#([0-9A-Fa-f]{3}|[0-9A-Fa-f]{4}|[0-9A-Fa-f]{6}|[0-9A-Fa-f]{8}).*")) {
                    Matcher m1 = RegexPatterns.CELL_REF.matcher(a);
                    StringBuffer replaced = new StringBuffer();
                    while (m1.find()) {
                        // CELL_REF group 1 is kept and group 2 is run through String.format(exp,
                        // ...); quoteReplacement keeps any $ or \ in the result literal.
                        m1.appendReplacement(replaced, Matcher.quoteReplacement(m1.group(1) + String.format(exp, m1.group(2))));
                    }
                    m1.appendTail(replaced);
                    ls.add(replaced.toString());
                } else {
                    ls.add(a);
                }
            }
            String replaceTxt = "";
            if (text.contains(":")) {
                replaceTxt = String.join(":", ls);
            } else {
                replaceTxt = String.join(",", ls);
            }
            // The function name and the closing parenthesis are put back around the rewritten
            // arguments.
            return text.substring(0, start) + replaceTxt + text.substring(end);
        }
        return text;
    }

    /***
     * 格式化公式：按规则表达式替换坐标中的行号。
     * 左值公式直接替换；以 = 开头的函数表达式中 ${...}、#{...}、'...'、"..." 原样保留。
     */
    public static String formatCellExpression(String text, String exp) {
        //表达式为空，直接将原文返回
        if (OkConvertUtils.isEmpty(text)) {
            return text;
        }
        //规则表达式为空，不做处理
        if (OkConvertUtils.isEmpty(exp)) {
            return text;
        }

        // The raw form is kept for formatExpressionText, which quotes its replacements itself.
        String rawExp = exp;

        //将exp中的 $ { } 转义，用于替换串
        exp = exp.replace("$", "\\$").replace("{", "\\{").replace("}", "\\}");

        //判断是否为左值公式
        if (RegexMatches.isValidFormula(text)) {
            Matcher matcher = RegexPatterns.CELL_REF.matcher(text);
            StringBuffer updatedExpression = new StringBuffer();
            while (matcher.find()) {
                String coordinate = matcher.group();
                // Letters and digits are split apart so only the row number passes through exp,
                // with the column letters kept.
                String letters = coordinate.replaceAll("\\d", "");
                String numbers = coordinate.replaceAll("\\D", "");
                String updatedNumber = String.format(exp, numbers);
                String updatedCoordinate = letters + updatedNumber;
                matcher.appendReplacement(updatedExpression, updatedCoordinate);
            }
            matcher.appendTail(updatedExpression);
            text = updatedExpression.toString();
        } //非左值判断 是函数计算
        else if (text.trim().startsWith("=")) {
            // A function expression keeps quoted strings and ${...}/#{...} blocks unchanged.
            text = formatExpressionText(text, rawExp);
        }

        return text;
    }

    /**
     * 格式化表达式：常量和 ${...}、#{...} 原样保留，其余代码中的坐标行号按规则替换
     *
     * @param text 表达式
     * @param exp  规则表达式
     * @return
     */
    public static String formatExpressionText(String text, String exp) {
        //处理文本
        StringBuilder result = new StringBuilder();
        //处理代码(就是除了常量外的代码)
        StringBuilder code = new StringBuilder();
        int i = 0;
        int len = text.length();
        while (i < len) {
            char c = text.charAt(i);
            //保护结束索引
            int end = -1;
            //保护单引号和双引号常量
            if (c == '\'' || c == '"') {
                // A quote protects text up to the next identical quote; with no closing quote, end
                // stays -1 and the quote is treated as ordinary code.
                end = text.indexOf(c, i + 1);
            } else if ((c == '#' || c == '$') && i + 1 < len && text.charAt(i + 1) == '{') {
                // #{ or ${ protects text up to the next "}", so row numbers inside parameter names
                // are never rewritten.
                end = text.indexOf('}', i + 2);
            }
            //发现常量/参数，格式化之前积累的代码，原样追加
            if (end > 0) {
                // Code collected so far is formatted before the protected block is copied as is,
                // so for exp "{%s}", "=IF(A1>0,'B2')" gives "=IF(A{1}>0,'B2')".
                result.append(formatCodeSegment(code.toString(), exp));
                code.setLength(0);
                result.append(text, i, end + 1);
                i = end + 1;
            } else {
                code.append(c);
                i++;
            }
        }
        //追加最后一段代码
        result.append(formatCodeSegment(code.toString(), exp));
        return result.toString();
    }

    /**
     * 替换代码片段中坐标的行号
     */
    private static String formatCodeSegment(String code, String exp) {
        if (code.isEmpty()) {
            return code;
        }
        Matcher m1 = RegexPatterns.CELL_REF.matcher(code);
        StringBuffer sb = new StringBuffer();
        while (m1.find()) {
            // quoteReplacement keeps exp literal, so no pre-escaping is needed on this path.
            m1.appendReplacement(sb, Matcher.quoteReplacement(m1.group(1) + String.format(exp, m1.group(2))));
        }
        m1.appendTail(sb);
        return sb.toString();
    }

    /**
     * 原样返回规则表达式（未被调用）
     */
    private static String returnExpression(String num, String exp) {
        return exp;
    }


    /**
     * 移除JSON字符串中的反斜杠
     *
     * @param jsonStr JSON字符串
     * @return 处理后的字符串
     */
    public static String removeBackslashes(String jsonStr) {

        // 使用正则表达式替换掉所有反斜杠
        return jsonStr.replaceAll("\\\\", "");
    }

    /**
     * URL 替换特殊字符
     *
     * @param apiUrl
     */
    public static String encodeQueryString(String apiUrl) {
        if (OkConvertUtils.isNotEmpty(apiUrl)) {
            if (apiUrl.indexOf("?") > 0) {
                //截取问号后 参数,特殊处理
                String substring = apiUrl.substring(apiUrl.indexOf("?"), apiUrl.length());
                if (substring.indexOf("+") != -1) {
                    substring = substring.replaceAll("\\+", "%2B");
                }
                if (substring.indexOf("#") != -1) {
                    substring = substring.replaceAll("#", "%23");
                }
                if (substring.indexOf("@") != -1) {
                    substring = substring.replaceAll("@", "%40");
                }
                //问号前的地址
                String apiSub = apiUrl.substring(0, apiUrl.indexOf("?"));
                //重新拼接
                apiUrl = apiSub + substring;
            }
        }
        return apiUrl;
    }

    /**
     * 返回完整地址
     * @param url
     * @return
     */
    public static String toAbsoluteUrl(String url) {
        // Any "http" substring anywhere counts as already absolute; otherwise the base URL is
        // prefixed with no slash added between them.
        if(url.indexOf("http")==-1){
            HttpServletRequest request = JimuSpringContextUtils.getHttpServletRequest();
            String baseUrl = getBaseUrl(request);
            url=baseUrl+url;
        }
        return url;
    }

    /**
     * 解析统一样式,返回rgb颜色值
     * @param bgcolor 颜色值，如 #ffffff 或颜色名称
     * @return rgb
     */
    public static String toRgbColor(String bgcolor) {
        // Anything other than letters, digits and "#" returns an empty string.
        String pattern0 = "^[a-z0-9A-Z#]+$";
        boolean color = FunctionAnalysisUtils.matchesPattern(pattern0, bgcolor);
        if(!color){
            return "";
        }else{
            //如果是rgb格式，那么只返回颜色值，如： 2,2,3
            if(bgcolor.contains("rgb")){
                bgcolor = bgcolor.replace("rgb","")
                        .replace("(","")
                        .replace(")","");
                String[] split = bgcolor.split(",");
                if (split.length==3){
                    return bgcolor;
                }else{
                    return "";
                }
            }else if(bgcolor.contains("#")){
                //如果是#开头，那么需要判断长度
                if (bgcolor.length() == 4) {
                    // Three-digit hex is expanded, so "#abc" becomes "#aabbcc".
                    bgcolor = bgcolor.replace("#", "");
                    String str = "";
                    for (int i = 0; i < bgcolor.length(); i++) {
                        char c = bgcolor.charAt(i);
                        str += c + "" + c;
                    }
                    bgcolor= "#"+str;
                }
                if (bgcolor.length()==7){
                    try {
                        // Each pair is read as base-16, so "#ff8000" gives "255,128,0".
                        int r = Integer.parseInt(bgcolor.substring(1, 3), 16);
                        int g = Integer.parseInt(bgcolor.substring(3, 5), 16);
                        int b = Integer.parseInt(bgcolor.substring(5, 7), 16);
                        return r+","+g+","+b;
                    } catch (NumberFormatException e) {
                        //颜色值非法
                        return "";
                    }
                }else{
                    return "";
                }
            }else{
                // Other colour names are looked up through ColorCodes.
                return ColorCodes.getColorRgb(bgcolor);
            }
        }
    }

    /**
     * Removes one trailing semicolon; sql must not be null.
     */
    public static String stripTrailingSemicolon(String sql) {
        if (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1);
        }
        return sql;
    }

    /**
     * 根据数据源标识拆分参数
     * @param jmReportDb
     * @param paramJson
     * @return {source1 : {id: 1, name : xx}}
     */
    public static Map<String, JSONObject> splitParamsByDbCode(JmReportDb jmReportDb, JSONObject paramJson) {
        // Keys prefixed with the dbCode and two underscores are copied unprefixed into this
        // source's object, so "ds1__id" becomes "id" under "ds1".
        Map<String, JSONObject> map = new HashMap<>(5);
        //深度克隆
        JSONObject sharedQueryParams = OkConvertUtils.jsonDeepClone(paramJson);
        // 动态数据源的查询参数转换
        String dbCode = jmReportDb.getDbCode();
        // 拆分后的json
        JSONObject json = new JSONObject();
        //分离查询参数
        Iterator iter = paramJson.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String) iter.next();
            String keyPrefix = dbCode + "__";
            if (key.startsWith(keyPrefix)) {
                //进行参数转换
                String realKey = key.replace(keyPrefix, "");
                json.put(realKey, paramJson.get(key));
                //从克隆的参数中移除
                sharedQueryParams.remove(key);
            }
            // The source entry is written on each pass of the loop, so it exists whenever
            // paramJson has at least one key.
            map.put(dbCode, json);
        }

        //参数为空，设置默认查询参数
        if (OkConvertUtils.isEmpty(paramJson)) {
            // Empty input still yields an entry for the source, holding a new empty object.
            paramJson = new JSONObject();
            map.put(dbCode, paramJson);
        }
        //填充多数据源共享查询参数
        map.put("shared_query_param", paramJson);

        return map;
    }

    public static String formatDateTime(LocalDateTime value){
        // A new formatter is built on each call with pattern yyyy-MM-dd HH:mm:ss.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        return formatter.format(value);
    }

    /**
     * Draws from 26 lowercase letters with a new Random each call; five letters give 11,881,376
     * combinations.
     */
    public static String randomLetters(int length) {
        char[] chr = {'a', 'b', 'c', 'd', 'e','f','g','h','i','j','k','l','m','n','o','p','q','r','s','t','u','v','w','x','y','z'};
        StringBuilder builder = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < length; i++) {
            builder.append(chr[random.nextInt(26)]);
        }
        return builder.toString();
    }

    public static String appendOrderBy(String dbSql, List<JmReportDbField> jmReportDbFields) {
        log.debug("原始SQL: 未注入order by 之前的sql " + dbSql);
        // Upper-casing lets ORDER_BY match however the SQL is written, while the original text is
        // what gets extended.
        String text = dbSql.toUpperCase();

        //判断sql中是否已经有order by语句
        Pattern pattern = RegexPatterns.ORDER_BY;
        Matcher matcher = pattern.matcher(text);
        // An existing order clause is left untouched.
        if (matcher.find()) {
            return dbSql;
        }

        if (CollectionUtils.isEmpty(jmReportDbFields)) {
            return dbSql;
        }
        //获取需要排序的字段
        List<JmReportDbField> dbFields = jmReportDbFields.stream()
                .filter(dbFiled -> dbFiled.getExtJson() != null && dbFiled.getExtJson().contains("order"))
                .collect(Collectors.toList());

        if (null == dbFields || dbFields.size() == 0)
            return dbSql;

        //desc
        StringBuilder descStr = new StringBuilder();
        //asc
        StringBuilder ascStr = new StringBuilder();

        for (JmReportDbField dbField : dbFields) {
            String extJson = dbField.getExtJson();
            if (OkConvertUtils.isNotEmpty(extJson)) {
                JSONObject jsonObject = JSONObject.parseObject(extJson);
                if (jsonObject.containsKey("order")) {
                    String str = jsonObject.getString("order");
                    if ("asc".equals(str)) {
                        ascStr.append(dbField.getFieldName()).append(",");
                    } else if ("desc".equals(str)) {
                        descStr.append(dbField.getFieldName()).append(",");
                    }
                }
            }
        }

        String desc = descStr.toString();
        String asc = ascStr.toString();
        // Descending fields come first and ascending ones after; with a desc, b asc, c desc the
        // SQL gains " ORDER BY a,c DESC, b ASC".
        if (OkConvertUtils.isNotEmpty(desc)) {
            //有DESC，则追加ORDER BY和DESC
            dbSql = dbSql + " ORDER BY " + descStr.substring(0, descStr.lastIndexOf(",")) + " DESC";
            //DESC或ASC都有则先排DESC再排ASC
            if (OkConvertUtils.isNotEmpty(asc)) {
                dbSql = dbSql + ", " + ascStr.substring(0, ascStr.lastIndexOf(",")) + " ASC";
            }
        } else {
            if (OkConvertUtils.isNotEmpty(asc)) {
                //没有DESC，有ASC，则追加ORDER BY和ASC
                dbSql = dbSql + " ORDER BY " + ascStr.substring(0, ascStr.lastIndexOf(",")) + " ASC";
            }
        }

        log.debug("通过程序注入 order by 之后的sql " + dbSql);
        return dbSql;
    }

    /**
     * 判断是否是数字：非空、不能是单个的 + 或 -，包含整数和小数
     */
    public static Boolean isNumericText(String text) {
        // Null, empty, and a lone plus or minus are rejected before the patterns are tried.
        if (null == text || "".equals(text)) {
            return false;
        }
        if ("+".equals(text.trim()) || "-".equals(text.trim())) {
            return false;
        }

        Pattern pattern = RegexPatterns.NUMBER;
        // NUMBER is tried first and SIGNED_DECIMAL second; either full match counts.
        boolean isNumber = pattern.matcher(text).matches();
        if (isNumber) {
            return isNumber;
        }
        pattern = RegexPatterns.SIGNED_DECIMAL;
        return pattern.matcher(text).matches();

    }

    public static String toJsonString(Map map) {
        return JSON.toJSONString(map);
    }

    /**
     * 获取下拉搜索框数量（默认10条）
     * @param extJson
     * @return
     */
    public static int getSelectSearchPageSize(String extJson) {
        if (OkConvertUtils.isNotEmpty(extJson)) {
            JSONObject jsonObject = JSONObject.parseObject(extJson);
            Object selectSearchPageSize = jsonObject.get("selectSearchPageSize");
            if (OkConvertUtils.isNotEmpty(selectSearchPageSize)){
                // The setting must be integer text, or Integer.valueOf throws; when it is missing
                // the default is 10.
                return Integer.valueOf(selectSearchPageSize.toString());
            }
        }
        return 10;
    }

    /**
     * 获取字典数据源
     * @param extJson
     * @param dbSource
     * @return
     */
    public static String getDictDbSource(String extJson,String dbSource) {
        if (OkConvertUtils.isEmpty(extJson)) {
            return dbSource;
        }

        try {
            // Unparsable extJson is logged and falls back to the given source.
            JSONObject jsonObject = JSONObject.parseObject(extJson);
            String dictDbSource = jsonObject == null ? null : jsonObject.getString("dictDbSource");
            if (OkConvertUtils.isNotEmpty(dictDbSource)) {
                return dictDbSource;
            }
        } catch (Exception e) {
            log.warn("extJson解析失败：{}", extJson);
        }

        return dbSource;
    }

    /**
     * Map<String, Object> 转 JmDictModel
     * @param dataLs
     * @return
     */
    public static List<JmDictModel> toDictModels(List<Map<String, Object>> dataLs) {
        List<JmDictModel> list = new ArrayList<>();
        for (Map<String, Object> map : dataLs) {
            JmDictModel dictModel = new JmDictModel();
            Object text = map.get("text");
            Object value = map.get("value");
            // Rows missing text or value are dropped; both are stored as strings.
            if (OkConvertUtils.isNotEmpty(text) && OkConvertUtils.isNotEmpty(value)){
                dictModel.setText(text.toString());
                dictModel.setValue(value.toString());
                list.add(dictModel);
            }
        }
        return list;
    }

    /**
     * Existing tenant headers in either form are kept, and nothing is added without a token
     * client.
     */
    public static HttpHeaders addTenantHeaders(HttpHeaders httpHeaders) {
        //判断是否已经有租户id
        if (httpHeaders.containsKey("tenantId") || httpHeaders.containsKey("X-Tenant-Id")) {
            return httpHeaders;
        }

        String tenantId = "";
        if(tokenClient != null) {
            tenantId = tokenClient.getTenantId();
            // The same tenant id is sent under both header names.
            httpHeaders.add("X-Tenant-Id", tenantId);
            httpHeaders.add("tenantId", tenantId);
        }
        return httpHeaders;
    }

    /**
     * Adds the token under both header names only when the token client has been cached.
     */
    private static HttpHeaders addTokenHeaders(HttpHeaders httpHeaders) {
        if(tokenClient != null) {
            String token = tokenClient.getToken();
            httpHeaders.add("X-Access-Token", token);
            httpHeaders.add("token", token);
        }
        return httpHeaders;
    }

    /**
     * 解析数字参数
     * @param value 值
     * @return 整数类返回整数，其他数字返回double，非数字原样返回
     */
    public static Object parseNumber(String value) {
        // Non-numeric text is returned unchanged, as a String.
        if (isNumericText(value)) {
            BigDecimal bigDecimal = new BigDecimal(value);
            if (isIntegerText(value)) {
                try {
                    // Integers that fit in int become Integer, for example "42" gives 42.
                    return bigDecimal.intValueExact();
                } catch (ArithmeticException e) {
                    // Larger integers become Long while their bit length is under 64, for example
                    // "3000000000"; larger still stay BigDecimal.
                    return bigDecimal.toBigInteger().bitLength() < 64 ? (Object) bigDecimal.longValue() : bigDecimal;
                }
            } else {
                // Values with a fraction become Double, so "1.5" gives 1.5 and "1.0" gives 1.0.
                return bigDecimal.doubleValue();
            }
        }
        return value;
    }


    /**
     *  判断是否为正负整数
     */
    public static boolean isIntegerText(String str) {
        if (null == str || "".equals(str)) {
            return false;
        }
        // The digit part may be empty, so a lone sign also matches; parseNumber rules that out
        // earlier through isNumericText.
        Pattern pattern = Pattern.compile("^[-+]?[\\d]*$");
        return pattern.matcher(str).matches();
    }

    public static void setHttpSession(HttpHeaders httpHeaders){
        HttpServletRequest request = JimuSpringContextUtils.getHttpServletRequest();
        if (null==request){
            return;
        }
        // getSession() creates a session when the request has none.
        HttpSession session = request.getSession();
        // Headers are added only when the session carries a login source; the Spring Security
        // context is sent as fastjson text.
        if (null != session && OkConvertUtils.isNotEmpty(session.getAttribute("loginFrom"))){
            httpHeaders.add("jm_login_from",session.getAttribute("loginFrom").toString());
            Object context = session.getAttribute("SPRING_SECURITY_CONTEXT");
            httpHeaders.add("jm_spring_security_context", JSONObject.toJSONString(context));
        }
    }

    /**
     * 判断 sql 中的 target 是否位于 <#if> 块内
     * @param sql              sql
     * @param target           要查找的文本（按字面匹配）
     * @return
     */
    public static boolean isInsideIfBlock(String sql, String target) {
        // Pattern.quote makes $ and braces in the target match literally.
        String escapedTarget = Pattern.quote(target);

        // (?s) lets the block span lines, and the lazy parts stop at the nearest closing tag after
        // the target.
        String regex = "(?s)<#if.*?>.*" + escapedTarget + ".*?</#if>";

        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(sql);

        return matcher.find();
    }

    /**
     * Unreadable image bytes fall back to the full cell size, and read errors are wrapped in
     * RuntimeException.
     */
    public static float[] calcImageSize(String imgSize, float cellWidth, float cellHeight, byte[] codeToFile) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(codeToFile));
            if (null == image) {
                // 无法处理的图片，给到默认长宽
                return new float[]{cellWidth, cellHeight};
            }

            int height = image.getHeight();
            int width = image.getWidth();

            // Modes "0" and "5" stretch to the cell, "2" fills the cell width, "3" fills the cell
            // height, and "1", "4" and any other value keep the aspect ratio inside the cell.
            return switch (imgSize) {
                case "0" -> new float[]{cellWidth, cellHeight};
                case "1" -> fitToCellKeepRatio(width, height, cellWidth, cellHeight);
                case "2" -> fitHeightToCell((float) width, (float) height, cellWidth, cellHeight);
                case "3" -> fitWidthToCell(width, height, cellWidth, cellHeight);
                case "4" -> fitToCellKeepRatio(width, height, cellWidth, cellHeight);
                case "5" -> new float[]{cellWidth, cellHeight};
                default -> fitToCellKeepRatio(width, height, cellWidth, cellHeight);
            };
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The height is fixed to the cell and the width follows the ratio, capped at the cell width; a
     * 200x100 image in a 150x60 cell gives 120x60.
     */
    private static float[] fitWidthToCell(int width, int height, float cellWidth, float cellHeight) {
        // 计算图片的宽高比
        float ratios = (float) width / height;
        // 计算图片在单元格中宽度不超过单元格宽度
        float dWidth = cellHeight * ratios;
        if (dWidth > cellWidth) {
            dWidth = cellWidth;
        }
        return new float[]{dWidth, cellHeight};
    }

    /**
     * The width is fixed to the cell and the height follows the ratio, capped at the cell height;
     * 200x100 in 150x60 gives ratio 0.5, height 75, capped to 60.
     */
    private static float[] fitHeightToCell(float width, float height, float cellWidth, float cellHeight) {
        // 计算图片的高宽比
        float ratio = height / width;
        // 计算图片在单元格中高度不超过单元格高度
        float dHeight = cellWidth * ratio;
        if (dHeight > cellHeight) {
            dHeight = cellHeight;
        }
        return new float[]{cellWidth, dHeight};
    }

    /**
     * Uses the smaller scale factor so both sides fit; 200x100 in 150x60 gives factors 0.75 and
     * 0.6, so 120x60. Small images are scaled up the same way.
     */
    public static float[] fitToCellKeepRatio(int width, int height, float cellWidth, float cellHeight) {
        float rateW = cellWidth / width;
        float rateH = cellHeight / height;

        float min = Math.min(rateW, rateH);
        return new float[]{width * min, height * min};
    }

    public static String getFirstImagePath(String imagePaths) {
        if (OkConvertUtils.isEmpty(imagePaths)) {
            return "";
        }
        // The first comma-separated entry is returned trimmed, so "a.png, b.png" gives "a.png";
        // text starting with a comma gives "".
        Pattern pattern = Pattern.compile("^\\s*([^,]+)");
        Matcher matcher = pattern.matcher(imagePaths);
        if (matcher.find()) {
            return matcher.group(1).trim();
        }
        return "";
    }

    /**
     * 校验报表名称不能包含特殊字符
     */
    public static void validateReportName(String name) {
        // A null name passes; the pattern covers both quote kinds, curly double quotes, $, #,
        // angle brackets, braces and the backslash.
        if (name != null && illegalNamePattern.matcher(name).find()) {
            throw new JimuReportException(
                    JimuI18nUtils.get("jm.api.reportNameIllegalChars", "报表名称不能包含特殊字符：' \" $ # < > { } \\"));
        }
    }

    /** Views a client may open in one minute before it is answered 429. */
    private static final int VIEW_REQUEST_LIMIT = 120;

    /** Client address: [minute, views in that minute]. */
    private static final Map<String, long[]> VIEW_REQUESTS = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Counts a report view of the request's client: false once the client opened more than
     * VIEW_REQUEST_LIMIT views in the current minute.
     */
    public static boolean checkRequestLimit(HttpServletRequest request) {
        // Requests are bucketed by whole minutes since the epoch, so the window resets at each
        // minute boundary, not sixty seconds after a client's first view.
        long minute = System.currentTimeMillis() / 60000L;
        // compute runs atomically per key in the ConcurrentHashMap; a new client or a new minute
        // starts at 1, otherwise the count grows.
        long[] window = VIEW_REQUESTS.compute(request.getRemoteAddr(), (k, w) -> {
            if (w == null || w[0] != minute) {
                return new long[]{minute, 1};
            }
            w[1]++;
            return w;
        });
        // The 121st view within one minute from the same remote address returns false; the counter
        // keeps counting past the limit.
        return window[1] <= VIEW_REQUEST_LIMIT;
    }

    public static void main(String[] args) {
        System.out.println(isNumericText("+"));
    }
}
