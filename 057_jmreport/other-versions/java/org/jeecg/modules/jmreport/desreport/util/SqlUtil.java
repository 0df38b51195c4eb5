/*
 * Turns report SQL and API URL templates into runnable text and supports the data paths around
 * them. buildSql and buildApiSql both go through replaceHashParams, which fills #{name} values
 * from a parameter map. stripPlaceholderConditions rewrites any condition that still holds a
 * placeholder into 1=1, or into a constant column in a select list. appendQueryCondition and
 * appendValue append AND clauses built from query-form values. Result rows are normalized to
 * lowercase keys with LOB values as strings, and the HTTP helpers share a lazily resolved
 * JmReportTokenClient that supplies custom headers or a token.
 */
package org.jeecg.modules.jmreport.desreport.util;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.api.data.IDataSetFactory;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.SqlInjectionUtil;
import org.jeecg.modules.jmreport.common.util.oConvertUtils;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.dyndb.query.QueryGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

/**
 * @Description: 解析sql的工具类
 */
public class SqlUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(SqlUtil.class);

    /**
     * Set by getTokenHeaders on the first HTTP call and kept for every later call. getWithToken
     * and postWithToken read it only after that lookup, so their fallback token fetch depends on
     * this call order.
     */
    private static JmReportTokenClient tokenClient;
    public static final String WHERE = " where ";
    public static final String AND = " and ";
    public static final String OR = " or ";

    public static final String ZERO = "0";

    /**
     * List不为null，且size大于0
     */
    public static boolean isNotEmptyList(List parameters) {
        return parameters !=null && parameters.size() > 0;
    }

    /**
     * 转换 字段名为小写 &
     * 转换 数据库不同类型值为String
     * @param dataList
     * @return
     */
    public static List<Map<String, Object>>  normalizeRows(List<Map<String, Object>> dataList) {
        // Null rows are dropped, so the result can be shorter than the input. Each kept row is
        // copied into a new LinkedHashMap in the source map's iteration order.
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> oneItem: dataList) {
            if(oneItem == null){
                continue;
            }
            Map<String, Object> newRow = new LinkedHashMap<String, Object>();
            Set<String> keySet = oneItem.keySet();
            //遍历key，然后存放到新的Map
            for (String key : keySet) {
                Object value = oneItem.get(key);
                //clob转成String
                if(value instanceof Clob){
                    // If reading the Clob fails, clobToString can return an empty string.
                    value = clobToString((Clob)value);
                }else if(value instanceof byte[]) {
                    // Raw byte arrays are decoded with the platform default charset, while Blob
                    // values below are decoded as UTF-8.
                    value = new String((byte[])value);
                }else if (value instanceof Blob) {
                    // If reading the Blob throws, the stack trace is printed and the Blob object
                    // itself stays in the row.
                    try {
                        if (value != null) {
                            Blob blob = (Blob) value;
                            // JDBC Blob positions start at 1, so this reads the whole value from
                            // its first byte.
                            int blobLength = (int) blob.length();
                            byte[] blobAsBytes = blob.getBytes(1, blobLength);
                            value = new String(blobAsBytes,"UTF-8");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Keys that differ only in case collapse into one: for a row with ID then id, the
                // key id keeps whichever value was iterated last.
                newRow.put(key.toLowerCase(), value);
            }
            result.add(newRow);
        }
        return result;
    }

    /**
     * clob转成String
     * @param clob
     * @return
     */
    public static String clobToString(Clob clob){
        String str = "";
        try{
            Reader rd = clob.getCharacterStream();
            // The buffer is sized to the reported length, and the loop keeps reading because one
            // read may return fewer characters. off ends as the count actually read, so a short
            // stream gives a shorter string without trailing null characters.
            char[] ch = new char[(int) clob.length()]; // 将Clob转成char[]数组
            int off = 0, n;
            while (off < ch.length && (n = rd.read(ch, off, ch.length - off)) != -1) { off += n; } // 读取char[]数组
            str = new String(ch, 0, off); // char[]数组转成String
            rd.close();
        }catch(IOException e){
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Appends the literal for a comparison started by appendQueryCondition. Number widgets are
     * parsed as BigDecimal and written in plain form: " 1e3 " becomes 1000 and 007 becomes 7, and
     * a non-numeric value makes the constructor throw NumberFormatException. Other values have
     * each single quote doubled and are wrapped in quotes, except on ORACLE, where a widget type
     * containing date is wrapped by DatabaseUtil.toDate.
     */
    private static void appendValue(String type, String val, String dbType,StringBuffer linkSql){

        if ("number".equals(type)) {
            linkSql.append(new BigDecimal(val.trim()).toPlainString());
        }else{
            //oracle 时间特殊处理
            if("ORACLE".equals(dbType) && type.toLowerCase().indexOf("date")>=0){
                linkSql.append(DatabaseUtil.toDate(val.replace("'", "''")));
            }else {
                linkSql.append("'" + val.replace("'", "''") + "'");
            }
        }
    }

    /**
     * 获取查询条件SQL，追加到拼接sql后面
     */
    public static void appendQueryCondition(String code, String dbType, JmReportDbField info,JSONObject mapParam,StringBuffer linkSql){
        // Form values are looked up under the data-set code and the field name joined by two
        // underscores. For code rpt and field age the key is rpt__age, or rpt__age_begin and
        // rpt__age_end in range mode.
        String key = info.getFieldName();
        String fieldText = code + "__" + key;
        String fieldType = info.getWidgetType();
        // 范围查询-- 介于此范围里面
        if(JmConst.QUERY_MODE_RANGE.equals(info.getSearchMode())){
            //范围查询-- 大于
            Object obj = mapParam.get(fieldText + "_begin");
            // Each bound is added on its own, so a range with only a begin value gives a single >=
            // clause. Null or empty bounds add nothing.
            if (obj != null) {
                String val = obj.toString();
                if (!"".equals(val)) {
                    linkSql.append(" AND " + key + ">=");
                    appendValue(fieldType, val, dbType, linkSql);
                }
            }
            //范围查询-- 小于
            Object objEnd = mapParam.get(fieldText + "_end");
            if (objEnd != null) {
                String val = objEnd.toString();
                if (!"".equals(val)) {
                    linkSql.append(" AND " + key + "<=");
                    appendValue(fieldType, val, dbType, linkSql);
                }
            }
        }else{
            //其余的查询
            Object obj = mapParam.get(fieldText);
            // A null or empty value adds no clause. Oracle date widgets get an equality against
            // to_date, and every other case goes to QueryGenerator with the quoting flag set for
            // all non-number widget types.
            if (obj != null) {
                String val = obj.toString();
                if (!"".equals(val)) {
                    linkSql.append(" AND ");
                    if("ORACLE".equals(dbType) && fieldType.toLowerCase().indexOf("date")>=0){
                        linkSql.append(key + "=" + DatabaseUtil.toDate(val.replace("'", "''")));
                    }else{
                        linkSql.append(QueryGenerator.getSingleQueryConditionSql(key, "", obj, !"number".equals(fieldType)));
                    }

                }
            }
        }
    }

    /**
     * 构建sql
     * @param sql
     * @param parameters
     * @return
     */
    public static String buildSql(String sql, Map<String, Object> parameters) {
        //sql为空，抛出异常
        if (sql == null || "".equals(sql)) {
            // The steps run in a fixed order: reject empty input, trim a trailing semicolon, check
            // the template, fill #{} values, check again so the substituted text is covered too,
            // and only then turn the remaining ${} conditions into 1=1.
            throw new JimuReportException("sql为空");
        }
        // SQL末尾去掉 ; 号
        if (sql.endsWith(";")) {
            // Only one semicolon is removed, so "select 1;;" keeps one.
            sql = sql.substring(0, sql.length() - 1);
        }
        //sql注入检测
        SqlInjectionUtil.specialFilterContentForOnlineReport(sql);

        //【重要】处理sql中#{}表达式
        sql = replaceHashParams(sql,parameters);
        //sql注入检测（参数替换后）
        SqlInjectionUtil.specialFilterContentForOnlineReport(sql);

        //处理sql中${}表达式
        sql = stripPlaceholderConditions(sql, "\\$");

        return sql;
    }

    /**
     * 处理sql中的占位条件
     * @param sql
     * @param regex
     * @return
     */
    public static String stripPlaceholderConditions(String sql, String regex) {
        //处理逻辑：带占位符的条件，例如id = ${ids}，修改为1 = 1
        //判断带占位符的sql片段 正则
        String regexSql = "(,\\s*|\\s*(\\w|\\.)+\\s*[^, ]+ *\\S*)" + regex + "\\{\\w+\\}\\S*";

        // The branches below search for the exact lowercase strings " where ", " and " and " or ",
        // so these keywords are lowercased first. Only occurrences with a single space on each
        // side are changed.
        sql = sql.replaceAll("(?i) where ", " where ").replaceAll("(?i) and ", " and ").replaceAll("(?i) or ", " or ");
        //查询sql中占位符匹配的片段
        Matcher m = Pattern.compile(regexSql).matcher(sql);
        // 处理匹配的片段
        while (m.find()) {
            // Each match is a column, an operator token and the placeholder. For "select * from t
            // where id = ${ids}", the match is " id = ${ids}". It holds no keyword and starts with
            // no comma, so it becomes " 1=1 ".
            String sqlWhere = m.group();
            LOGGER.debug("${}匹配带参SQL片段 ==>" + sqlWhere);
            // A match that took in the where keyword keeps only the text before it and restores
            // where 1=1, so the clause stays valid.
            if (sqlWhere.indexOf(" where ") != -1) {
                //存在where 去掉where 以及后面所有的sql
                String sqlPrefix = sqlWhere.substring(0, sqlWhere.indexOf(" where "));
                // String.replace rewrites every identical copy of the fragment anywhere in the
                // SQL. The matcher keeps scanning the text as it was before any replacement,
                // because reassigning sql does not affect it.
                sql = sql.replace(sqlWhere, sqlPrefix + " where 1=1");
            } else if (sqlWhere.indexOf(" and ") != -1) {
                //存在and 替换成and 1=1
                String sqlWhereAnd1 = sqlWhere.substring(sqlWhere.indexOf("and"));
                // The text from the first "and" is taken. When an opening parenthesis follows it,
                // only the text after the parenthesis is replaced, so the parenthesis survives;
                // otherwise the whole condition becomes and 1=1.
                if (sqlWhereAnd1.indexOf("(") > 0) {
                    sql = sql.replace(sqlWhereAnd1.substring(sqlWhereAnd1.indexOf("(") + 1), " 1=1 ");
                } else {
                    sql = sql.replace(sqlWhereAnd1, "and 1=1");
                }
            } else if (sqlWhere.indexOf(" or ") != -1) {
                //存在or
                String sqlWhereOr1 = sqlWhere.substring(sqlWhere.indexOf("or"));
                // Same handling as the and branch, applied to or-conditions.
                if (sqlWhereOr1.indexOf("(") > 0) {
                    sql = sql.replace(sqlWhereOr1.substring(sqlWhereOr1.indexOf("(") + 1), " 1=1 ");
                } else {
                    sql = sql.replace(sqlWhereOr1, "or 1=1");
                }
            } else {
                // A comma-led match comes from a select list: "select a, ${col} from t" becomes
                // "select a ,1  from t".
                if (sqlWhere.startsWith(",")) {
                    sql = sql.replace(sqlWhere, " ,1 ");
                } else {
                    //替换匹配的片段
                    sql = sql.replace(sqlWhere, " 1=1 ");
                }
            }
            LOGGER.debug("${}替换后结果 ==>" + sql);
        }
        // These passes drop the filler: "(1=1 and" collapses to "(", and any "and 1=1" or "or 1=1"
        // is removed, ignoring case. where 1=1 stays, so "where a=1 and 1=1" becomes "where a=1".
        sql = sql.replaceAll("(?i)\\(\\s*1=1\\s*(AND|OR)", "(");
        sql = sql.replaceAll("(?i)(AND|OR)\\s*1=1", "");
        return sql;
    }


    /**
     * 处理sql中#{}语法
     * @param sql
     * @param parameters
     * @return
     */
    public static String replaceHashParams(String sql,Map<String, Object> parameters){
        //处理sql中#{}表达式
        if (parameters != null) {
            //查询sql中#{}匹配的参数
            Set<String> sqlParams = findHashParams(sql);
            // 处理#{}匹配的参数
            for (String key : sqlParams) {
                // Each name found is replaced by the value's toString as given, so the template
                // must supply any quotes, as in name = '#{name}'. Names whose value is null or
                // missing keep their #{name} text.
                if (parameters.get(key) != null) {
                    String param = parameters.get(key).toString();
                    //替换#{}匹配的参数
                    sql = sql.replace("#{" + key + "}", param);
                }
            }
        }else {
            // With no parameter map at all, conditions that contain #{...} are stripped instead,
            // by the same rules as ${...}.
            sql = stripPlaceholderConditions(sql, "\\#");
        }
        return sql;
    }

    /**
     * 查询sql中#{}匹配的参数
     * @param sql 匹配的sql
     * @return
     */
    public static Set<String> findHashParams(String sql){
        // Empty input returns null rather than an empty set. A set is used, so #{a} written twice
        // yields one name. Only word characters may sit between the braces, so #{ a } is not
        // found.
        if(oConvertUtils.isEmpty(sql)){
            return null;
        }
        Set<String> sqlParams = new HashSet<>();
        // 查看sql中含#{}匹配的参数
        String regex = "\\#\\{\\w+\\}";
        Matcher m = Pattern.compile(regex).matcher(sql);
        while (m.find()) {
            String param = m.group();
            sqlParams.add(param.substring(param.indexOf("{") + 1, param.indexOf("}")));
        }
        return sqlParams;
    }

    /**
     * 查询sql中${}匹配的参数
     * @param sql 匹配的sql
     * @return
     */
    public static List<String> findDollarParams(String sql){
        // Unlike findHashParams, this returns a list that keeps order and duplicates: "a=${x} or
        // b=${x}" gives [x, x].
        if(oConvertUtils.isEmpty(sql)){
            return null;
        }
        List<String> result = new ArrayList<>();
        // 查看sql中含${}匹配的参数
        String regex = "\\$\\{\\w+\\}";
        Matcher m = Pattern.compile(regex).matcher(sql);
        while (m.find()) {
            String param = m.group();
            result.add(param.substring(param.indexOf("{") + 1, param.indexOf("}")));
        }
        return result;
    }

    /**
     * {{domainURL}} and #{sys_base_path} become the current request's base URL and
     * #{api_base_path} becomes basePath, with spaces allowed inside the braces. These fixed names
     * are replaced first because, with a null parameter map, replaceHashParams would strip every
     * remaining #{...} condition.
     */
    public static String buildApiSql(String apiSql, Map<String, Object> parameters, String basePath) {
        String sysApiPath = getBaseUrl(JimuSpringContextUtils.getHttpServletRequest());
        //替换{{domainURL}}
        apiSql = replaceIfFound(apiSql,  "\\{\\{\\s*domainURL\\s*\\}\\}", sysApiPath);
        //替换#{sys_base_path}
        apiSql = replaceIfFound(apiSql,  "#\\{\\s*sys_base_path\\s*\\}", sysApiPath);
        //替换#{api_base_path}
        apiSql = replaceIfFound(apiSql,  "#\\{\\s*api_base_path\\s*\\}", basePath);

        //②处理#{}表达式
        apiSql = replaceHashParams(apiSql,parameters);
        return apiSql;
    }

    /**
     * 如果找到把regex替换成replace
     * @param apiSql
     * @param regex
     * @param replace
     */
    private static String replaceIfFound(String apiSql,  String regex, String replace) {
        // find only decides whether to rewrite at all. replaceAll then replaces every match and
        // treats $ and backslash in the replacement as group references and escapes.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(apiSql);
        if (matcher.find()) {
            apiSql = apiSql.replaceAll(regex, replace);
        }
        return apiSql;
    }

    /**
     * 获取项目地址
     * @return 如：http://127.0.0.1:8080/context
     */
    public static String getBaseUrl(HttpServletRequest request){
        String scheme = request.getScheme();
        String serverName = request.getServerName();
        int port = request.getServerPort();
        String contextPath = request.getContextPath();
        return scheme + "://" + serverName + ":" + port + contextPath;
    }

    /**
     * 带token的 get请求方式
     * @param api
     * @param token
     * @return
     */
    public static String getWithToken(String api, String token){
        //获取请求头
        HttpHeaders header = getTokenHeaders();
        // Custom headers from the token client, when present, are used as they are, and the token
        // argument is ignored. Otherwise an empty token is fetched from the client and sent under
        // both X-Access-Token and token.
        if(header==null){
            header = new HttpHeaders();
            if(oConvertUtils.isEmpty(token) && tokenClient != null){
                token = tokenClient.getToken();
            }
            header.add("X-Access-Token",token);
            header.add("token",token);
        }
        final ResponseEntity<String> responseEntity = RestUtil.exchange(api, header, String.class);
        return responseEntity.getBody();
    }

    /**
     * 带token的 post请求方式
     * @param api
     * @param token
     * @return
     */
    public static String postWithToken(String api, String token, Map<String, Object> paramMap){
        //获取请求头
        HttpHeaders header = getTokenHeaders();
        // Headers are chosen as in getWithToken, then the map is passed to
        // RestUtil.exchangeWithBody.
        if(header==null){
            header = new HttpHeaders();
            if(oConvertUtils.isEmpty(token) && tokenClient != null){
                token = tokenClient.getToken();
            }
            header.add("X-Access-Token",token);
            header.add("token",token);
        }
        final ResponseEntity<String> responseEntity = RestUtil.exchangeWithBody(api, header, paramMap, String.class);
        return responseEntity.getBody();
    }

    /**
     * 带token的 post请求方式
     * @param api
     * @param token
     * @return
     */
    public static String postJsonWithToken(String api, String token, JSONObject param){
        // A null JSON object becomes an empty map, so the POST is still sent.
        Map<String,Object> paramMap = new HashMap<>();
        if(param!=null){
            for(Map.Entry<String,Object> e: param.entrySet()){
                paramMap.put(e.getKey(),e.getValue());
            }
        }
        return postWithToken(api, token, paramMap);
    }

    /**
     * 下载文件输出到本地磁盘
     * @param apiPath url
     * @param file 文件路径
     */
    public static void downloadToFile(String apiPath, File file){
        // The whole response body is held in memory, then copied to the file in 1024-byte chunks.
        // IO failures are printed and not rethrown, and both streams are closed in finally either
        // way.
        InputStream inputStream = null;
        OutputStream outputStream = null;

        //读取服务器上的文件
        byte[] bytes = RestUtil.fetch(apiPath, byte[].class).getBody();
        //输出到 file 文件
        try {
            inputStream = new ByteArrayInputStream(bytes);
            outputStream = new FileOutputStream(file);
            // 定义缓冲区
            byte[] buffer = new byte[1024];
            int index;
            // 开始输出
            while ((index = inputStream.read(buffer, 0, 1024)) != -1) {
                // 输出
                outputStream.write(buffer, 0, index);
            }
            outputStream.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != outputStream) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String extractToken(String apiPath) {
        if(apiPath.indexOf("token")<0){
            return null;
        }
        int endIndex = apiPath.indexOf("?");
        if(endIndex<0){
            return null;
        }
        String[] params = apiPath.substring(endIndex + 1).split("&");
        String token = null;
        for(String param:params){
            String[] keyVal = param.split("=");
            if(keyVal[0].equals("token")){
                token = keyVal[1];
                break;
            }
        }
        return token;
    }

    /**
     * 根据类型，创建class实例
     * @param type
     * @param content
     * @return
     */
    public static Object createInstance(String type, String content) {
        // Empty content returns null. java-class loads the named class and calls its no-argument
        // constructor, and spring-key looks the content up as a bean name. Any other type, and any
        // instantiation or access error, gives null, but an unknown class name throws from
        // loadClass.
        if(oConvertUtils.isNotEmpty(content)){
            Object rz = null;
            if ("java-class".equals(type)) {
                try {
                    Class loadClass = loadClass(content);
                    rz = loadClass.newInstance();
                } catch (InstantiationException e) {
                    LOGGER.error(e.getMessage(), e);
                } catch (IllegalAccessException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            } else if ("spring-key".equals(type)) {
                rz = JimuSpringContextUtils.getBean(content);
            }
            return rz;
        }else{
            return null;
        }
    }

    /**
     *  加载类
     * @param classPath
     * @return
     */
    public static Class loadClass(String classPath) {
        Class<?> myClass = null;
        try {
            // ClassNotFoundException becomes an unchecked RuntimeException that names the class.
            myClass = Class.forName(classPath);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException(classPath+" not found!");
        }
        return myClass;
    }

    /**
     * 根据类型获取数据集工厂
     * @param type
     * @param content
     * @return
     */
    public static IDataSetFactory getDataSetFactory(String type, String content){
        Object bean = createInstance(type,content);
        // Returns null when no instance was created or it does not implement IDataSetFactory.
        if(bean!=null && bean instanceof IDataSetFactory){
            return (IDataSetFactory)bean;
        }
        return null;
    }

    /**
     * 根据数据集工厂返回的首行数据生成字段列表
     * @param factory
     * @param page
     * @return
     */
    public static List<Map<String, Object>> buildFieldList(IDataSetFactory factory, Map<String, Object> params, Boolean page){
        List<Map<String, Object>> list = null;
        // The flag chooses between the factory's paged records and its full data. It is unboxed
        // here, so it must not be null.
        if(page){
            list = factory.createPageData(params).getRecords();
        }else{
            list = factory.createData(params);
        }
        List<Map<String, Object>> rz = null;
        if(list!=null && list.size()>0){
            rz = new ArrayList<>();
            int index =1;
            // Only the first row is inspected, so columns missing from it never become fields.
            // Each lowercased key becomes both name and text, with widget type String and an order
            // from 1: a first row {ID, Name} gives id as 1 and name as 2. If no rows come back,
            // the result is null.
            Map<String, Object> row = list.get(0);
            Set<Map.Entry<String, Object>> entries = row.entrySet();
            for(Map.Entry<String, Object> entry:entries){
                String key = entry.getKey().toLowerCase();
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("fieldName",key);
                map.put("fieldText",key);
                map.put("widgetType","String");
                map.put("orderNum",index++);
                rz.add(map);
            }
        }
        return rz;
    }

    public static Map<String, Object> toMap(JSONObject param){
        // Shallow copy into a HashMap. A null argument throws NullPointerException.
        Map<String, Object> map = new HashMap<>();
        for(Map.Entry<String, Object> e:param.entrySet()){
            map.put(e.getKey(),e.getValue());
        }
        return map;
    }

    private static HttpHeaders getTokenHeaders() {
        // The bean lookup repeats on each call while tokenClient is still null and is cached once
        // found. A null result, from either no client or no custom headers, makes the callers
        // build their own token headers.
        HttpHeaders header = null;
        //获取自定义请求头
        if(tokenClient == null){
            tokenClient = JimuSpringContextUtils.getBean(JmReportTokenClient.class);
        }
        if(tokenClient!= null){
            header = tokenClient.customApiHeader();
        }
        return header;
    }

}
