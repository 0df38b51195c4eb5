/*
 * Supplies static helpers for the report engine: it prepares data-set SQL, calls API data sets,
 * and formats cell values. SQL passes through prepareSql or prepareSqlWithParams. These substitute
 * #{} system values, turn passed ${} parameters into named placeholders stored in sqlParamsMap (or
 * inline them), and let removeDynamicConditions rewrite the ${} conditions still left into 1=1.
 * API data sets go through resolveApiUrl, then httpGet or httpPost, which build token and tenant
 * headers and call checkUrlSafety before sending. The static fields cache the token client, base
 * config and IP whitelist on first use, and lastRequestTimes keeps per-URI timestamps for
 * allowRequest. The remaining helpers convert rows, numbers, dates, colours and image sizes, and
 * build INSERT statements by reflection.
 */
package org.jeecg.modules.jmreport.desreport.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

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
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.compress.utils.IOUtils;
import org.jeecg.modules.jmreport.api.data.IDataSetFactory;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.DecimalFormatUtils;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.SqlInjectionUtil;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.config.oss.dto.Firewall;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.dyndb.query.QueryConditionBuilder;
import org.jeecg.modules.jmreport.dyndb.util.DbTypeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.util.CollectionUtils;

/**
 * Holds no instance state; every member is static, and the cached collaborators below are taken
 * from the Spring context the first time they are needed.
 */
public class JmReportUtil {

    private static final Logger logger = LoggerFactory.getLogger(JmReportUtil.class);

    /**
     * Maps a request URI, cut before any token= part, to the milliseconds of its last accepted
     * call; allowRequest reads and overwrites it, and this class never removes entries.
     */
    private static ConcurrentHashMap<String, Long> lastRequestTimes = new ConcurrentHashMap<>();

    /**
     * Filled by ensureTokenClient on first need and null until then; addTenantHeader and
     * addTokenHeaders do not call ensureTokenClient themselves, so they add nothing while it is
     * still null.
     */
    private static JmReportTokenClient tokenClient;

    /**
     * Fetched from the Spring context the first time checkUrlSafety runs; its firewall settings
     * decide whether URL checks happen at all.
     */
    private static JmReportBaseConfig baseConfig;

    /**
     * Created by checkUrlSafety from the first non-empty apiDsIpWhite list it sees and reused by
     * every later check.
     */
    private static IpWhitelist ipWhitelist;

    /**
     * where关键字
     */
    public static final String WHERE_KEYWORD = " where ";

    /**
     * and关键字
     */
    public static final String AND_KEYWORD = " and ";

    /**
     * OR关键字
     */
    public static final String OR_KEYWORD = " or ";

    public final static String ZERO = "0";

    /** 简单判断jeecg环境 */
    public static Boolean jeecgAvailable = false;

    static {
        // Either try block can mark the host as a jeecg application: the first needs all three
        // classes to load, the second both of its two. A missing class only ends that block early,
        // leaving the flag as it was.
        try {
            Class.forName("org.jeecg.config.JeecgBaseConfig");
            Class.forName("org.jeecg.modules.system.controller.LoginController");
            Class.forName("org.jeecg.common.modules.redis.listener.JeecgRedisListener");
            jeecgAvailable = true;
        } catch (Exception e1) {
        }
        try {
           Class.forName("org.jeecg.common.api.vo.Result");
           Class.forName("org.jeecg.common.aspect.DictAspect");
           jeecgAvailable = true;
        } catch (Exception e1) {
        }
    }

    /**
     * 判断list是否有值
     * @param list
     * @return
     */
    public static boolean isNotEmptyList(List list) {
        // Null and a list of size zero both give false.
        if (list != null && list.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 行按照行号顺序排序
     *
     * @param rowJson
     * @return
     */
    public static JSONObject sortRowKeys(JSONObject rowJson) {
        // Null input returns null rather than an empty object.
        if (rowJson == null) {
            return null;
        }

        // 取出行号
        List list = new ArrayList();
        String row;
        // 行号排序
        Iterator rowI = rowJson.keySet().iterator();
        // Only numeric row keys are kept; empty keys and the non-row keys NaN, len and cells are
        // dropped, and any other non-numeric key makes Integer.parseInt throw.
        while (rowI.hasNext()) {
            row = (String) rowI.next();
            if (OkConvertUtils.isNotEmpty(row) && !"NaN".equals(row) && !"len".equals(row) && !"cells".equals(row)) {
                list.add(Integer.parseInt(row));
            }
        }
        // Sorting as integers puts 10 after 9 where string order would put it after 1; for example
        // keys 10, 2, 1 come out as 1, 2, 10.
        Collections.sort(list);

        // 排序
        JSONObject jsonObject;
        JSONArray jsonArray = new JSONArray();

        //存储排序后的行json
        JSONObject rowJsonObject = new JSONObject(true);

        // The ordered JSONObject created above keeps insertion order, so the returned object lists
        // its rows in this numeric order.
        for (Integer i : (List<Integer>) list) {
            jsonObject = rowJson.getJSONObject(String.valueOf(i));
            jsonArray.add(jsonObject);
            rowJsonObject.put(String.valueOf(i), jsonObject);
            jsonObject = null;
        }
        return rowJsonObject;
    }

    /**
     * 标准化处理每条记录
     * <ul>
     * <li>1、字段名称转为小写</li>
     * <li>2、Clob字段处理转成String处理</li>
     * <li>3、byte[]类型转换成String</li>
     * <li>4、Blob类型转换成String</li>
     * </ul>
     *
     * @param list
     * @return
     */
    public static List<Map<String, Object>> normalizeRows(List<Map<String, Object>> list) {
        // Null or empty input returns null, not an empty list; null rows inside the list are
        // skipped.
        if (OkConvertUtils.isEmpty(list)) {
            return null;
        }
        List select = new ArrayList();
        Map resultMap = null;
        for (Map row : list) {
            if (row == null) {
                continue;
            }
            // A LinkedHashMap keeps the source column order in the normalized row.
            resultMap = new LinkedHashMap(5);
            Set keySet = row.keySet();
            for (String key : (Set<String>) keySet) {
                Object val = row.get(key);
                // Values are converted by type: Clob to its text, byte[] with the platform default
                // charset, Blob as UTF-8 text, and LocalDateTime or Timestamp to yyyy-MM-dd
                // HH:mm:ss text. Any other value passes through unchanged.
                if (val instanceof Clob) {
                    val = clobToString((Clob) val);
                } else if (val instanceof byte[]) {
                    val = new String((byte[]) (byte[]) val);
                } else if (val instanceof Blob) {
                    // If reading the Blob fails, the error is only printed and the value stays the
                    // Blob object itself.
                    try {
                        if (val != null) {
                            Blob blobVal = (Blob) val;
                            // Blob positions start at 1, and the length is cast to int, so the
                            // read covers the whole Blob only up to Integer.MAX_VALUE bytes.
                            val = new String(blobVal.getBytes(1, (int) blobVal.length()), "UTF-8");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (val instanceof LocalDateTime) {
                    val = formatDateTime((LocalDateTime) val);
                } else if (val instanceof Timestamp) {
                    Timestamp timestamp = (Timestamp) val;
                    val = formatDateTime(timestamp.toLocalDateTime());
                }

                // Keys are lower-cased, so two columns differing only in case collapse into one
                // entry, the later one winning.
                String newKey = key.toLowerCase();

                // The pattern matches any text ending in a dot followed only by zeros: 12.0 and
                // 3.00 match and are stored as strings, while 12.5 and 100 keep their original
                // type.
                if (val != null && val.toString().matches("^[\\s\\S]*\\.0+$")) {
                    // 如果是浮点类型，转成字符串显示，否则excel上显示小数位
                    val = val.toString();
                }
                resultMap.put(newKey, val);
            }
            select.add(resultMap);
        }
        return select;
    }

    /**
     * 解析clob对象
     *
     * @param clob
     * @return
     */
    public static String clobToString(Clob clob) {
        // Returns empty text when reading fails, so a failed read looks the same as an empty Clob
        // to the caller.
        String clobStr = "";
        try {
            Reader inStream = clob.getCharacterStream();
            // The buffer is sized to the Clob length, and the loop repeats because one read call
            // may return fewer chars than asked; it stops when the buffer is full or the stream
            // ends, and len then counts the chars actually read.
            char[] c = new char[(int) clob.length()];
            int len = 0, n;
            while (len < c.length && (n = inStream.read(c, len, c.length - len)) != -1) {
                len += n;
            }
            clobStr = new String(c, 0, len);
            inStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return clobStr;
    }

    /**
     * 组装where 语句
     * <ul>
     *     <li>1、拼接where语句</li>
     *     <li>2、sql参数</li>
     * </ul>
     *
     * @param type        字段渲染的类型
     * @param temp        值
     * @param dataBase    数据库编码
     * @param sb          拼接sql对象
     * @param sqlParamsMap sql参数
     * @param field       字段名称
     * @param dbParamType 参数方式
     */
    private static void appendSqlParam(String type, Object temp, String dataBase, StringBuffer sb, Map<String, Object> sqlParamsMap, String field, String dbParamType) {
        // 当出现name重复的情况，重命名
        if (sqlParamsMap.containsKey(field)) {
            // A name already used in sqlParamsMap gets five random lowercase letters appended, so
            // each value keeps its own key; the renamed key is the one the placeholder refers to.
            field = field + randomLetters(5);
        }
        // The placeholder is written with the same, possibly renamed, name under which the value
        // is stored on the next line.
        QueryConditionBuilder.appendParamPlaceholder(sb, dataBase, type, dbParamType, field);
        sqlParamsMap.put(field, temp);
    }

    /**
     * 拼装查询查询条件
     *
     * @param dbCode   动态数据库编码
     * @param dataBase 数据库类型
     * @param item     字段信息
     * @param params   参数信息
     * @param sb       组装的sql对象
     * @param sqlParamsMap sql携带参数
     * @param dbParamType  参数类型  #{} ${}
     * @return
     */
    public static boolean appendQueryCondition(String dbCode, String dataBase, JmReportDbField item, JSONObject params, StringBuffer sb, Map<String, Object> sqlParamsMap, String dbParamType, boolean izExitEnd) {
        // The SQL uses the physical column name for the FILES source when one is set, while the
        // request parameter key below always uses the logical field name.
        String field = item.getFieldName();
        if ("FILES".equals(dataBase)) {
            field = OkConvertUtils.getString(item.getFieldNamePhysics(), field);
        }
        // 简单查询，like模式
        String paramKey = dbCode + "__" + item.getFieldName();
        String type = item.getWidgetType();
        String condition = "";
        // izExitEnd tells whether sb already holds a condition; only then does this field's first
        // condition start with AND. The updated flag is returned so the caller can chain calls
        // across fields.
        if (izExitEnd) {
            condition = " AND ";
        }
        // Range mode reads the keys paramKey_begin and paramKey_end. For dbCode d1 and field age,
        // d1__age_begin=18 and d1__age_end=30 give age>= with a placeholder for 18 stored under
        // age, then AND age<= with one for 30 stored under age plus five random letters.
        if (JmConst.QUERY_MODE_RANGE.equals(item.getSearchMode())) {
            // 查询模式为范围查询
            Object valueBegin = params.get(paramKey + "_begin");
            if (valueBegin != null) {
                String temp = valueBegin.toString();
                // A null value or empty text adds nothing for that bound.
                if (!"".equals(temp)) {
                    //java 中字段变量可能有重复的
                    sb.append(condition + field + ">=");
                    appendSqlParam(type, valueBegin, dataBase, sb, sqlParamsMap, field, dbParamType);
                    // After a begin condition has been written, the end condition must be joined
                    // with AND.
                    condition = " AND ";
                    izExitEnd = true;
                }
            }
            Object valueEnd = params.get(paramKey + "_end");
            if (valueEnd != null) {
                String temp = valueEnd.toString();
                if (!"".equals(temp)) {
                    sb.append(condition + field + "<=");
                    appendSqlParam(type, valueEnd, dataBase, sb, sqlParamsMap, field, dbParamType);

                    izExitEnd = true;
                }
            }
        } else {
            Object value = params.get(paramKey);
            if (value != null) {
                String temp = value.toString();
                if (!"".equals(temp)) {
                    sb.append(condition);
                    // Oracle and Postgres date widgets get an equality test with a typed
                    // placeholder instead of the generic condition builder; the two branches
                    // differ only in the database test.
                    if (DbTypeUtils.isOracle(dataBase) && type.toLowerCase().indexOf("date") >= 0) {
                        sb.append(field + "=");
                        // 当出现name重复的情况，重命名
                        if (sqlParamsMap.containsKey(field)) {
                            field = field + randomLetters(5);
                        }
                        QueryConditionBuilder.appendParamPlaceholder(sb, dataBase, type, dbParamType, field);
                        sqlParamsMap.put(field, value);
                    } else if (DbTypeUtils.isPostgres(dataBase) && type.toLowerCase().indexOf("date") >= 0) {
                        sb.append(field + "=");
                        // 当出现name重复的情况，重命名
                        if (sqlParamsMap.containsKey(field)) {
                            field = field + randomLetters(5);
                        }
                        QueryConditionBuilder.appendParamPlaceholder(sb, dataBase, type, dbParamType, field);
                        sqlParamsMap.put(field, value);
                    } else {
                        // 判断是否是文本类型
                        boolean isString = !"number".equals(type);
                        String fieldCondition = QueryConditionBuilder.buildCondition(field, "", value, isString, sqlParamsMap, dbParamType, dataBase);
                        sb.append(fieldCondition);
                    }
                    // Reached only after a non-empty value was written, so the next field is
                    // joined with AND.
                    izExitEnd = true;
                }
            }
        }
        return izExitEnd;
    }

    /**
     * sql语句预处理
     * @param sql SQL语句
     * @param systemParam 系统参数
     * @return 处理后的SQL语句
     */
    public static String prepareSql(String sql, Map<String, Object> systemParam) {
        // Null or empty SQL is rejected with JimuReportException before any other step.
        if (sql == null || "".equals(sql)) {
            throw new JimuReportException("sql为空");
        }
        // 如果sql最后有分号，则干掉（不然报错）
        if (sql.endsWith(";")) {
            // At most one semicolon is removed, and only when it is the very last character; a
            // space after it keeps it in place.
            sql = sql.substring(0, sql.length() - 1);
        }
        // The content filter runs on the SQL as written, before any #{} or ${} values are put in.
        SqlInjectionUtil.specialFilterContentForOnlineReport(sql);
        // The order matters: #{} system values are replaced first, then removeDynamicConditions
        // turns every ${} condition into 1=1, since nothing in this method binds ${} values.
        sql = replaceHashParams(sql, systemParam);
        //处理 ${}参数,没有传值自动删掉
        sql = removeDynamicConditions(sql, "\\$");
        return sql;
    }

    /**
     * sql语句预处理，并处理sql参数
     * @param sql SQL语句
     * @param systemParam 系统参数
     * @return 处理后的SQL语句
     */
    public static String prepareSqlWithParams(String sql, Map<String, Object> systemParam, JSONArray paramArray, Map<String, Object> sqlParamsMap, String dbParamType, Boolean izNoSql, String dbKey) {
        if (sql == null || "".equals(sql)) {
            throw new JimuReportException("sql为空");
        }
        // 如果sql最后有分号，则干掉（不然报错）
        if (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1);
        }
        // This variant also passes the data-source key to the content filter.
        SqlInjectionUtil.specialFilterContentForOnlineReport(dbKey, sql);
        // The steps run in a fixed order. System #{} values go in first. Next, bindSqlParams turns
        // each passed ${name} into a named placeholder or an inline value. Only after that does
        // removeDynamicConditions rewrite the ${} references still left unbound.
        sql = replaceHashParams(sql, systemParam);

        //绑定 ${}参数
        sql = bindSqlParams(paramArray, sql, sqlParamsMap, dbParamType, izNoSql);
        //处理 ${}参数,没有传值自动删掉
        sql = removeDynamicConditions(sql, "\\$");
        return sql;
    }

    /**
     * 处理where后的参数项
     * @param sql
     * @param type
     * @return
     */
    public static String removeDynamicConditions(String sql, String type) {
        // 忽略大小写
        sql = sql.replaceAll("(?i) where ", WHERE_KEYWORD);
        // Together with the line above, every case variant of where, and, or with single spaces
        // around it becomes lower case, so the keyword constants match with plain indexOf.
        // Newlines and tabs become spaces, so a condition split over lines still fits the pattern.
        sql = sql.replaceAll("(?i) and ", AND_KEYWORD);
        sql = sql.replaceAll("(?i) or ", OR_KEYWORD);
        sql = sql.replaceAll("\n", " ").replaceAll("\t", " ");
        // type is an escaped marker such as \$ or \#. A match is either a comma and spaces before
        // the placeholder, or a run of word chars or dots, one token with no comma or space, an
        // optional further token, then the placeholder and any non-space tail. For example, in
        // where name = ${name} order by id, the match is the space, name = ${name}.
        String regex = "(,\\s*|\\s*(\\w|\\.)+\\s*[^, ]+ *\\S*)" + type + "\\{\\w+\\}\\S*";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(sql);
        while (m.find()) {
            String whereParam = m.group();
            logger.debug("${}匹配带参SQL片段 ==>" + whereParam);
            // In the where case the text before where is kept and the condition becomes where 1=1.
            // For example, in from t where ${p} the match is the space, t where ${p}, and it
            // becomes t where 1=1.
            if (whereParam.indexOf(WHERE_KEYWORD) != -1) {
                String cloumn = whereParam.substring(0, whereParam.indexOf(WHERE_KEYWORD));
                sql = sql.replace(whereParam, cloumn + WHERE_KEYWORD + "1=1");
            } else if (whereParam.indexOf(AND_KEYWORD) != -1) {
                whereParam = whereParam.substring(whereParam.indexOf("and"));
                // When the kept part contains an opening bracket, only the text after it is
                // swapped for 1=1, so that bracket still pairs with its closing one.
                if (whereParam.indexOf("(") != -1) {
                    whereParam = whereParam.substring(whereParam.indexOf("(") + 1);
                    sql = sql.replace(whereParam, " 1=1 ");
                } else {
                    sql = sql.replace(whereParam, "and 1=1");
                }
            } else if (whereParam.indexOf(OR_KEYWORD) != -1) {
                // The or case follows the same rules as and: either the text after a bracket
                // becomes 1=1, or the whole part from or onward becomes or 1=1.
                whereParam = whereParam.substring(whereParam.indexOf("or"));
                if (whereParam.indexOf("(") != -1) {
                    whereParam = whereParam.substring(whereParam.indexOf("(") + 1);
                    sql = sql.replace(whereParam, " 1=1 ");
                } else {
                    sql = sql.replace(whereParam, "or 1=1");
                }
            } else if (whereParam.startsWith(",")) {
                // A comma-led match such as , ${col} becomes ,1, so a select list like select a,
                // ${col} from t stays valid.
                sql = sql.replace(whereParam, " ,1 ");
            } else if (whereParam.toLowerCase().contains("concat(")) {
                // For a concat( match, the closing bracket right after the match is replaced
                // together with it.
                sql = sql.replace(whereParam + ")", " 1=1 ");
            } else {
                // The fallback is skipped when the SQL holds the lowercase word case anywhere, or
                // when it is a call or exec statement; those keep their ${} text. For where name =
                // ${name} order by id, the fallback gives where 1=1 order by id.
                String callProcedure = wrapCallStatement(sql);
                if(!sql.contains("case") && OkConvertUtils.isEmpty(callProcedure)) {
                    // A closing bracket at the end of the match, with no opening bracket at its
                    // start, is left out of the replaced text, so the bracket that closes an
                    // enclosing group stays.
                    if (!whereParam.startsWith("(") && whereParam.endsWith(")")) {
                        whereParam = whereParam.substring(0, whereParam.length() - 1);
                    }
                    sql = sql.replace(whereParam, " 1=1 ");
                }
            }
            logger.debug("${}替换后结果 ==>" + sql);

        }
        //解决，当${}替换的参数在where后直接是order by 或者group by 等')'右边没有，还有参数的报错
        // 例如select * from sys_log where ${loginT} order by id desc
        sql = sql.replaceAll("(?i)\\(\\s*1=1\\s*(AND|OR)", "(");
        // The line above removes 1=1 and its joining AND or OR right after an opening bracket, so
        // (1=1 and b=2) becomes ( b=2). This line then removes an AND or OR followed by 1=1
        // anywhere, so a=1 and 1=1 becomes a=1.
        sql = sql.replaceAll("(?i)(AND|OR)\\s*1=1", "");
        return sql;
    }

    /**
     * 获取系统参数
     * @return 系统参数Map
     */
    public static Map<String, Object> getSystemParam() {
        // 获取到系统参数
        ensureTokenClient();
        // Asks the token client for the current user's values without a token; a null or empty
        // answer is replaced by a new map.
        Map result = tokenClient.getUserInformation(null);
        if (OkConvertUtils.isEmpty(result)) {
            result = new HashMap<>(4);
        }
        Date now = new Date();
        // sysDate and sysDateTime are filled only when the client did not supply them, so client
        // values win.
        if (result.get("sysDate") == null) {
            result.put("sysDate", org.jeecg.modules.jmreport.common.util.CommonUtils.formatDate(now));
        }
        if (result.get("sysDateTime") == null) {
            result.put("sysDateTime", org.jeecg.modules.jmreport.common.util.CommonUtils.formatDateTime(now));
        }
        return result;
    }

    /**
     * 替换# 系统占位参数
     * @param sql SQL语句
     * @param systemParam 系统参数
     * @return 替换后的SQL语句
     */
    public static String replaceHashParams(String sql, Map<String, Object> systemParam) {
        // With a system-param map, each #{name} found is replaced by that value's toString,
        // unquoted, or by empty text when the map has no value for it. With a null map,
        // removeDynamicConditions runs with the # marker instead, turning conditions that hold #{}
        // into 1=1.
        if (systemParam != null) {
            Set paramKey = extractHashParamNames(sql);
            if (null != paramKey && paramKey.size() > 0) {
                for (String key : (Set<String>) paramKey) {
                    if (systemParam.get(key) != null) {
                        String temp = systemParam.get(key).toString();
                        sql = sql.replace("#{" + key + "}", temp);
                    } else {
                        // 把sql中的 #{xxx} 替换成空字符串
                        sql = sql.replace("#{" + key + "}", "");
                    }
                }
            }
        }else{
            //排除无需转化的#sql
            sql = removeDynamicConditions(sql,"\\#");
        }
        return sql;
    }

    /**
     * 从sql中获取到 系统参数名称
     *
     * @param sql
     * @return
     */
    public static Set<String> extractHashParamNames(String sql) {
        // Empty SQL returns null, not an empty set. Names must be word characters only, so #{ a }
        // with spaces is not found, and the set drops repeated names.
        if (OkConvertUtils.isEmpty(sql)) {
            return null;
        }
        Set params = new HashSet<String>();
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
     * Does the same scan for ${name} placeholders but collects into a list, so repeats and the
     * order of appearance are kept; empty input returns null.
     */
    public static List<String> extractDollarParamNames(String sql) {
        if (OkConvertUtils.isEmpty(sql)) {
            return null;
        }
        List params = new ArrayList();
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
     * 解析api地址
     *
     * @param url 原url
     * @param systemParam 系统参数
     * @param apiBasePath 自定义前缀参数
     * @return
     */
    public static String resolveApiUrl(String url, Map<String, Object> systemParam, String apiBasePath) {
        // The base URL comes from the current request, or from the local server settings when
        // there is no request; a non-empty apiBasePath replaces it.
        HttpServletRequest request = JimuSpringContextUtils.getHttpServletRequest();
        String baseUrl = getBaseUrl(request);
        try {
            if (OkConvertUtils.isNotEmpty(apiBasePath)) {
                baseUrl = apiBasePath;
                logger.debug("自定义API接口的前缀 #{api_base_path} 和 #{domainURL}的值 = {}", baseUrl);
            } else {
                logger.debug("获取API接口的前缀 #{domainURL} 的值 = {}", baseUrl);
            }
        } catch (Exception e1) {
        }

        // 处理{{ domainURL }}
        String regex = "\\{\\{\\s*domainURL\\s*\\}\\}";
        // These fixed names are replaced before replaceHashParams runs. Otherwise that step would
        // match #{domainURL} and the others itself and blank them whenever systemParam has no
        // entry for them. The {{ }} and #{ } forms of domainURL and #{sys_base_path} get the base
        // URL, and #{api_base_path} gets apiBasePath.
        url = replaceIfFound(url, regex, baseUrl);
        // 处理#{domainURL}
        String regex_ = "#\\{\\s*domainURL\\s*\\}";
        url = replaceIfFound(url, regex_, baseUrl);
        // 处理#{sys_base_path}
        String regex2 = "#\\{\\s*sys_base_path\\s*\\}";
        url = replaceIfFound(url, regex2, baseUrl);
        // 处理#{api_base_path}
        String regex3 = "#\\{\\s*api_base_path\\s*\\}";
        url = replaceIfFound(url, regex3, apiBasePath);
        //处理常规#符号参数
        url = replaceHashParams(url, systemParam);
        return url;
    }

    /**
     * Replaces every match only after find confirms at least one. The value goes to replaceAll as
     * replacement text, where $ and backslash have special meaning.
     */
    private static String replaceIfFound(String url, String regex, String replaceValue) {
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(url);
        if (m.find()) {
            url = url.replaceAll(regex, replaceValue);
        }
        return url;
    }

    /**
     * 获取api请求基础地址
     *
     * @param request
     * @return
     */
    public static String getBaseUrl(HttpServletRequest request) {
        // Without a request, the address is built from server.port on the loopback host, ending
        // with a slash; if the Spring environment cannot be read, a fixed local address is
        // returned.
        if (null == request) {
            try {
                Environment env = JimuSpringContextUtils.getApplicationContext().getEnvironment();
                String port = env.getProperty("server.port");
                return "http://127.0.0.1:" + port + "/";
            } catch (Exception e) {
                return "http://127.0.0.1:8085/";
            }
        } else {
            //支持从网关读取接口地址
            String xGatewayBasePath = request.getHeader("X_GATEWAY_BASE_PATH");
            // A gateway base path sent in the X_GATEWAY_BASE_PATH header is returned as is, before
            // the request's own scheme, host and port are looked at.
            if (OkConvertUtils.isNotEmpty(xGatewayBasePath)) {
                return xGatewayBasePath;
            }
            String scheme = request.getScheme();
            String serverName = request.getServerName();
            int serverPort = request.getServerPort();
            String contextPath = request.getContextPath();
            return scheme + "://" + serverName + ":" + serverPort + contextPath;
        }
    }

    /**
     * GET方式请求api地址
     * @param url api请求地址
     * @param token 请求携带的token
     * @return json格式的字符串
     */
    public static String httpGet(String url, String token) {
        //请求头Token
        HttpHeaders httpHeaders = getCustomApiHeaders();
        // A null from getCustomApiHeaders means no custom headers, so token headers are built here
        // from the caller's token, or from the client's token when none is given. When custom
        // headers exist, the caller's token is not used.
        if (httpHeaders == null) {
            httpHeaders = new HttpHeaders();
            if (OkConvertUtils.isEmpty(token) && tokenClient != null) {
                token = tokenClient.getToken();
            }
            httpHeaders.add("X-Access-Token", token);
            httpHeaders.add("token", token);
        }
        // Custom headers without a token key get the client's token added under both
        // X-Access-Token and token.
        if(!httpHeaders.containsKey("token")) {
            httpHeaders = addTokenHeaders(httpHeaders);
        }
        // 支持塞一份租户ID到header头
        httpHeaders = addTenantHeader(httpHeaders);

        ResponseEntity response = null;
        // The URL check runs before session headers are added and before anything is sent; it
        // throws JimuReportException to stop the call.
        checkUrlSafety(url);
        //api数据集支持获取httpSession登录信息
        setHttpSession(httpHeaders);
        try {
            // Any exception from the request is logged with the URL and replaced by a
            // JimuReportException with a generic message, so the cause appears only in the log.
            response = RestTemplateUtil.getWithHeaders(url, httpHeaders, String.class);
        } catch (Exception e) {
            logger.error("GET 请求" + "url=" + url + " , api调用专用" + " error: " + e.getMessage());
            throw new JimuReportException("调用API失败，请检查请求地址或查看日志");
        }
        // The raw body text is returned; ResponseEntity gives null here when the response had no
        // body.
        return (String) response.getBody();
    }

    /**
     * POST方式请求api地址
     * @param url api请求地址
     * @param token 请求携带的token
     * @param body api body入参
     * @return json格式的字符串
     */
    public static String httpPost(String url, String token, Map<String, Object> body) {
        //请求头Token
        HttpHeaders httpHeaders = getCustomApiHeaders();
        // Header setup follows the same rules as in httpGet: the caller's token is used only when
        // no custom headers exist.
        if (httpHeaders == null) {
            httpHeaders = new HttpHeaders();
            if (OkConvertUtils.isEmpty(token) && tokenClient != null) {
                token = tokenClient.getToken();
            }
            httpHeaders.add("X-Access-Token", token);
            httpHeaders.add("token", token);
        }
        //增加自定gateway前置添加的token请求头参数名
        if(!httpHeaders.containsKey("token")) {
            httpHeaders = addTokenHeaders(httpHeaders);
        }
        // 支持塞一份租户ID到header头
        httpHeaders = addTenantHeader(httpHeaders);

        ResponseEntity response = null;
        checkUrlSafety(url);
        //api数据集支持获取httpSession登录信息
        setHttpSession(httpHeaders);
        try {
            // The body map is sent as the POST payload together with the prepared headers.
            response = RestTemplateUtil.postWithHeaders(url, httpHeaders, body, String.class);
        } catch (Exception e) {
            logger.error("POST请求" + " URL=" + url + " , api调用专用" + " error: " + e.getMessage());
            throw new JimuReportException("调用API失败，请检查请求地址或查看日志");
        }

        String data = (String) response.getBody();
        return data;
    }



    /**
     * 检查URL安全性，当为安全模式时，不能使用内网地址作为api接口
     */
    public static void checkUrlSafety(String urlStr) {
        // The base config is looked up once and then kept in the static field.
        if(null == baseConfig){
            baseConfig = JimuSpringContextUtils.getBean(JmReportBaseConfig.class);
        }
        Firewall firewall = baseConfig.getFirewall();
        // Missing firewall settings, or low-code mode dev, skips every check below.
        if(firewall == null || "dev".equals(firewall.getLowCodeMode())){
            //开发模式时跳过校验
            return;
        }
        //安全模式下api接口安全校验
        List<String> apiDsIpWhite = firewall.getApiDsIpWhite();
        // 如果创建IP白名单对象，则启用IP白名单
        if(OkConvertUtils.isNotEmpty(apiDsIpWhite)){
            // The whitelist object is built only from a non-empty list and, once built, is reused
            // by later calls.
            if(ipWhitelist == null){
                ipWhitelist = new IpWhitelist(apiDsIpWhite);
            }

        }
        URL url = null;
        try {
            // new URL throws for text without a known protocol, which becomes the invalid-URL
            // exception below; an unresolvable host becomes the host exception.
            url = new URL(urlStr);
            String host = url.getHost();
            logger.debug("域名或IP地址: {}", host);
            // 获取主机名对应的所有InetAddress对象
            InetAddress[] addresses = InetAddress.getAllByName(host);
            // 检查每个IP地址是否在内网
            for (InetAddress address : addresses) {
                // Every address the host resolves to is tested, so a name that resolves to both a
                // public and a private address is refused unless each private one is whitelisted.
                // The byte test only applies to IPv6 addresses because of the instanceof check.
                byte[] addressArr = address.getAddress();
                boolean isPrivate = address.isLoopbackAddress() || // 127.0.0.0/8, ::1
                        address.isAnyLocalAddress() || // 0.0.0.0, ::
                        address.isLinkLocalAddress() || // 169.254.0.0/16, fe80::/10
                        address.isSiteLocalAddress() || // 10.0.0.0/8, 172.16.0.0/12, 192.168.0.0/16, fec0::/10
                        (address instanceof Inet6Address && (addressArr[0] & 0xfe) == 0xfc); // fc00::/7
                if (isPrivate) {
                    // 如果内网地址存在白名单，则允许访问
                    boolean allowed = null!=ipWhitelist && ipWhitelist.containsIp(address.getHostAddress());
                    if(allowed){
                        continue;
                    }
                    throw new JimuReportException("安全模式下,不允许调用白名单外的内网接口");
                }
            }
        } catch (MalformedURLException e) {
            logger.error("无效的URL: {}", urlStr, e);
            throw new JimuReportException("安全模式下,无效的URL");
        } catch (UnknownHostException e) {
            logger.error("无法解析主机: {}", e.getMessage(), e);
            throw new JimuReportException("安全模式下,无法解析主机");
        }
    }

    /**
     * IP白名单解析类
     * 此类用于解析IP白名单，支持精确IP和CIDR格式的IP范围
     */
    static class IpWhitelist {
        private final Set<String> exactIps;
        private final Set<String> cidrRanges;

        /**
         * 构造函数，初始化IP白名单
         * @param ipWhitelist 包含IP白名单的List集合
         */
        public IpWhitelist(List<String> ipWhitelist) {
            // Entries containing a slash go to the CIDR set and all other non-empty entries to the
            // exact set; empty entries are skipped.
            this.exactIps = new HashSet<>();
            this.cidrRanges = new HashSet<>();

            for (String ip : ipWhitelist) {
                if(OkConvertUtils.isEmpty(ip)){
                    continue;
                }
                if (ip.contains("/")) {
                    cidrRanges.add(ip);
                } else {
                    exactIps.add(ip);
                }
            }
        }

        /**
         * 验证给定的IP是否在白名单中
         * @param ipAddress 需要验证的IP地址
         * @return 如果IP在白名单中，返回true；否则返回false
         */
        public boolean containsIp(String ipAddress) {
            // Exact entries are compared as plain strings against the form getHostAddress gives;
            // after that each CIDR entry is tried in turn until one matches.
            if (exactIps.contains(ipAddress)) {
                return true;
            }

            for (String cidr : cidrRanges) {
                if (matchesCidr(ipAddress, cidr)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * 检查给定的IP地址是否在CIDR范围内
         * @param ipAddress 需要检查的IP地址
         * @param cidr CIDR格式的IP范围
         * @return 如果IP地址在CIDR范围内，返回true；否则返回false
         */
        private boolean matchesCidr(String ipAddress, String cidr) {
            // The entry is split at the slash; the number after it is how many leading bits must
            // be equal.
            String[] parts = cidr.split("/");
            String ip = parts[0];
            int prefixLength = Integer.parseInt(parts[1]);

            byte[] ipAddr = ipToBytes(ipAddress);
            byte[] cidrAddr = ipToBytes(ip);
            // An input that is not an address literal on either side, or an IPv4 address tested
            // against an IPv6 range, never matches.
            if (ipAddr == null || cidrAddr == null || ipAddr.length != cidrAddr.length) {
                return false;
            }
            for (int i = 0; i < ipAddr.length && prefixLength > 0; i++, prefixLength -= 8) {
                int mask = prefixLength >= 8 ? 0xFF : (0xFF << (8 - prefixLength)) & 0xFF;
                if ((ipAddr[i] & mask) != (cidrAddr[i] & mask)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * 将IP地址转换为字节数组（IPv4 4 字节 / IPv6 16 字节），便于按前缀比较
         * @param ipAddress 需要转换的IP地址
         * @return 字节数组；不是IP字面量时返回 null
         */
        private byte[] ipToBytes(String ipAddress) {
            // Only dotted four-number text or text with a colon is resolved, so a host name never
            // reaches getByName here. An out-of-range part such as 300 makes getByName fail, which
            // gives null.
            if (!ipAddress.matches("\\d{1,3}(\\.\\d{1,3}){3}") && !ipAddress.contains(":")) {
                return null;
            }
            try {
                return InetAddress.getByName(ipAddress).getAddress();
            } catch (UnknownHostException e) {
                return null;
            }
        }
    }

    /**
     * Copies the JSON object's top-level entries into a plain map for httpPost; null JSON sends an
     * empty body.
     */
    public static String httpPostJson(String url, String token, JSONObject json) {
        Map body = new HashMap(5);
        if (json != null) {
            Iterator it = json.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                body.put(entry.getKey(), entry.getValue());
            }
        }
        return httpPost(url, token, body);
    }

    /**
     * ImageIO.read returns null for data no installed reader can decode, so non-image data and
     * images with zero width or height give false; read errors are logged and also give false.
     */
    private static boolean isValidImage(InputStream inputStream) {
        if (inputStream == null) {
            return false;
        }
        Image img = null;
        try {
            img = ImageIO.read(inputStream);
            if (img == null || img.getWidth(null) <= 0 || img.getHeight(null) <= 0) {
                return false;
            }
            return true;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return false;
        } finally {
            img = null;
        }
    }

    /**
     * 下载图片
     */
    public static void downloadImage(String url, File file) {
        // 输入流
        InputStream inputStream = null;
        // 输出流
        OutputStream outputStream = null;
        // 下载图片字节
        ResponseEntity response = RestTemplateUtil.get(url, byte[].class);
        // The whole response body is held in memory before anything is written.
        byte[] result = (byte[]) response.getBody();
        int len = 0;
        // 缓存空间1024
        int readLength = 1024;
        try {
            // 获取输入流
            inputStream = new ByteArrayInputStream(result);
            ByteArrayOutputStream inCopy = new ByteArrayOutputStream();
            // The bytes are copied once more so that one fresh stream goes to the image test and
            // another to the file, since ImageIO.read consumes the stream it is given.
            IOUtils.copy(inputStream, inCopy);
            // Data no image reader accepts throws here, before the output file is opened, so no
            // file is created for it.
            if(!isValidImage(new ByteArrayInputStream(inCopy.toByteArray()))){
                throw new JimuReportException("图片格式非法，存在安全漏洞风险！");
            }
            //重新将inCopy 转化成输入流
            inputStream = new ByteArrayInputStream(inCopy.toByteArray());
            // 构造输出流，指定生成路径
            outputStream = new FileOutputStream(file);
            byte[] buf = new byte[readLength];
            // 使用read()继续读取
            while ((len = inputStream.read(buf, 0, readLength)) != -1) {
                outputStream.write(buf, 0, len);
            }
            // 输出流进行刷新
            outputStream.flush();

        } catch (FileNotFoundException e) {
            // File and I/O errors are printed and not rethrown; only the invalid-image case
            // reaches the caller as an exception.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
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
     * 根据url中获取到token值
     *
     * @param url
     * @return
     */
    private static String extractTokenFromUrl(String url) {
        // Returns null when token appears nowhere or there is no query string; otherwise the first
        // parameter named exactly token supplies the value, so a?x=1&token=abc gives abc.
        if (url.indexOf("token") < 0) {
            return null;
        }
        int index = url.indexOf("?");
        if (index < 0) {
            return null;
        }
        String paramUrl = url.substring(index + 1);
        String[] arr = paramUrl.split("&");
        String tokenValue = null;
        for (String str : arr) {
            String[] temp = str.split("=");
            if (temp[0].equals("token")) {
                tokenValue = temp[1];
                break;
            }
        }
        return tokenValue;
    }

    /**
     * 获取java字段的方式
     *
     * @param javaType
     * @return
     */
    public static Object resolveJavaBean(String javaType, String javaValue) {
        // java-class creates an instance with the named class's no-argument constructor, and
        // spring-key fetches a bean by that name. Any other type, an empty value, or an
        // instantiation or access error gives null, while an unknown class name throws from
        // loadClass.
        if (OkConvertUtils.isNotEmpty(javaValue)) {
            Object obj = null;
            if ("java-class".equals(javaType)) {
                try {
                    obj = loadClass(javaValue).newInstance();
                } catch (InstantiationException e) {
                    logger.error(e.getMessage(), e);
                } catch (IllegalAccessException e) {
                    logger.error(e.getMessage(), e);
                }
            } else if ("spring-key".equals(javaType)) {
                obj = JimuSpringContextUtils.getBean(javaValue);
            }
            return obj;
        }
        return null;
    }

    /**
     * Wraps ClassNotFoundException in an unchecked RuntimeException that names the missing class.
     */
    public static Class loadClass(String reference) {
        Class myclass = null;
        try {
            myclass = Class.forName(reference);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException(reference + " not found!");
        }
        return myclass;
    }

    /**
     * Returns the resolved object only when it implements IDataSetFactory, otherwise null.
     */
    public static IDataSetFactory resolveDataSetFactory(String javaType, String javaValue) {
        Object obj = resolveJavaBean(javaType, javaValue);
        if (obj != null && obj instanceof IDataSetFactory) {
            IDataSetFactory factory = (IDataSetFactory) obj;
            return factory;
        }
        return null;
    }

    /**
     * 根据数据集获取到字段集合
     *
     * @param factory
     * @return
     */
    public static List<Map<String, Object>> buildFieldList(IDataSetFactory factory, Map<String, Object> param, Boolean isPage) {
        List dataList;
        // isPage chooses paged or full data from the factory; it is unboxed, so it must not be
        // null.
        if (isPage) {
            JmPage jmPage = factory.createPageData(param);
            dataList = jmPage.getRecords();
        } else {
            dataList = factory.createData(param);
        }
        List fieldList = null;
        // Fields are taken from the keys of the first row only. Each field gets its name as its
        // text, widget type String, and an order number from 1 in the row's key order, so a first
        // row with id and name gives id as 1 and name as 2. No rows gives null.
        if (dataList != null && dataList.size() > 0) {
            fieldList = new ArrayList();
            Map map = (Map) dataList.get(0);
            int orderNum = 1;
            Map field;
            for (Object obj : map.entrySet()) {
                Map.Entry entry = (Map.Entry) obj;
                String key = (String) entry.getKey();
                field = new LinkedHashMap();
                field.put("fieldName", key);
                field.put("fieldText", key);
                field.put("widgetType", "String");
                field.put("orderNum", orderNum++);
                fieldList.add(field);
            }
        }
        return fieldList;
    }

    /**
     * Copies the top-level entries into a new HashMap; nested values are the same objects, not
     * copies.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) {
        Map map = new HashMap(5);
        Iterator it = json.entrySet().iterator();
        Map.Entry entry;
        while (it.hasNext()) {
            entry = (Map.Entry) it.next();
            map.put(entry.getKey(), entry.getValue());
        }
        return map;
    }

    /**
     * API接口传递间定义的请求头
     * @return
     */
    public static HttpHeaders getCustomApiHeaders() {
        // Returns null when there is no token client or the client supplies no custom headers;
        // httpGet and httpPost treat null as the sign to build token headers themselves.
        HttpHeaders headers = null;
        ensureTokenClient();
        if (tokenClient != null) {
            headers = tokenClient.customApiHeader();
        }
        return headers;
    }

    /**
     * 确保tokenClient已初始化，为空时从spring容器中获取
     */
    private static void ensureTokenClient() {
        // The bean lookup happens only while the cached field is still null; later calls reuse the
        // stored client.
        if (tokenClient == null) {
            tokenClient = JimuSpringContextUtils.getBean(JmReportTokenClient.class);
        }
    }

    /**
     * 将json类型的双引号字符串转为单引号字符串
     *
     * @param json
     * @return
     */
    public static String normalizeJsonQuotes(String json) {
        // The replacements run in order. Double quotes next to braces, colons and commas become
        // single quotes. Every remaining double quote and every space is then removed, which
        // includes spaces inside string values. Finally single quotes turn back into double quotes
        // and all backslashes are dropped.
        String newJson = json.replaceAll("\\{\"", "{'")
                .replaceAll("\":\"", "':'")
                .replaceAll("\",\"", "','")
                .replaceAll("\":", "':")
                .replaceAll(",\"", ",'")
                .replaceAll("\"\\}", "'}")
                .replaceAll("\"", "")
                .replaceAll(" ", "")
                .replaceAll("'", "\"")
                .replaceAll("\\\\", "");
        return newJson;
    }

    /**
     * 将javascript时间戳格式化成指定格式的字符串
     *
     * @param text   时间戳
     * @param format 要格式化的格式
     * @return 格式化后的日期表达式
     */
    public static String formatTimestamp(String text, SimpleDateFormat format) {
        // Only text in which the timestamp pattern finds a match is read as epoch milliseconds;
        // anything else returns empty text. Long.valueOf still needs the whole text to be a
        // number.
        Pattern TIMESTAMP_PATTERN = RegexPatterns.TIMESTAMP_PATTERN;
        Matcher m = TIMESTAMP_PATTERN.matcher(text);
        if (m.find()) {
            Date date = new Date(Long.valueOf(text));
            String dateText = format.format(date);
            return dateText;
        }
        return "";
    }

    /**
     * 数字格式化
     *
     * @param text          要格式化的数字
     * @param decimalPlaces 保留小数位数, 默认不保留
     * @return 格式化之后的数字
     */

    public static String formatNumber(String text, Integer decimalPlaces) {
        DecimalFormat df = null;
        // Starts from a grouped integer pattern, so 1234567 formats as 1,234,567;
        // DecimalFormatUtils adds decimal places to it. Text that is not a number is logged and
        // formatted as 0, using DecimalFormat's default half-even rounding.
        String fomart = "###,##0";  // 设置保留位数
        String endFomart = DecimalFormatUtils.applyDecimalPlaces(decimalPlaces, fomart, text);
        df = new DecimalFormat(endFomart);
        double number = 0.00;
        try {
            number = Double.parseDouble(text);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            number = 0.00;
        }
        return df.format(number);
    }

    /**
     * 校验日期合法性
     *
     * @param sDate
     * @return
     */
    public static boolean isValidDate(int length, String sDate, String format) {
        // A length mismatch fails first. Next the value is parsed and formatted back with the same
        // pattern, and only an identical result passes. This rejects values that the lenient
        // parser rolls over, such as day 30 of February, and values with missing leading zeros.
        int legalLen = length;
        if ((sDate == null) || (sDate.length() != legalLen)) {
            return false;
        }
        DateFormat formatter = new SimpleDateFormat(format);
        try {
            Date date = formatter.parse(sDate);
            return (sDate.equals(formatter.format(date)));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * 调用存储过程的sql没有前缀，会报错。
     * 加上前缀对call和exec都是可以兼容的
     *
     * @param sql
     * @return
     */
    public static String wrapCallStatement(String sql) {
        // Returns null for any SQL that is not a call or exec statement; removeDynamicConditions
        // uses that null to tell procedure calls apart.
        if (null == sql || sql.isEmpty()) {
            return null;
        }
        String trimLowerSql = sql.toLowerCase().trim();
        if (trimLowerSql.startsWith("call")) {
            StringBuilder sqlBuilder = new StringBuilder(sql.length() + 10);
            // call statements are trimmed and wrapped in braces, the JDBC escape form for
            // procedure calls, so that a call like call p(1) with spaces around it becomes {call
            // p(1)}; exec text is returned unchanged.
            sqlBuilder.append("{").append(sql.trim()).append("}");
            return sqlBuilder.toString();
        } else if (trimLowerSql.startsWith("exec")) {
            return sql;
        }
        return null;
    }

    /**
     * 数字保留位数，向下取值
     *
     * @param text          要格式化的数字
     * @param decimalPlaces 保留小数位数, 默认不保留
     * @param noHalfUp      是否向下取值
     * @return 格式化之后的数字
     */
    public static String formatNumberRoundDown(String text, Integer decimalPlaces, Boolean noHalfUp) {
        DecimalFormat df = null;
        String format = "###,##0";
        String endFomart = DecimalFormatUtils.applyDecimalPlaces(decimalPlaces, format, text);
        df = new DecimalFormat(endFomart);
        // RoundingMode.DOWN cuts toward zero: with two decimal places 2.679 gives 2.67 where the
        // default would give 2.68. A null flag is treated as false.
        if (null != noHalfUp && noHalfUp) {
            //向下取值
            df.setRoundingMode(RoundingMode.DOWN);
        }
        double number = 0.00;
        try {
            number = Double.parseDouble(text);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            number = 0.00;
        }
        return df.format(number);
    }

    /**
     * 百分比
     *
     * @param value
     * @return
     */
    public static String formatPercent(String value, Integer decimalPlaces) {
        // The value is not multiplied by 100: 12 is shown as 12, plus any decimal places, followed
        // by %. A non-numeric value makes new BigDecimal throw NumberFormatException.
        String formart = DecimalFormatUtils.applyDecimalPlaces(decimalPlaces, "###,##0", value);
        DecimalFormat df = new DecimalFormat(formart);
        BigDecimal bd = new BigDecimal(value);
        return df.format(bd) + "%";
    }

    /**
     * 映射类型
     *
     * @param type
     * @param format
     * @return
     */
    public static String mapDateFormatToWidgetType(String type, String format) {
        // Only type date is remapped, and any other type is returned as given. The year-month-day
        // forms are compared ignoring case, while MM and dd must match exactly.
        String widgetType = type;
        if ("date".equals(type)) {
            if (format == null || "".equals(format)) {
                widgetType = "date";
            } else if ("yyyy-mm-dd HH:mm:ss".equalsIgnoreCase(format)) {
                widgetType = "datetime";
            } else if ("yyyy-mm-dd".equalsIgnoreCase(format)) {
                widgetType = "date";
            } else if ("yyyy".equalsIgnoreCase(format)) {
                widgetType = "year";
            } else if ("yyyy-mm".equalsIgnoreCase(format)) {
                widgetType = "month";
            } else if ("MM".equals(format)) {
                widgetType = "month";
            } else if ("dd".equals(format)) {
                widgetType = "date";
            } else {
                // Any other format becomes time when the time pattern finds a match in it, and
                // datetime otherwise.
                Pattern TIME_PATTERN = RegexPatterns.TIME_PATTERN;
                Matcher m = TIME_PATTERN.matcher(format);
                if (m.find()) {
                    widgetType = "time";
                }else{
                    widgetType = "datetime";
                }
            }
        }
        return widgetType;
    }

    /**
     * 解析带填报条件的url参数，补充到json对象中
     *
     * @param url
     * @return
     */
    public static JSONObject parseUrlParams(String url, String paramArray) {
        JSONObject json = new JSONObject();
        //基础参数获取--前台url携带填报条件
        if (url != null && url.indexOf("?") > 0) {
            String paramStr = url.substring(url.indexOf("?") + 1);
            String[] arr = paramStr.split("&");
            for (String str : arr) {
                String[] paramAndValue = str.split("=");
                String value = "";
                if (paramAndValue.length == 2) {
                    value = paramAndValue[1];
                }
                json.put(paramAndValue[0], value);
            }
        }
        //后台是否携带参数
        if (OkConvertUtils.isNotEmpty(paramArray)) {
            // 如果参数值不为空，则遍历参数
            JSONArray array = JSONArray.parseArray(paramArray);
            for (int i = 0; i < array.size(); i++) {
                JSONObject param = array.getJSONObject(i);
                Object paramName = param.get("paramName");
                Object paramValue = param.get("paramValue");
                // Back-end parameters need both a name and a value, and their values are evaluated
                // as expressions before being stored.
                if (OkConvertUtils.isNotEmpty(paramName) && OkConvertUtils.isNotEmpty(paramValue)) {
                    // 如果同时存在值并解析并放入json中
                    String valueStr = ExpressUtil.evaluateExpression(String.valueOf(paramValue), null);
                    String name = String.valueOf(paramName);
                    //数据集和地址栏参数优先 前端塞的参数不会覆盖配置路由参数设置的值
                    if (!json.containsKey(name)){
                        json.put(name, valueStr);
                    }
                }
            }
        }
        return json;
    }

    /**
     * 构造INSERT SQL
     *
     * @param object    实体对象
     * @param clazz     对象类型
     * @param tableName 对应表名
     * @param map
     * @return
     */
    public static <T> String buildInsertSql(T object, Class<T> clazz, String tableName, Map<String, String> map) {
        List<String> insertFields = new ArrayList<String>();
        List<String> insertValues = new ArrayList<String>();

        // Without a supplied map, the getter-to-column map is built from the class;
        // buildInsertSqlList passes one map so it is built only once for all rows.
        if (map == null) {
            map = buildFieldMap(clazz);
        }

        //通过invoke的方法名称来构造INSERT语句
        for (String methodName : map.keySet()) {
            try {
                // Each entry maps a getter name to type#column. Columns follow the HashMap's key
                // order, and each column name is added to the field list before its getter is
                // called.
                String typeAndName = map.get(methodName);
                String[] arr = typeAndName.split("#");
                String type = arr[0];
                String name = arr[1];
                insertFields.add(name);
                // 方法名称取反射并取得此方法
                Method method = clazz.getMethod(methodName);
                // 可以直接取得返回值
                Object obj = method.invoke(object);
                // A null value becomes the SQL literal null and empty text becomes ''.
                if (obj == null) {
                    insertValues.add("null");
                    continue;
                }
                if ("".equals(obj.toString())) {
                    insertValues.add("''");
                    continue;
                }
                // Dates are written in ExpressUtil's date-time format inside single quotes, int
                // types unquoted, and every other type quoted as text.
                if ("date".equals(type)) {
                    // 日期型
                    java.util.Date realDate = (java.util.Date) obj;
                    // 转换成字符串
                    String dateStr = ExpressUtil.getDatetimeFormat().format(realDate);
                    // 转换格式
                    insertValues.add("'" + dateStr + "'");
                } else if ("int".equals(type)) {
                    insertValues.add(obj.toString());
                } else {
                    // 字符型
                    // 把可能存在的单引号也进行转换，否则可能会报错
                    String valueStr = obj.toString().replaceAll("\\'", "\\'\\'");
                    //sql的数据为json时候，把json中字符编码，前端用\n显示换行，如果不做处理，json字符串解析异常
                    if(valueStr.startsWith("{") && valueStr.endsWith("}")){
                        valueStr = org.jeecg.modules.jmreport.common.util.CommonUtils.escapeNewlines(valueStr);
                    }
                    // Single quotes were doubled a few lines above, so it's is written as 'it''s'.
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
        // Each statement ends with a semicolon and CRLF, so the list form puts one statement per
        // line.
        String sql = "insert into " + tableName + "(" + fieldSql + ") values (" + valueSql + ");\r\n";
        return sql;
    }

    public static Map<String, String> buildFieldMap(Class clazz) {
        // getDeclaredFields covers only fields declared in this class, not those of superclasses.
        Field[] fields = clazz.getDeclaredFields();
        //将 field 与 get 方法名称组合起来
        Map<String, String> map = new HashMap<String, String>(5);
        for (Field f : fields) {
            // 判断是否是持久化字段
            if (isPersistentField(f)) {
                String name = f.getName();
                String underlineName = OkConvertUtils.camelToUnderline(name);
                String getMethod = "get" + name.substring(0, 1).toUpperCase() + name.substring(1);
                // The type is classified by substring of its lower-cased name. Anything containing
                // date becomes date. Anything containing int, which includes int, Integer and
                // BigInteger, becomes int. The rest becomes string.
                String type = f.getType().toString().toLowerCase();
                if (type.indexOf("date") >= 0) {
                    map.put(getMethod, "date#" + underlineName);
                } else if (type.indexOf("int") >= 0) {
                    map.put(getMethod, "int#" + underlineName);
                } else {
                    map.put(getMethod, "string#" + underlineName);
                }
            }
        }
        return map;
    }

    /**
     * 构造INSERT语句列表
     *
     * @return
     */
    public static <T> String buildInsertSqlList(List<T> list, Class<T> clazz, String tableName) {
        StringBuffer result = new StringBuffer();
        // One field map is shared by all rows, and a final CRLF closes the block, so an empty list
        // gives just that line break.
        Map<String, String> map = buildFieldMap(clazz);
        for (T t : list) {
            result.append(buildInsertSql(t, clazz, tableName, map));
        }
        result.append("\r\n");
        return result.toString();
    }

    /**
     * 判断field是否是存储字段， 排除 List/Map、static 和 定义了 Transient 的字段
     *
     * @param f
     * @return
     */
    private static boolean isPersistentField(Field f) {
        Class type = f.getType();
        String typeString = type.toString().toLowerCase();
        String list = "list";
        String map = "map";
        String fieldStatic = "static";
        // Any type whose lower-cased name contains list or map is left out, which covers List,
        // Map, ArrayList and HashMap.
        if (typeString.indexOf(list) >= 0 || typeString.indexOf(map) >= 0) {
            return false;
        }
        // Annotations are matched by their text, so any annotation visible at run time whose text
        // contains transient excludes the field.
        Annotation[] annotations = f.getAnnotations();
        if (annotations != null) {
            for (Annotation annotation : annotations) {
                String annotationString = annotation.toString().toLowerCase();
                if (annotationString.indexOf("transient") >= 0) {
                    return false;
                }
            }
        }
        // The transient and static modifiers also exclude the field.
        String fieldModifierString = Modifier.toString(f.getModifiers()).toLowerCase();
        if (fieldModifierString.indexOf("transient") >= 0) {
            return false;
        }
        if (fieldModifierString.indexOf(fieldStatic) >= 0) {
            return false;
        }
        return true;
    }

    /**
     * sql字符串用参数替换掉
     *
     * @param jsonArray    参数
     * @param dbSql        需要执行的sql
     * @param sqlParamsMap sql语句中包含的参数
     * @param dbParamType  参数方式
     * @param izNoSql      是否不做sql参数绑定，直接替换参数值
     * @return
     */
    public static String bindSqlParams(JSONArray jsonArray, String dbSql, Map<String, Object> sqlParamsMap, String dbParamType, Boolean izNoSql) {
        // map collects the values for the final FreeMarker render, keyed by parameter name.
        Map map = new HashMap(5);
        String pattern = "\\$\\{(\\S+)\\}";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(dbSql);
        // The first pass records each ${name} in the SQL with its own placeholder text as the
        // value, so rendering leaves unbound ones for removeDynamicConditions to handle. Names
        // containing DaoFormat, and placeholders inside an <#if> block, are not recorded.
        while (m.find()) {
            String text = m.group().replace("${", "").replace("}", "");
            //跳过daoformat标记，daoformat标记的参数不在这里运算
            if (text.contains("DaoFormat") || containsIfBlock(dbSql, m.group())) {
                continue;
            }
            map.put(text, m.group());
        }
        if (null != jsonArray && jsonArray.size() > 0) {
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject param = jsonArray.getJSONObject(i);
                Object paramName = param.get("paramName");
                Object paramValue = param.get("paramValue");
                //过滤已经存在的参数
                map.put(String.valueOf(paramName), "");
                String sqlParamName = "";
                // 判断当前sql语句是否存在daoformat占位符
                Boolean izExitDaoFormat = SqlDataParser.hasDaoFormat(OkConvertUtils.getString(paramName, ""), dbSql);
                //存在则不转化
                if (OkConvertUtils.isNotEmpty(paramName) && OkConvertUtils.isNotEmpty(paramValue) && !izExitDaoFormat && !izNoSql) {
                    sqlParamName = String.valueOf(paramName);
                    // 当出现name重复的情况，重命名
                    if (sqlParamsMap.containsKey(sqlParamName)) {
                        sqlParamName = sqlParamName + randomLetters(5);
                    }
                    // 直接解析出单个${}-FreemarkUtil.render有一个缺点是若sql中某个参数没有传值，会影响其他参数
                    if ("jdbc".equals(dbParamType)) {
                        dbSql = dbSql.replaceAll("\\'\\$\\{\\s*" + paramName + "\\s*}\\'", ":" + sqlParamName);
                        dbSql = dbSql.replaceAll("\\$\\{\\s*" + paramName + "\\s*}", ":" + sqlParamName);
                    } else {
                        // 带引号的${}参数整体替换，避免日期类型外多一个引号
                        dbSql = dbSql.replaceAll("\\'\\$\\{\\s*" + paramName + "\\s*}\\'", ":sqlParamsMap." + sqlParamName);

                        // 因为当一行sql中${}出现多个时只替换一个，导致部分参数没有被替换
                        dbSql = dbSql.replaceAll("\\$\\{\\s*" + paramName + "\\s*}", ":sqlParamsMap." + sqlParamName);
                    }
                }

                //将参数暂存
                if (OkConvertUtils.isNotEmpty(paramName)) {
                    sqlParamName = String.valueOf(paramName);
                    if (OkConvertUtils.isNotEmpty(paramValue)) {
                        // Values are evaluated as expressions; number widgets store an int or a
                        // double from parseNumber, and everything else stays text.
                        String valueStr = ExpressUtil.evaluateExpression(String.valueOf(paramValue), null);
                        Object widgetType = param.get("widgetType");
                        if (null != widgetType && "number".equals(widgetType.toString())) {
                            Object numberValue = parseNumber(valueStr);
                            sqlParamsMap.put(sqlParamName, numberValue);
                        } else {
                            sqlParamsMap.put(sqlParamName, valueStr);
                        }
                        // In DaoFormat or no-bind mode the value goes straight into the render
                        // map, so FreeMarker inlines it, and the content filter checks it after it
                        // is stored.
                        if(izExitDaoFormat || izNoSql){
                            map.put(String.valueOf(paramName), valueStr);
                            SqlInjectionUtil.specialFilterContentForOnlineReport(valueStr);
                        }
                    } else {
                        // A parameter without a value is stored as empty text, and in DaoFormat or
                        // no-bind mode it also renders as empty text.
                        sqlParamsMap.put(sqlParamName, "");
                        if (izExitDaoFormat || izNoSql) {
                            map.put(String.valueOf(paramName), "");
                        }
                    }
                }
            }
        }
        // Rendering replaces each remaining ${} from map: recorded placeholders come back
        // unchanged, and empty or inlined values are written in.
        dbSql = FreeMarkerUtils.render(dbSql, map);
        return dbSql;
    }

    /**
     * 公式表达式中计算单元座标值累加或者累减
     *
     * @param text 表达式
     * @return
     */
    public static String shiftFormulaCells(String text, String exp) {
        // Only formulas starting with = change. The text between the first ( and the last ) is
        // split at colons if the formula contains a colon anywhere, and at commas otherwise.
        if (text.startsWith("=")) {
            int start = text.indexOf("(") + 1;
            int end = text.lastIndexOf(")");
            String temp = text.substring(start, end);
            String[] array = temp.split(",");
            if (text.contains(":")) {
                array = temp.split(":");
            } else {
                array = temp.split(",");
            }
            List ls = new ArrayList<>();
            for (String a : array) {
                // 颜色标识（如 #425d）不移动
                if (!OkConvertUtils.isEmpty(a) && !a.matches(".*#([0-9A-Fa-f]{3}|[0-9A-Fa-f]{4}|[0-9A-Fa-f]{6}|[0-9A-Fa-f]{8}).*")) {
                    // The first letters-digits pair in each part has its row number passed through
                    // exp as a format string: =SUM(A1:B3) with exp %s+1 gives =SUM(A1+1:B3+1).
                    Pattern p = Pattern.compile("([A-Z]+)([0-9]+)");
                    Matcher m = p.matcher(a);
                    if (m.find()) {
                        String charString = m.group(1);
                        String numString = m.group(2);
                        String cellExp = String.format(exp, numString);
                        ls.add(charString + pickExpression(numString, cellExp));
                    } else {
                        ls.add(a);
                    }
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

            // Text before the first opening bracket and from the last closing bracket on is kept,
            // so =SUM( and ) survive.
            String result = text.substring(0, start) + replaceTxt + text.substring(end);

            return result;
        }
        return text;
    }

    /**
     * Shifts every cell coordinate in a text that RegexMatches accepts as a cell reference by
     * formatting each row number through exp; empty text or an empty exp returns the text
     * unchanged.
     */
    public static String shiftCoordinates(String text, String exp) {
        if(OkConvertUtils.isEmpty(text)){
            return text;
        }
        if(OkConvertUtils.isEmpty(exp)){
            return text;
        }
        //exp 中有关键字$和{ 替换成 \$和\{ 特殊转义字符
        exp = exp.replace("$", "\\$")
                .replace("{", "\\{")
                .replace("}", "\\}");
        // The escaping above is needed because each result goes through appendReplacement, where $
        // and backslash are special; with it, $, { and } from exp come out literally.
        if(RegexMatches.isCellReference(text)){
            //A1:B1样式
            // 定义正则表达式
            Pattern pattern = Pattern.compile("([A-Z]{1,2})([0-9]+)");
            // One or two capital letters followed by digits count as a coordinate: A1:B2 with exp
            // %s+1 gives A1+1:B2+1.
            Matcher matcher = pattern.matcher(text);
            StringBuffer updatedExpression = new StringBuffer();
            // 查找并替换每个二元坐标
            while (matcher.find()) {
                String coordinate = matcher.group();
                // 提取字母部分和数字部分
                String letters = coordinate.replaceAll("\\d", "");
                String numbers = coordinate.replaceAll("\\D", "");
                String updatedNumber = String.format(exp, numbers);
                // 将更新后的数字重新拼接成二元坐标
                String updatedCoordinate = letters + updatedNumber;
                // 替换原始二元坐标为更新后的坐标
                matcher.appendReplacement(updatedExpression, updatedCoordinate);
            }

            // 添加剩余的部分
            matcher.appendTail(updatedExpression);
            text = updatedExpression.toString();
        }
        return text;
    }

    private static String pickExpression(String num, String exp) {
        return exp;
    }

    /**
     * 从文本中移除转义字符反斜杠
     *
     * @param jsonStr
     * @return
     */
    public static String removeBackslashes(String jsonStr) {
        // Every backslash is removed, including ones that escape a quote inside JSON text.
        return jsonStr.replaceAll("\\\\", "");
    }

    /**
     * 参提前url中参数编码处理
     *
     * @param apiUrl
     * @return
     */
    public static String encodeQueryChars(String apiUrl) {
        // Only the part from the first ? on is changed, and only when ? is not the first
        // character; there + becomes %2B and # becomes %23.
        if (OkConvertUtils.isNotEmpty(apiUrl) && apiUrl.indexOf("?") > 0) {
            String substring = apiUrl.substring(apiUrl.indexOf("?"), apiUrl.length());
            if (substring.indexOf("+") != -1) {
                substring = substring.replaceAll("\\+", "%2B");
            }
            if (substring.indexOf("#") != -1) {
                substring = substring.replaceAll("#", "%23");
            }
            if (substring.indexOf("&") != -1) {
                substring = substring.replaceAll("@", "%26");
            }
            String apiSub = apiUrl.substring(0, apiUrl.indexOf("?"));
            apiUrl = apiSub + substring;
        }
        return apiUrl;
    }

    /**
     * 相对路径转绝对路径
     *
     * @param url
     * @return
     */
    public static String toAbsoluteUrl(String url) {
        if (url.indexOf("http") == -1) {
            HttpServletRequest request = JimuSpringContextUtils.getHttpServletRequest();
            String baseUrl = getBaseUrl(request);
            url = baseUrl + url;
        }
        return url;
    }

    /**
     * 转换颜色值rgb(0,19,100)
     *
     * @param bgcolor
     * @return
     */
    public static String toRgbColor(String bgcolor) {
        // The colour must first pass the letters, digits and # pattern check; failing text gives
        // empty text.
        String pattern = "^[a-z0-9A-Z#]+$";
        boolean color = FunctionAnalysisUtils.matchesPattern(pattern, bgcolor);
        if (!color) {
            return "";
        }
        if (bgcolor.contains("rgb")) {
            bgcolor = bgcolor.replace("rgb", "").replace("(", "").replace(")", "");
            String[] split = bgcolor.split(",");
            if (split.length == 3) {
                return bgcolor;
            } else {
                return "";
            }
        }

        if (bgcolor.contains("#")) {
            // A three-digit hex is doubled digit by digit, so #0af becomes #00aaff; the six digits
            // then become decimal r,g,b, giving 0,170,255.
            if (bgcolor.length() == 4) {
                bgcolor = bgcolor.replace("#", "");
                String str = "";
                for (int i = 0; i < bgcolor.length(); i++) {
                    char c = bgcolor.charAt(i);
                    str += c + "" + c;
                }
                bgcolor = "#" + str;
            }

            if (bgcolor.length() == 7) {
                try {
                    int r = Integer.parseInt(bgcolor.substring(1, 3), 16);
                    int g = Integer.parseInt(bgcolor.substring(3, 5), 16);
                    int b = Integer.parseInt(bgcolor.substring(5, 7), 16);
                    return r + "," + g + "," + b;
                } catch (NumberFormatException ignore) {
                    return "";
                }
            } else {
                return "";
            }
        } else {
            // Text with no # is handed to ColorConverter for conversion.
            String rgbColor = ColorConverter.toRgbString(bgcolor);
            return rgbColor;
        }
    }

    /**
     * 是否开启限流请求
     * @param request
     * @return
     */
    public static boolean allowRequest(HttpServletRequest request) {
        // In a jeecg host every request is allowed without limiting.
        if(jeecgAvailable){
            return true;
        }
        String ip = request.getRemoteAddr();
        String uri = request.getRequestURI();
        // Everything from token= on is cut from the URI, so calls that differ only in their token
        // share a key; the key is the URI alone, so one limit covers all clients together.
        if (uri.contains("token=")) {
            uri = uri.substring(0, uri.indexOf("token="));
        }
        String key = uri;
        Long lastRequestTime = lastRequestTimes.get(key);

        long now = System.currentTimeMillis();
        // A call less than 1000 ms after the last accepted one is refused and does not move the
        // timestamp: accepted at t, refused at t+400, accepted again at t+1000.
        if (lastRequestTime != null && now - lastRequestTime < 1000) {
            // 请求过于频繁，拒绝请求
            return false;
        }
        lastRequestTimes.put(key, now);
        return true;
    }

    /**
     * 字符串以；结尾 去掉最后一位
     * @param sql
     * @return
     */
    public static String stripTrailingSemicolon(String sql) {
        // Only the final character is checked, so at most one semicolon is removed.
        if (sql.endsWith(";")) {
            // 去掉最后一位
            sql = sql.substring(0, sql.length() - 1);
        }
        return sql;
    }

    /**
     * 通过数据源编码分离出对应的查询参数
     * @param jmReportDb 数据源对象
     * @param paramJson  参数集合
     * @return 拆分结果
     */
    public static Map<String, JSONObject> splitParamsByDb(JmReportDb jmReportDb, JSONObject paramJson) {
        Map map = new HashMap<String, JSONObject>(5);
        JSONObject sharedQueryParams = OkConvertUtils.jsonDeepClone(paramJson);
        String dbCode = jmReportDb.getDbCode();
        //获取到当前数据源对应的 查询参数 params, 命名规范： params = 数据源编码+__+原参数名称
        JSONObject json = new JSONObject();
        // Keys starting with dbCode__ are copied into this data source's own object without the
        // prefix, so with dbCode d1 the key d1__name=x gives name=x.
        for (Iterator iter = paramJson.keySet().iterator(); iter.hasNext(); ) {
            String key = (String) iter.next();
            String keyPrefix = dbCode + "__";
            if (key.startsWith(keyPrefix)) {
                String realKey = key.replace(keyPrefix, "");
                json.put(realKey, paramJson.get(key));
                sharedQueryParams.remove(key);
            }
            map.put(dbCode, json);
        }
        // With no parameters the loop never ran, so an empty object is stored for the data source
        // here.
        if (OkConvertUtils.isEmpty(paramJson)) {
            paramJson = new JSONObject();
            map.put(dbCode, paramJson);
        }
        //公共查询条件数据源
        map.put("shared_query_param", paramJson);
        return map;
    }

    /**
     * 日期格式化
     * @param value
     * @return
     */
    public static String formatDateTime(LocalDateTime value) {
        // Uses a 24-hour clock to the second; fractions of a second are dropped.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        return formatter.format(value);
    }

    /**
     * 生成x位随机英文字母
     * @param length
     * @return
     */
    public static String randomLetters(int length) {
        // Each call creates a new Random and picks length letters from a to z; five letters give
        // 26^5 = 11,881,376 combinations.
        char[] chr = new char[]{'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'};
        StringBuilder builder = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < length; i++) {
            builder.append(chr[random.nextInt(26)]);
        }
        return builder.toString();
    }

    /**
     * 注入orderby排序
     *
     * @param dbSql 原始sql
     * @param jmReportDbFields 字段信息
     * @return sql
     */
    public static String appendOrderBy(String dbSql, List<JmReportDbField> jmReportDbFields) {
        //动态追加order by
        logger.debug("原始SQL: 未注入order by 之前的sql " + dbSql);
        //sql中已存在order by时直接返回
        String text = dbSql.toUpperCase();
        // When the order-by pattern finds a match in the upper-cased SQL, the SQL is returned
        // untouched.
        Pattern pattern = RegexPatterns.ORDER_BY_PATTERN;
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            return dbSql;
        }
        if (CollectionUtils.isEmpty(jmReportDbFields)) {
            return dbSql;
        }
        // Fields whose extJson text contains order anywhere are kept and parsed; only the exact
        // lowercase values asc and desc are used.
        List<JmReportDbField> dbFields = jmReportDbFields.stream()
                .filter(dbFiled -> (dbFiled.getExtJson() != null
                        && dbFiled.getExtJson().contains("order")))
                .collect((Collectors.toList()));
        if (null == dbFields || dbFields.size() == 0) {
            return dbSql;
        }

        StringBuilder descStr = new StringBuilder();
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

        // 去掉最后一位
        if (OkConvertUtils.isNotEmpty(desc)) {
            // All descending columns come first, then the ascending ones. For example, fields a
            // desc, b asc and c desc give ORDER BY a,c DESC, b ASC.
            dbSql = dbSql + " ORDER BY " + descStr.substring(0, descStr.lastIndexOf(",")) + " DESC";
            if (OkConvertUtils.isNotEmpty(asc)) {
                dbSql = dbSql + ", " + ascStr.substring(0, ascStr.lastIndexOf(",")) + " ASC";
            }
        } else {
            if (OkConvertUtils.isNotEmpty(asc)) {
                dbSql = dbSql + " ORDER BY " + ascStr.substring(0, ascStr.lastIndexOf(",")) + " ASC";
            }
        }

        logger.debug("通过程序注入 order by 之后的sql " + dbSql);
        return dbSql;
    }

    /**
     * 模拟传统方式，正则校验Number
     * @param str
     * @return
     */
    public static Boolean isNumeric(String str) {
        // Null, empty text and a lone sign are not numbers; otherwise the plain number pattern is
        // tried first, then the thousands-separated one.
        if (null == str || "".equals(str)) {
            return false;
        }
        // 判断单独的+号和-号
        if ("+".equals(str.trim())
                || "-".equals(str.trim())) {
            return false;
        }
        // 数字校验（整数、小数、正负数）
        Pattern pattern = RegexPatterns.NUMBER_PATTERN;
        boolean isNumber = pattern.matcher(str).matches();
        if (isNumber) {
            return isNumber;
        }

        // 判断是否为千分位表达式
        pattern = RegexPatterns.DECIMAL_PATTERN;
        return pattern.matcher(str).matches();
    }

    /**
     * map转json字符串
     * @param map 对象
     * @return 转换结果
     */
    public static String toJsonString(Map map) {
        return JSON.toJSONString(map);
    }

    /**
     * Reads selectSearchPageSize from the field's extJson. A missing or empty value gives 10, and
     * a non-integer value throws NumberFormatException.
     */
    public static int getSearchPageSize(String extJson){
        if (OkConvertUtils.isNotEmpty(extJson)) {
                JSONObject jsonObject = JSONObject.parseObject(extJson);
                Object selectSearchPageSize = jsonObject.get("selectSearchPageSize");
                if (OkConvertUtils.isNotEmpty(selectSearchPageSize)) {
                    return Integer.valueOf(selectSearchPageSize.toString());
                }
        }

        return 10;
    }

    /**
     * Rows missing text or value are left out; both are stored as strings.
     */
    public static List<JmDictModel> toDictModels(List<Map<String, Object>> dataLs) {
        List list = new ArrayList<>();
        JmDictModel dictModel;
        for (Map<String, Object> map : dataLs) {
            dictModel = new JmDictModel();
            Object text = map.get("text");
            Object value = map.get("value");
            if (OkConvertUtils.isNotEmpty(text) && OkConvertUtils.isNotEmpty(value)) {
                dictModel.setText(text.toString());
                dictModel.setValue(value.toString());
                list.add(dictModel);
            }
        }
        return list;
    }

    /**
     * 支持塞一份租户ID到header头中
     * @param httpHeaders
     * @return
     */
    public static HttpHeaders addTenantHeader(HttpHeaders httpHeaders){
        // Nothing is added if either tenant header is already present or no token client is
        // cached; otherwise both header names get the same tenant ID.
        if(!httpHeaders.containsKey("tenantId") && !httpHeaders.containsKey("X-Tenant-Id")){
            String tenantId = "";
            if(tokenClient != null){
                tenantId = tokenClient.getTenantId();
                httpHeaders.add("X-Tenant-Id", tenantId);
                httpHeaders.add("tenantId", tenantId);
            }
        }
        return httpHeaders;
    }

    /**
     * 获取请求token拼到请求头里
     *
     * @param httpHeaders
     * @return
     */
    private static HttpHeaders addTokenHeaders(HttpHeaders httpHeaders) {
       // Adds the client's token under both header names; with no cached client the headers come
       // back unchanged.
       if(tokenClient != null){
           String token = tokenClient.getToken();
           httpHeaders.add("X-Access-Token", token);
           httpHeaders.add("token", token);
       }
        return httpHeaders;
    }

    /**
     * 数字自动转化为int或者double
     * @param value
     * @return
     */
    public static Object parseNumber(String value) {
        // Values that pass isNumeric become an int when they are digits with an optional sign, so
        // 42 gives Integer 42, and a double otherwise, so 3.5 gives 3.5. Other text is returned as
        // is, and BigDecimal.intValue keeps only the low 32 bits of larger integers.
        if(isNumeric(value)){
            BigDecimal bigDecimal = new BigDecimal(value);
            //整数
            if(isInteger(value)){
                return bigDecimal.intValue();
            }else{
                return bigDecimal.doubleValue();
            }
        }
        return value;
    }

    /**
     * Accepts an optional sign followed by digits only; the pattern also accepts a lone sign,
     * which isNumeric filters out before this is called.
     */
    public static boolean isInteger(String str) {
        if (null == str || "".equals(str)) {
            return false;
        }
        Pattern pattern = Pattern.compile("^[-+]?[\\d]*$");
        return pattern.matcher(str).matches();
    }

    /**
     * 自动化设置HttpSession获取登录信息
     *
     * @param httpHeaders
     */
    public static void setHttpSession(HttpHeaders httpHeaders) {
        // Outside a request nothing is added; getSession creates a session when none exists yet.
        HttpServletRequest request = JimuSpringContextUtils.getHttpServletRequest();
        if(null == request){
            return;
        }
        HttpSession session = request.getSession();
        // Headers are added only when the session has a loginFrom attribute; the security context
        // is then sent as JSON text, which is the string null when the attribute is absent.
        if (null != session && OkConvertUtils.isNotEmpty(session.getAttribute("loginFrom"))) {
            httpHeaders.add("jm_login_from", session.getAttribute("loginFrom").toString());
            Object context = session.getAttribute("SPRING_SECURITY_CONTEXT");
            httpHeaders.add("jm_spring_security_context", JSONObject.toJSONString(context));
        }
    }

    /**
     * Looks for the exact placeholder text after an <#if ...> tag and before a later </#if>,
     * across lines; Pattern.quote makes ${ and } match literally.
     */
    public static boolean containsIfBlock(String sql, String target) {
        // 使用Pattern.quote对特殊字符进行转义
        String escapedTarget = Pattern.quote(target);
        // 构建正则表达式
        String regex = "(?s)<#if.*?>.*" + escapedTarget + ".*?</#if>";
        // 编译正则表达式
        Pattern pattern = Pattern.compile(regex);
        // 创建Matcher对象
        Matcher matcher = pattern.matcher(sql);
        // 查找匹配项
        return matcher.find();
    }

    /**
     * Size codes: 0 and 5 fill the cell exactly, 2 keeps the cell width and scales the height, 3
     * keeps the cell height and scales the width, and 1, 4 and any other code fit the whole image
     * inside the cell. An IOException is wrapped in a RuntimeException.
     */
    public static float[] computeImageSize(String imgSize,
                                           float cellWidth,
                                           float cellHeight,
                                           byte[] codeToFile) {
        try {
            BufferedImage image = javax.imageio.ImageIO
                    .read(new ByteArrayInputStream(codeToFile));
            int height = image.getHeight();
            int width = image.getWidth();
            switch (imgSize) {
                case "0":
                    return new float[] { cellWidth, cellHeight };
                case "1":
                    return fitContain(width, height, cellWidth, cellHeight);
                case "2":
                    return fitHeight(width, height, cellWidth, cellHeight);
                case "3":
                    return fitWidth(width, height, cellWidth, cellHeight);
                case "4":
                    return fitContain(width, height, cellWidth, cellHeight);
                case "5":
                    return new float[] { cellWidth, cellHeight };
                default:
                    return fitContain(width, height, cellWidth, cellHeight);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The width follows the image ratio at the full cell height and is capped at the cell width,
     * so a 200x100 image in a 150x60 cell gives 120x60.
     */
    private static float[] fitWidth(int width, int height,
                                    float cellWidth, float cellHeight) {
        float ratios = (float) width / height;
        float dWidth = cellHeight * ratios;
        if (dWidth > cellWidth) {
            dWidth = (float) cellWidth;
        }
        return new float[] { dWidth, cellHeight };
    }

    /**
     * The height follows the image ratio at the full cell width and is capped at the cell height,
     * so a 100x200 image in a 50x80 cell gives 50x100, capped to 50x80.
     */
    private static float[] fitHeight(float width, float height,
                                     float cellWidth, float cellHeight) {
        float ratio = height / width;
        float dHeight = cellWidth * ratio;
        if (dHeight > cellHeight) {
            dHeight = cellHeight;
        }
        return new float[] { cellWidth, dHeight };
    }

    /**
     * The smaller of the two scale factors keeps the whole image inside the cell at its ratio:
     * 200x100 in 150x60 has factors 0.75 and 0.6, so it gives 120x60.
     */
    public static float[] fitContain(int width, int height,
                                     float cellWidth, float cellHeight) {
        cellWidth = cellWidth / width;
        cellHeight = cellHeight / height;
        float min = Math.min(cellWidth, cellHeight);
        return new float[] { width * min, height * min };
    }

    /**
     * excel单元格多张图，只拿第一张
     *
     * @param imagePaths
     * @return
     */
    public static String firstImagePath(String imagePaths) {
        // Returns the trimmed text before the first comma, so a.png, b.png gives a.png; empty
        // input or a leading comma gives empty text.
        if (OkConvertUtils.isEmpty(imagePaths)) {
            return "";
        }
        Pattern pattern = Pattern.compile("^\\s*([^,]+)");
        Matcher matcher = pattern.matcher(imagePaths);
        if (matcher.find()) {
            return matcher.group(1).trim();
        }
        return "";
    }

    /**
     * Prints false, since a lone sign is rejected by isNumeric.
     */
    public static void main(String[] args) {
        System.out.println(isNumeric("+"));
    }


}
