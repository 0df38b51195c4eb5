/*
 * Static helpers behind report data loading: they turn dynamic SQL with #{} and ${} placeholders
 * into runnable text, normalize JDBC rows, build query conditions, call external HTTP APIs, check
 * downloaded images, and format numbers, dates, colors and image sizes. SQL goes through parseSql
 * or parseSqlWithParams, which filter for injection, substitute #{} values, bind or template ${}
 * values and then strip leftover conditions. The API calls share a token client and a base config
 * looked up lazily from the Spring context, plus an IP whitelist built on first use. A static
 * block sets jeecgPresent, which lets allowRequest skip its per-URI throttle held in
 * lastRequestTimes.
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
import java.io.Reader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.RoundingMode;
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

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.compress.utils.IOUtils;
import org.jeecg.modules.jmreport.api.data.IDataSetFactory;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.ReportUtil2;
import org.jeecg.modules.jmreport.common.util.ReportUtil3;
import org.jeecg.modules.jmreport.common.util.SqlInjectionUtil;
import org.jeecg.modules.jmreport.common.vo.JmDictModel;
import org.jeecg.modules.jmreport.config.JmReportBaseConfig;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.jeecg.modules.jmreport.config.oss.dto.Firewall;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDb;
import org.jeecg.modules.jmreport.desreport.entity.JmReportDbField;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.jeecg.modules.jmreport.desreport.render.utils.FreeMarkerUtils;
import org.jeecg.modules.jmreport.desreport.render.utils.RegexMatches;
import org.jeecg.modules.jmreport.dyndb.query.QueryConditionBuilder;
import org.jeecg.modules.jmreport.dyndb.util.DbTypeUtil;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.util.CollectionUtils;

@Slf4j
public class ApiUrlUtil {

    /**
     * Maps a request URI, cut before any "token=" part, to the millisecond time of its last
     * allowed call; allowRequest reads and overwrites entries, and nothing here removes them.
     */
    private static ConcurrentHashMap<String, Long> lastRequestTimes = new ConcurrentHashMap<>();

    /** token实现类 */
    private static JmReportTokenClient tokenClient;
    /** 报表基础配置 */
    private static JmReportBaseConfig baseConfig;

    /**
     * Built once, on the first checkUrlAccess call that sees a non-empty firewall list; later
     * calls keep the first instance even if the configured list changes.
     */
    private static IpWhitelist ipWhitelist;

	/**
	 * The keyword constants carry spaces on both sides; stripUnresolvedConditions rewrites
	 * keywords of any case to these forms so that its indexOf tests match.
	 */
	public static final String WHERE = " where ";
	public static final String AND = " and ";
	public static final String OR = " or ";
	public static final String ZERO = "0";

	/**
	 * Set to true by the static block when either group of classes loads; allowRequest then lets
	 * every request through without throttling.
	 */
	public static Boolean jeecgPresent = false;

	// 静态代码块，用于检测JeecgBoot相关的类
	static {
		// Each probe group has its own try, so a missing class in the first group does not stop
		// the second group from setting the flag; Class.forName throws ClassNotFoundException,
		// which the catch swallows.
		try {
			Class.forName("org.jeecg.config.JeecgBaseConfig");
			Class.forName("org.jeecg.modules.system.controller.LoginController");
			Class.forName("org.jeecg.common.modules.redis.listener.JeecgRedisListener");
			jeecgPresent = true; // 如果找到了类，则设置为true
		} catch (Exception e) {
			// 如果找不到类，忽略异常，不影响正常运行
		}
		try {
			// 通用判断是否集成
			Class.forName("org.jeecg.common.api.vo.Result");
			Class.forName("org.jeecg.common.aspect.DictAspect");
			jeecgPresent = true; // 如果找到了类，则设置为true
		} catch (Exception e) {
			// 如果找不到类，忽略异常，不影响正常运行
		}
	}

	/**
	 * 判断List集合不为空
	 * @param obj
	 * @return
	 */
	public static boolean isNotEmpty(List obj) {
		// A null list and an empty list both count as empty.
		if (obj != null && obj.size() > 0) {
			return true;
		}
		return false;
	}

    /**
     * 解析后对象有序 1、2、3
     * @param listObj
     */
    public static JSONObject sortByIntegerKeys(JSONObject listObj) {
        // 如果传入对象为空，则返回null
        if (listObj == null) {
            return null;
        }
        // 整数键的列表
        List<Integer> integerKeys = new ArrayList<>();
        // Keys "NaN", "len" and "cells" are skipped; every other non-empty key must parse as an
        // int, otherwise Integer.parseInt throws NumberFormatException.
        Set<String> keys = listObj.keySet();
        for (String key : keys) {
            if(OkConvertUtils.isNotEmpty(key)){
                if("NaN".equals(key) || "len".equals(key) || "cells".equals(key)){
                    continue;
                }
                int integerValue = Integer.parseInt(key);
                integerKeys.add(integerValue);
            }
        }

        // 按整数键排序
        Collections.sort(integerKeys);

        // 创建有序列表以存放排序后的Map
        JSONArray sortedList = new JSONArray();
        // The true flag makes fastjson keep insertion order, so the returned object preserves the
        // sorted key order.
        JSONObject sortedObj = new JSONObject(true);

        // 重新排列Map
        for (Integer key : integerKeys) {
            JSONObject obj = listObj.getJSONObject(String.valueOf(key));
            sortedList.add(obj);
            sortedObj.put(String.valueOf(key),obj);
            obj = null;
        }
        return sortedObj;
    }

    /**
     * Returns null for empty input and skips null rows; each kept row becomes an insertion-ordered
     * map with lower-cased keys and values turned into printable forms. Keys that differ only in
     * case collapse, with the later column winning.
     */
    public static List<Map<String, Object>> normalizeRecords(List<Map<String, Object>> records) {
        if (OkConvertUtils.isEmpty(records)) {
            return null;
        }

        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> entry : records) {
            if (null == entry) {
                continue;
            }

            //这里修改为有序的map
            Map<String, Object> newMap = new LinkedHashMap<String, Object>(5);
            for (String key : entry.keySet()) {
                Object value = entry.get(key);
                if (value instanceof Clob) {
                    value = readClob((Clob) value);
                } else if (value instanceof byte[]) {
                	// byte[] is decoded with the platform default charset, while a Blob below is
                	// decoded as UTF-8.
                	value = new String((byte[]) value);
                } else if(value instanceof Blob){
                    try {
                        if(value!=null){
                            Blob blob = (Blob) value;
                            // JDBC Blob positions start at 1; the length is cast to int. If
                            // reading fails, the stack trace is printed and the value stays the
                            // Blob object.
                            value = new String(blob.getBytes(1, (int) blob.length()), "UTF-8");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else if (value instanceof LocalDateTime){
                    value = formatDateTime((LocalDateTime) value);
                }else if(value instanceof Timestamp){  // 解决timestamp类型数据，未被格式化问题
                    Timestamp timestamp = (Timestamp) value;
                    LocalDateTime threeDateTime = timestamp.toLocalDateTime();
                    value = formatDateTime(threeDateTime);
                }

                String realKey = key.toLowerCase();

                // 查询数据库中的字段类型为bigint 导致精度问题的解决 ------- START
                if (value != null && value.toString().matches("^[\\s\\S]*\\.0+$")) {
                    value = value.toString();
                }
                // 查询数据库中的字段类型为bigint 导致精度问题的解决 ------- END

                newMap.put(realKey, value);
            }

            result.add(newMap);
        }
        return result;
    }


    /**
     * Reads the whole CLOB into a buffer sized to clob.length(), looping because a single read may
     * return fewer characters; an IO or SQL error is printed and the method returns "".
     */
    public static String readClob(Clob clob) {
        String result = "";

        try {
            Reader is = clob.getCharacterStream();

            char[] buffer = new char[(int) clob.length()];//创建一个长度于clob对象一样长的缓冲区

            int len = 0, n;
            // The loop ends when the buffer is full or the reader reports end of stream, so a
            // shorter stream yields only the characters actually read.
            while (len < buffer.length && (n = is.read(buffer, len, buffer.length - len)) != -1) {
                len += n;
            }

            result = new String(buffer, 0, len);

            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

	/**
	 * Used for range bounds: if params already holds this name, five random letters are appended,
	 * e.g. "price" may become "priceqkfzu", so the begin and end values of one field bind under
	 * different names.
	 */
	private static void appendParam(String widgetType, Object value, String dbType, StringBuffer sb, Map<String, Object> params, String checkDbField, String varSuffix) {
		if (params.containsKey(checkDbField)) {
			checkDbField += ApiUrlUtil.randomLetters(5);
		}
		// QueryConditionBuilder writes the placeholder text for the name; the value is then stored
		// under the same name so the two stay paired.
		QueryConditionBuilder.appendCondition(sb, dbType, widgetType, varSuffix, checkDbField);
		params.put(checkDbField, value);
	}

	/**
	 * 根据查询字段拼接查询条件，返回是否已拼接过条件
	 *
	 */
	public static boolean appendQueryCondition(String dbCode, String dbType, JmReportDbField dbField, JSONObject searchFormData, StringBuffer sql, Map<String, Object> params, String varSuffix, boolean isWhere) {
		String checkDbField = dbField.getFieldName();
		// 文件类型数据源，获取物理名称，防止中文不生效
		if ("FILES".equals(dbType)) {
			// The second argument of getString is the value used when the physical name is empty.
			checkDbField = OkConvertUtils.getString(dbField.getFieldNamePhysics(), checkDbField);
		}
		String realDbField = dbCode + "__" + dbField.getFieldName();
		String widgetType = dbField.getWidgetType();
		String symbol = "";
		boolean filledWhere = isWhere;
		if (filledWhere) {
			symbol = " AND ";
		}
		if (JmConst.QUERY_MODE_RANGE.equals(dbField.getSearchMode())) {
			Object beginValue = searchFormData.get(realDbField + "_begin");
			if (beginValue != null && !"".equals(beginValue.toString())) {
				sql.append(symbol + checkDbField + ">=");
				appendParam(widgetType, beginValue, dbType, sql, params, checkDbField, varSuffix);
				// After the lower bound is written, the upper bound is joined with AND even when
				// isWhere was false.
				symbol = " AND ";
				filledWhere = true;
			}
			Object endValue = searchFormData.get(realDbField + "_end");
			if (endValue != null && !"".equals(endValue.toString())) {
				sql.append(symbol + checkDbField + "<=");
				appendParam(widgetType, endValue, dbType, sql, params, checkDbField, varSuffix);
				filledWhere = true;
			}
		} else {
			Object fieldValue = searchFormData.get(realDbField);
			if (fieldValue != null) {
				if (!"".equals(fieldValue.toString())) {
					sql.append(symbol);
					// A widget type containing "date" (for example "datetime") on a database type
					// that supports dates gets a plain equality with a bound placeholder; the
					// date-time branch below does the same for the other check.
					if (DbTypeUtil.supportsDateType(dbType) && widgetType.toLowerCase().indexOf("date") >= 0) {
						sql.append(checkDbField + "=");
						if (params.containsKey(checkDbField)) {
							checkDbField += ApiUrlUtil.randomLetters(5);
						}
						QueryConditionBuilder.appendCondition(sql, dbType, widgetType, varSuffix, checkDbField);
						params.put(checkDbField, fieldValue);
					} else if (DbTypeUtil.supportsDateTimeType(dbType) && widgetType.toLowerCase().indexOf("date") >= 0) {
						sql.append(checkDbField + "=");
						if (params.containsKey(checkDbField)) {
							checkDbField += ApiUrlUtil.randomLetters(5);
						}
						QueryConditionBuilder.appendCondition(sql, dbType, widgetType, varSuffix, checkDbField);
						params.put(checkDbField, fieldValue);
					} else {
						// Other values go to buildCondition; the flag is true for every widget
						// except "number", so numbers are passed as non-string values.
						sql.append(QueryConditionBuilder.buildCondition(checkDbField, "", fieldValue, !"number".equals(widgetType), params, varSuffix, dbType));
					}
					filledWhere = true;
				}
			}
		}
		return filledWhere;
	}

    /**
     * 走通用API查数据，生成的有表达式的sql语句
     * @param dbDynamicSql
     * @param searchFormData
     * @return
     */
    public static String parseSql(String dbDynamicSql, Map<String,Object> searchFormData){
        // 1、sql为空时抛出异常
        if(dbDynamicSql == null || "".equals(dbDynamicSql)){
            throw new JimuReportException("sql为空");
        }
		
		if(dbDynamicSql.endsWith(";")){  
			dbDynamicSql = dbDynamicSql.substring(0, dbDynamicSql.length() -1);  
		} 

        SqlInjectionUtil.specialFilterContentForOnlineReport(dbDynamicSql);
        checkHashParamValues(dbDynamicSql, searchFormData);
		
        // 3.1 把#{}进行解析(已知参数searchFormData，将sql中的#{param}解析)
        dbDynamicSql = replaceHashPlaceholders(dbDynamicSql, searchFormData);
        // 3.2 简单替换下${}
        dbDynamicSql = stripUnresolvedConditions(dbDynamicSql, "\\$");
        return dbDynamicSql;
    }

    /**
     * 获取带有变量的sql
     * @param dbDynamicSql 带参数的sql
     * @param reqParam 前端请求参数
     * @return 替换过变量的sql
     */
    public static String parseSqlWithParams(String dbDynamicSql, Map<String,Object> reqParam, JSONArray queryParamsModel, Map<String, Object> sqlParamsMap, String dbtype, Boolean strongCheckSqlFlag, String dbCode){

        // 1、sql为空时抛出异常
        if(dbDynamicSql == null || "".equals(dbDynamicSql)){
            throw new JimuReportException("sql为空");
        }

        if(dbDynamicSql.endsWith(";")){
            dbDynamicSql = dbDynamicSql.substring(0, dbDynamicSql.length() -1);
        }

        SqlInjectionUtil.specialFilterContentForOnlineReport(dbCode, dbDynamicSql);
        checkHashParamValues(dbDynamicSql, reqParam);

        // 3.1 把#{}进行解析(已知参数searchFormData，将sql中的#{param}解析)
        dbDynamicSql = replaceHashPlaceholders(dbDynamicSql,reqParam);
        // 3.2 将sql中的${param}解析
        dbDynamicSql = replaceSqlParams(queryParamsModel, dbDynamicSql, sqlParamsMap, dbtype, strongCheckSqlFlag);

        // 简单替换下${}
        dbDynamicSql = stripUnresolvedConditions(dbDynamicSql, "\\$");
        return dbDynamicSql;
    }

    /**
     * 移除无效动态条件，防止执行报错
     * 像这样的条件${ sync_flag } and ${ sync_flag } ,
     * @param sql
     * @param regex
     * @return
     */
    public static String stripUnresolvedConditions(String sql, String regex) {
        //统一关键字大小写，并把换行和制表符替换为空格

        sql =  sql.replaceAll("(?i) where ", WHERE);
		sql = sql.replaceAll("(?i) and ", AND);
		sql = sql.replaceAll("(?i) or ", OR);
		sql = sql.replaceAll("\n", " ");
		sql = sql.replaceAll("\t", " ");
		// Matches either a comma followed by the placeholder, or a word (letters, digits, dots),
		// an operator-like token and optional text before the placeholder, plus any non-space
		// characters that follow it.
		String paramRegex = "(,\\s*|\\s*(\\w|\\.)+\\s*[^, ]+ *\\S*)" + regex + "\\{\\w+\\}\\S*";

		//没有参数的话就替换成  where 1=1
		Pattern pattern = Pattern.compile(paramRegex);
		Matcher matcher = pattern.matcher(sql);
		while (matcher.find()) {
			String group = matcher.group();
			log.debug("${}匹配带参SQL片段 ==>" + group);
			String finalGroup = group;
			// 尝试在sql中取出where 取出来应该是   where 1=1 或者 where 1=1order by
			if(finalGroup.indexOf(WHERE) != -1){
				String startJoinStr = finalGroup.substring(0,finalGroup.indexOf(WHERE));
				sql = sql.replace(finalGroup,  startJoinStr  + " where 1=1");
			}else if(finalGroup.indexOf(AND) != -1){
				// 尝试在sql中取出and  取出来应该是  and 1=1
				String startJoinStr = finalGroup.substring(finalGroup.indexOf("and"));
				//解决 concat 拼接特殊字符导致的替换问题
				if (startJoinStr.indexOf("(") != -1) {
					sql = sql.replace(startJoinStr.substring(startJoinStr.indexOf("(") + 1), " 1=1 ");
				} else {
					sql = sql.replace(startJoinStr, "and 1=1");
				}
			}else if(finalGroup.indexOf(OR) != -1){
				// 尝试在sql中取出or  取出来应该是  or 1=1
				String startJoinStr  = finalGroup.substring(finalGroup.indexOf("or"));
				//解决 concat 拼接特殊字符导致的替换问题
				if (startJoinStr.indexOf("(") != -1) {
					sql = sql.replace(startJoinStr.substring(startJoinStr.indexOf("(") + 1), " 1=1 ");
				} else {
					sql = sql.replace(startJoinStr, "or 1=1");
				}
			}else if(finalGroup.startsWith(",")){
				//修复sql中存 ,${ sync_flag } 这种条件时替换有问题
				sql = sql.replace(finalGroup, " ,1 ");
			}else{
                /*避免出现条件是这种的情形
                1、SELECT * FROM table where (name = '${name}') and (age = '${age}');
                2、select * from table where CONCAT(name,age) like '%[${name}]%';
                */
				// 如果存在mysql函数如concat 则把 )加上
				if (group.toLowerCase().contains("concat(")) {
					// For a concat call, the closing parenthesis that follows the fragment is
					// consumed together with it.
					sql = sql.replace(finalGroup + ")", " 1=1 ");
				} else {
					// 存储过程调用的sql不做替换
					String calledSql = wrapCallStatement(sql);
					// No replacement happens when the SQL is a call or exec statement, or contains
					// the lower-case text "case" anywhere.
					boolean canReplaceStatus = !sql.contains("case") && OkConvertUtils.isEmpty(calledSql);
					if(canReplaceStatus){
						// A fragment ending in ")" without starting with "(" loses that
						// parenthesis first, so a closing bracket belonging to the outer SQL stays
						// in place.
						if(!group.startsWith("(") && group.endsWith(")")){
							group = group.substring(0, group.length()-1);
						}
						sql = sql.replace(group, " 1=1 ");
                    }
				}
			}
			log.debug("${}替换后结果 ==>" + sql);
		}
        // 干掉多余的小括号比如 (1=1),当替换完( 1=1 and id = 1)，后面会变成(and id = 1)
		sql = sql.replaceAll("(?i)\\(\\s*1=1\\s*(AND|OR)", "(");
		// 干掉多余的 1=1 比如 1=1 and id = 1, 当替换完( 1=1 and id = 1)，前面会变成( and id = 1)
		sql = sql.replaceAll("(?i)(AND|OR)\\s*1=1","");
        return sql;
    }

    /**
     * 获取系统参数（当前用户信息及系统日期）
     */
    public static Map<String, Object> getSystemParam(){
        initTokenClient();
        Map<String, Object> map = tokenClient.getUserInformation(null);
        if(OkConvertUtils.isEmpty(map)){
            map = new HashMap<>(4);
        }
        Date now = new Date();
        if(map.get("sysDate")==null){
            map.put("sysDate",ReportUtil2.formatDate(now));
        }
        if(map.get("sysDateTime")==null){
            map.put("sysDateTime", ReportUtil2.formatDateTime(now));
        }
        return map;
    }

    /**
     * 把#{}进行解析
     */
    public static String replaceHashPlaceholders(String dbDynamicSql, Map<String, Object> searchFormData) {
        if(searchFormData!=null){
            Set<String> params = extractHashParams(dbDynamicSql);
            if(null!=params && params.size()>0){
                for(String name:params){
                    if(searchFormData.get(name)!=null){
                        String value = searchFormData.get(name).toString();
                        dbDynamicSql = dbDynamicSql.replace("#{"+name+"}",value);
                    }else{
                        dbDynamicSql = dbDynamicSql.replace("#{"+name+"}","");
                    }
                }
            }
        }else{
            dbDynamicSql = stripUnresolvedConditions(dbDynamicSql, "\\#");
        }
        return dbDynamicSql;
    }


    /**
     * 校验将要写入sql中#{}位置的参数值
     */
    private static void checkHashParamValues(String sql, Map<String, Object> paramValues) {
        if (paramValues == null) {
            return;
        }
        Set<String> names = extractHashParams(sql);
        if (names == null) {
            return;
        }
        for (String name : names) {
            Object value = paramValues.get(name);
            if (value != null) {
                SqlInjectionUtil.specialFilterContentForOnlineReport(value.toString());
            }
        }
    }

    /**
     * Returns null for empty text, otherwise the distinct names; only letters, digits and
     * underscores are allowed between the braces, so "#{ id }" is not found.
     */
    public static Set<String> extractHashParams(String title) {
        if (OkConvertUtils.isEmpty(title)) {
            return null;
        }
        Set<String> result = new HashSet<String>();
        Pattern p = Pattern.compile("\\#\\{\\w+\\}");
        Matcher m = p.matcher(title);
        while (m.find()) {
            String s = m.group();
            result.add(s.substring(s.indexOf("{") + 1, s.indexOf("}")));
        }
        return result;
    }


    /**
     * 获取文本里面的${}参数名
     */
    public static List<String> extractDollarParams(String text) {
        if (OkConvertUtils.isEmpty(text)) {
            return null;
        }
        List<String> result = new ArrayList<String>();
        Pattern p = Pattern.compile("\\$\\{\\w+\\}");
        Matcher m = p.matcher(text);
        while (m.find()) {
            String s = m.group();
            result.add(s.substring(s.indexOf("{") + 1, s.indexOf("}")));
        }
        return result;
    }


    /**
     * 处理自定义API接口地址
     */
    public static String resolveApiUrl(String url,Map<String,Object> parsedParams, String sysBasePath){
        HttpServletRequest request = JimuSpringContextUtils.getHttpServletRequest();
        // 设置默认值为 getBaseUrl 结果
        String baseUrl = getBaseUrl(request);
        try {
            // 判断 API 基础路径是否为空, 如果不为空则使用传递进来的值
            if (OkConvertUtils.isNotEmpty(sysBasePath)) {
                baseUrl = sysBasePath;
                log.debug("自定义API接口的前缀 #{api_base_path} 和 #{domainURL}的值 = {}", baseUrl);
            } else {
                log.debug("获取API接口的前缀 #{domainURL} 的值 = {}", baseUrl);
            }
        } catch (Exception e) {
            // 忽略
        }
        url = replaceIfMatch(url, "\\{\\{\\s*domainURL\\s*\\}\\}", baseUrl);
        url = replaceIfMatch(url, "#\\{\\s*domainURL\\s*\\}", baseUrl);
        url = replaceIfMatch(url, "#\\{\\s*sys_base_path\\s*\\}", baseUrl);
        url = replaceIfMatch(url, "#\\{\\s*api_base_path\\s*\\}", sysBasePath);
        //替换请求参数
        url = ApiUrlUtil.replaceHashPlaceholders(url,parsedParams);
        return url;
    }

    /**
     * replaceAll runs only when the pattern matches at least once; otherwise the input is returned
     * as given.
     */
    private static String replaceIfMatch(String inputUrl, String regex, String replacement) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(inputUrl);
        if (matcher.find()) {
            inputUrl = inputUrl.replaceAll(regex, replacement);
        }
        return inputUrl;
    }

    /**
     * 获取BASE_PATH
     */
    public static String getBaseUrl(HttpServletRequest req) {

        // 兼容无网页环境
        if (null == req) {
            String port = "8080";
            try {
                port = JimuSpringContextUtils.getApplicationContext().getEnvironment().getProperty("server.port");
            } catch (Exception e) {
                // 简单处理异常，给个默认值
                return "http://127.0.0.1:8085/";
            }
            return "http://127.0.0.1:"+port+"/";
        }

        // 优先从网关获取请求路径的头信息
        String xGatewayBasePath = req.getHeader("X_GATEWAY_BASE_PATH");
        if(OkConvertUtils.isNotEmpty(xGatewayBasePath)){
            return xGatewayBasePath;
        }

        String BASE_PATH = req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort() + req.getContextPath();
        return BASE_PATH;
    }


    /**
     * get方式請求API
     */
    public static String requestGetApi(String apiUrl, String token) {
        String responseText;
        HttpHeaders headers = getCustomHeaders();
        if (headers == null) {
            headers = new HttpHeaders();
            if (OkConvertUtils.isEmpty(token) && tokenClient != null) {
                token = tokenClient.getToken();
            }
            headers.add("X-Access-Token", token);
            headers.add("token", token);
        }
        if (!headers.containsKey("token")) {
            addTokenHeader(headers);
        }
        // 新增多租户系统
        addTenantHeader(headers);

        Object urlPrams = null;
        //判断请求接口是否受白名单限制
        checkUrlAccess(apiUrl);

        //在header当中获取用户登录数据 并且传递下去
        setHttpSession(headers);
        ResponseEntity<String> response;
        try {
            response = HttpClientUtil.getEntity(apiUrl, headers, String.class, new Object[0]);
        } catch (Exception e) {
            log.error("GET 请求url=" + apiUrl + " , api调用专用 error: " + e.getMessage());
            throw new JimuReportException("调用API失败，请检查请求地址或查看日志");
        }
        responseText = response.getBody();
        return responseText;
    }

    /**
     * post方式請求API
     */
    public static String requestPostApi(String apiUrl, String token,Map<String,Object> parsedParams ) {
        String responseText;
        HttpHeaders headers = getCustomHeaders();
        if (headers == null) {
            headers = new HttpHeaders();
            if (OkConvertUtils.isEmpty(token) && tokenClient != null) {
                token = tokenClient.getToken();
            }
            headers.add("X-Access-Token", token);
            headers.add("token", token);
        }
        if (!headers.containsKey("token")) {
            addTokenHeader(headers);
        }
        // 新增多租户系统
        addTenantHeader(headers);

        Object urlPrams = null;
        //判断请求接口是否受白名单限制
        checkUrlAccess(apiUrl);

        //在header当中获取用户登录数据 并且传递下去
        setHttpSession(headers);
        ResponseEntity<String> response;
        try {
            response = HttpClientUtil.postEntity(apiUrl, headers, parsedParams, String.class);
        }catch (Exception e) {
            log.error("POST请求 URL=" + apiUrl + " , api调用专用 error: " + e.getMessage());
            throw new JimuReportException("调用API失败，请检查请求地址或查看日志");
        }
        responseText = response.getBody();
        return responseText;
    }

    /**
     * 判断请求接口是否受白名单限制
     *
     * @param apiUrl
     */
    public static void checkUrlAccess(String apiUrl) {
        if(null == baseConfig){
            baseConfig = JimuSpringContextUtils.getBean(JmReportBaseConfig.class);
        }
        Firewall firewall = baseConfig.getFirewall();
        if(firewall == null || "dev".equals(firewall.getLowCodeMode())){
            return;
        }
        List<String> whiteList = firewall.getApiDsIpWhite();
        if (OkConvertUtils.isNotEmpty(whiteList) && ipWhitelist == null) {
            ipWhitelist = new IpWhitelist(whiteList);
        }
        try {
            // HTTP 地址
            URL url = new URL(apiUrl);
            // 提取域名
            String domainOrIp = url.getHost();
            log.debug("域名或IP地址: {}", domainOrIp);
            InetAddress[] addresses = InetAddress.getAllByName(domainOrIp);
            //1、判断请求接口是否为内网地址
            for (InetAddress address : addresses) {
                byte[] ip = address.getAddress();
                // Java bytes are signed, so 172, 192 and 168 are cast to byte before comparing;
                // the second-octet range 16–31 fits in positive byte values and compares directly.
                boolean isInternalNetwork = (ip[0] == 127 || ip[0] == 10 ||
                        (ip[0] == (byte) 172 && ip[1] >= 16 && ip[1] <= 31) ||
                        (ip[0] == (byte) 192 && ip[1] == (byte) 168));
                if (isInternalNetwork) {
                    //2、如果是内网接口，则判断该IP是否在白名单内
                    boolean matched = null != ipWhitelist && ipWhitelist.isIpAllowed(address.getHostAddress());
                    if(!matched){
                        throw new JimuReportException("安全模式下,不允许调用白名单外的内网接口");
                    }
                    // The loop stops at the first internal address once it has been allowed, so
                    // later resolved addresses are not examined.
                    break;
                }
            }
        } catch (MalformedURLException e) {
            log.error("无效的URL: {}", apiUrl,e);
        } catch (UnknownHostException e) {
            log.error("无法解析主机: {}", e.getMessage(), e);
        }
    }

    /**
     * Splits whitelist entries into exact addresses and CIDR ranges (anything containing "/");
     * empty entries are ignored. Exact entries are compared as strings against
     * InetAddress.getHostAddress output.
     */
    static class IpWhitelist {
        private final Set<String> exactIps = new HashSet<String>();
        private final Set<String> cidrRanges = new HashSet<String>();

        public IpWhitelist(List<String> whitelist) {
            for (String entry : whitelist) {
                if(OkConvertUtils.isEmpty(entry)){
                	continue;
				}
                if (entry.contains("/")) {
                    cidrRanges.add(entry); // CIDR 
                } else {
                    exactIps.add(entry); // 单个 IP
                }
            }
        }

        public boolean isIpAllowed(String ip) {
            if (exactIps.contains(ip)) {
                return true; // 精确 IP 匹配
            }
            for (String cidr : cidrRanges) {
                if (matchesCidr(ip, cidr)) {
                    return true; // 匹配 CIDR 范围
                }
            }
            return false;
        }

        private boolean matchesCidr(String ip, String cidr) {
            String[] parts = cidr.split("/");
            String baseIp = parts[0];
            int prefixLength = Integer.parseInt(parts[1]);

            byte[] ipBytes = ipToBytes(ip);
            byte[] baseBytes = ipToBytes(baseIp);
            // An IPv4 address never matches an IPv6 range or the reverse, because the byte lengths
            // differ.
            if (ipBytes == null || baseBytes == null || ipBytes.length != baseBytes.length) {
                return false;
            }
            // 按前缀逐字节比较（IPv4 4 字节 / IPv6 16 字节）
            for (int i = 0; i < ipBytes.length && prefixLength > 0; i++, prefixLength -= 8) {
                int mask = prefixLength >= 8 ? 0xFF : (0xFF << (8 - prefixLength)) & 0xFF;
                if ((ipBytes[i] & mask) != (baseBytes[i] & mask)) {
                    return false;
                }
            }
            return true;
        }

        private byte[] ipToBytes(String ip) {
            // Only a dotted-quad or text containing ":" reaches InetAddress.getByName, so host
            // names are rejected without a DNS lookup.
            if (!ip.matches("\\d{1,3}(\\.\\d{1,3}){3}") && !ip.contains(":")) {
                return null;
            }
            try {
                return InetAddress.getByName(ip).getAddress();
            } catch (UnknownHostException e) {
                return null;
            }
        }
    }

    /**
     * post方式請求API,JSON格式请求
     */
    public static String requestPostApiWithJson(String apiUrl, String token, JSONObject reqParam) {
        Map<String, Object> hashMap = new HashMap<>(5);
        if (reqParam != null) {
            Set<Map.Entry<String, Object>> jsonEntrySet = reqParam.entrySet();
            for (Map.Entry<String, Object> entry : jsonEntrySet) {
                hashMap.put(entry.getKey(), entry.getValue());
            }
        }
        return requestPostApi(apiUrl, token, hashMap);
    }

    /**
     * 验证文件是否是一个合法的图片
     *
     * @param inputStream
     * @return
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
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        } finally {
            img = null;
        }
        return true;
    }

    /**
     * 将网络URL中的图片下载下来
     * 这里直接使用httpclient下载的,不需要获取token
     *
     * @param urlPath
     * @param savePath
     */
    public static void downloadImage(String urlPath, File savePath) {
		ResponseEntity<byte[]> res = HttpClientUtil.getEntity(urlPath, byte[].class);
		byte[] byteRes = res.getBody();
		res = null;
        int byteread = 0;
		// 校验是否为图片
		InputStream inStream = null;
		FileOutputStream fs = null;
		try {
			inStream = new ByteArrayInputStream(byteRes);
			ByteArrayOutputStream out1 = new ByteArrayOutputStream();
			IOUtils.copy(inStream, out1);
			boolean isImage = isValidImage(new ByteArrayInputStream(out1.toByteArray()));
			if (!isImage) {
				throw new JimuReportException("图片格式非法，存在安全漏洞风险！");
			}
			//重新创建一个inStream
			inStream = new ByteArrayInputStream(out1.toByteArray());
			fs = new FileOutputStream(savePath);
			byte[] buffer = new byte[1024];
			while ((byteread = inStream.read(buffer, 0, 1024)) != -1) {
				fs.write(buffer, 0, byteread);
			}
			fs.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// 关闭inputStream流
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// 关闭outputStream流
			if (fs != null) {
				try {
					fs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    }

    /**
     * 从url里面获取参数token
     *
     * @param table_sql_api
     * @return
     */
    private static String extractTokenFromUrl(String table_sql_api) {
        if (table_sql_api.indexOf("token") < 0) {
            return null;
        }
        int start = table_sql_api.indexOf("?");
        if (start < 0) {
            return null;
        }
        String[] urlParams = table_sql_api.substring(start + 1).split("&");
        String token = null;
        for (String param : urlParams) {
            String[] p = param.split("=");
            if (p[0].equals("token")) {
                token = p[1];
                break;
            }
        }
        return token;
    }


    /**
     * 生产bean or 实例
     *
     * @param type
     * @param name
     * @return
     */
    public static Object createBeanOrInstance(String type, String name) {
        Object obj = null;
        if (OkConvertUtils.isNotEmpty(name)) {
            if ("java-class".equals(type)) {
                Class clz = null;
                try {
                    clz = loadClass(name);
                    obj = clz.newInstance();
                } catch (InstantiationException e) {
                    log.error(e.getMessage(), e);
                } catch (IllegalAccessException e) {
                    log.error(e.getMessage(), e);
                }
            } else if ("spring-key".equals(type)) {
                obj = JimuSpringContextUtils.getBean(name);
            }
        }
        return obj;
    }

    /**
     * 根据类名加载Class
     */
    public static Class loadClass(String className) {
        Class clz = null;
        try {
            clz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException(className + " not found!");
        }
        return clz;
    }


    /**
     * Yields null when nothing was created or the object does not implement IDataSetFactory.
     */
    public static IDataSetFactory getDataSetFactory(String type, String name) {
        Object obj = createBeanOrInstance(type, name);
        if (obj != null && obj instanceof IDataSetFactory) {
            IDataSetFactory dataSetFactory = (IDataSetFactory) obj;
            return dataSetFactory;
        }
        return null;
    }


    /**
     * Loads data through the factory (paged or not), then describes the columns from the keys of
     * the first record only; each becomes a "String" field with a 1-based order number. No data
     * gives null.
     */
    public static List<Map<String, Object>> buildFieldList(IDataSetFactory dataSetFactory, Map<String, Object> searchParams, Boolean isPage) {
        List<Map<String, Object>> listMap = null;
        if (isPage) {
            listMap = dataSetFactory.createPageData(searchParams).getRecords();
        } else {
            listMap = dataSetFactory.createData(searchParams);
        }
        List<Map<String, Object>> fieldList = null;
        if (listMap != null && listMap.size() > 0) {
            fieldList = new ArrayList();
            Map<String, Object> first = listMap.get(0);
            Set<Map.Entry<String, Object>> entrys = first.entrySet();
            int i = 1;
            for (Map.Entry<String, Object> item : entrys) {
                String key = item.getKey();
                Map<String, Object> field = new LinkedHashMap<>();
                field.put("fieldName", key);
                field.put("fieldText", key);
                field.put("widgetType", "String");
                field.put("orderNum", i++);
                fieldList.add(field);
            }
        }
        return fieldList;
    }

    public static Map<String, Object> jsonToMap(JSONObject json) {
        Map<String, Object> map = new HashMap<>(5);
        for (Object key : json.keySet()) {
            map.put((String) key, json.get(key));
        }
        return map;
    }

    /**
     * Returns null when no token client is available or it supplies no headers; the request
     * methods then build their own token headers.
     */
    public static HttpHeaders getCustomHeaders() {
        HttpHeaders headers = null;
        initTokenClient();
        if (tokenClient != null) {
            headers = tokenClient.customApiHeader();
        }
        return headers;
    }

    private static void initTokenClient() {
        if (tokenClient == null) {
            tokenClient = JimuSpringContextUtils.getBean(JmReportTokenClient.class);
        }
    }

    /**
     * 替换字符串中的双引号为空字符串
     *
     * @param str
     * @return
     */
    public static String convertJsonQuotes(String str) {
        String str0 = str.replaceAll("\\{\"", "{'");
        String str1 = str0.replaceAll("\":\"", "':'");
        String str2 = str1.replaceAll("\",\"", "','");
        String str3 = str2.replaceAll("\":", "':");
        String str4 = str3.replaceAll(",\"", ",'");
        String str5 = str4.replaceAll("\"\\}", "'}");
        String str6 = str5.replaceAll("\"", "");
        String str7 = str6.replaceAll(" ", "");
        //修改字符配置里面的双引号会删除问题
        String str8 = str7.replaceAll("'", "\"");
        //特殊处理 \\
        String result = str8.replaceAll("\\\\", "");
        return result;
    }

    /**
     * 格式化时间戳类型的时间字段
     *
     * @param cellText
     * @param sdf
     * @return
     */
    public static String formatTimestamp(String cellText, SimpleDateFormat sdf) {
    	// When the pattern finds a match, the whole text is read as milliseconds since the epoch;
    	// otherwise "" is returned.
    	Pattern pattern = PatternConstants.LONG_PATTERN;
        Matcher match = pattern.matcher(cellText);
        if (match.find()){
            long timestamp = Long.valueOf(cellText).longValue();
            return sdf.format(new Date(timestamp));
        }else{
            return "";
        }
    }
    
    /**
     * 按精度格式化数字
     */
    public static String formatNumber(String cellText,Integer precision) {
        double num = 0.0;
        String pattern = ReportUtil3.formatWithPrecision(precision, "###,##0", cellText);
        DecimalFormat df = new DecimalFormat(pattern);
        try {
			num = Double.parseDouble(cellText);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			num = 0.0;
		}
        return df.format(num);
    }

    /**
     * 需要判断日期时间
     */
    public static boolean isValidDate(int length, String str,String format) {
        // After the length check, the text must survive a parse and re-format unchanged; lenient
        // parsing rolls an impossible day, such as day 30 of month 02, into the next month, so the
        // re-formatted text differs and false is returned.
        if (str == null || str.length()!=length) return false;
        DateFormat sdf = new SimpleDateFormat(format);
        try {
            return str.equals(sdf.format(sdf.parse(str)));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Text starting with "call" (any case) is wrapped in braces, the JDBC escape form for
     * procedure calls; text starting with "exec" is returned unchanged; anything else gives null,
     * which stripUnresolvedConditions reads as ordinary SQL.
     */
    public static String wrapCallStatement(String sql){
        if (null == sql || sql.isEmpty()) {
            return null;
        }
        String lowerSql = sql.toLowerCase().trim();
        if(lowerSql.startsWith("call")){
            StringBuilder sb = new StringBuilder(sql.length()+10);
            sb.append("{").append(sql.trim()).append("}");
            return sb.toString();
        }else if(lowerSql.startsWith("exec")){
            return sql;
        }
        return null;
    }

    public static String formatNumberRoundDown(String cellText,Integer precision,Boolean isRoundDown) {
        double num = 0.0;
        String pattern = ReportUtil3.formatWithPrecision(precision, "###,##0", cellText);
        DecimalFormat df = new DecimalFormat(pattern);
        // RoundingMode.DOWN truncates toward zero: with two decimals, 2.789 prints as 2.78 instead
        // of the default half-even 2.79.
        if(null!=isRoundDown && isRoundDown){
            df.setRoundingMode(RoundingMode.DOWN);
        }
        try {
            num = Double.parseDouble(cellText);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            num = 0.0;
        }
        return df.format(num);
    }

    /**
     * 处理百分比值
     */
    public static String formatPercent(String cellValue,Integer precision) {
        String pattern = ReportUtil3.formatWithPrecision(precision, "###,##0", cellValue);
        DecimalFormat df = new DecimalFormat(pattern);
        BigDecimal formatValue = new BigDecimal(cellValue);
        return  df.format(formatValue)+"%";
    }

    /**
     * 处理日期格式化列的type
     */
    public static String mapDateFormatType(String widgetType,String format){
        String dateType =  widgetType ;
        if("date".equals(widgetType)) {
            if(format == null || "".equals(format)){
                return "date";
            }
            if("yyyy-mm-dd HH:mm:ss".equalsIgnoreCase(format)){
                dateType = "datetime";
            }else if("yyyy-mm-dd".equalsIgnoreCase(format)){
                dateType = "date";
            }else if("yyyy".equalsIgnoreCase(format)){
                dateType = "year";
            }else if("yyyy-mm".equalsIgnoreCase(format)){
                dateType = "month";
            }else if("MM".equals(format)){
                dateType = "month";
            }else if("dd".equals(format)){
                dateType = "date";
            }else if(PatternConstants.TIME_PATTERN.matcher(format).find()){
                dateType = "time";
            }else{
                dateType = "datetime";
            }
        }
        return dateType;
    }

    /**
     * Needs a "?" after position 0; each "&"-separated pair is split on "=", and a pair that does
     * not split into exactly two parts gets "". For example "/x?a=1&b" gives a="1", b="". Nothing
     * is URL-decoded.
     */
    public static JSONObject parseQueryString(String action){
        JSONObject queryMap = new JSONObject();
        if(action != null && action.indexOf("?")>0){
            String[] queryParams = action.substring(action.indexOf("?")+1)
                    .split("&");
            for (String param : queryParams) {
                String[] p = param.split("=");
                String v = "";
                if (p.length == 2) {
                    v = p[1];
                }
                queryMap.put(p[0],v);
            }
        }
        return queryMap;
    }

    /**
     * 根据bean对象生成insert
     * @param bean
     * @param clazz
     * @param tableName 表名
     * @param <T>
     * @return
     */
    public static <T> String buildInsertStatement(T bean, Class<T> clazz,
                                                  String tableName,
                                                  Map<String,String> columnsMap) {
        List<String> cols = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        if(columnsMap == null){
            columnsMap = buildFieldMapping(clazz);
        }
        for(String methodName: columnsMap.keySet()){
            Object val = null;
            try {
                String mapperField = columnsMap.get(methodName);
                String type = mapperField.split("#")[0];
                String col = mapperField.split("#")[1];
                val = clazz.getMethod(methodName).invoke(bean);
                cols.add(col);
                if(val==null){
                    values.add("null");
                }else if("".equals(val.toString())) {
                    values.add("''");
                }else if("date".equals(type)){
                    Date date = (Date) val;
                    values.add("'"+ExpressUtil.getDatetimeFormat().format(date)+"'");
                }else if("int".equals(type)){
                    values.add(val.toString());
                }else{
                    String valStr = val.toString().replaceAll("\\'","\\'\\'");
                    if(valStr.startsWith("{") && valStr.endsWith("}")){
                        // Text that looks like a JSON object has its line breaks escaped by
                        // ReportUtil2 so the statement stays on one line.
                        valStr = ReportUtil2.escapeNewlines(valStr);
                    }
                    values.add("'"+valStr+"'");
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        // Column order follows the iteration order of columnsMap, which buildFieldMapping fills as
        // a HashMap.
        String sql = "insert into "+tableName+"(" + String.join(",", cols) + ") values (" + String.join(",", values) + ");\r\n";
        return sql;
    }

    /**
     * 获取所有属性
     * @param clazz
     * @return
     */
    public static Map<String,String> buildFieldMapping(Class clazz){
        Field[] fields = clazz.getDeclaredFields();
        Map<String, String> columns = new HashMap<>(5);
        for (Field field: fields) {
            if(!isPersistableField(field)){
                continue;
            }
            String fname = field.getName();
            String col = OkConvertUtils.camelToUnderline(fname);
            String methodName = "get"+fname.substring(0,1).toUpperCase()+fname.substring(1);
            String type = field.getType().toString().toLowerCase();
            if(type.indexOf("date")>=0){
                columns.put(methodName,"date#"+col);
            }else if(type.indexOf("int")>=0){
                columns.put(methodName,"int#"+col);
            }else{
                columns.put(methodName,"string#"+col);
            }
        }
        return columns;
    }

    /**
     * 处理列表bean，逐行添加
     * @param list
     * @param clazz
     * @param tableName
     * @param <T>
     * @return
     */
    public static <T> String buildInsertScript(List<T> list,Class<T> clazz,
                                               String tableName){
        StringBuffer sb= new StringBuffer();
        //获取字段映射
        Map<String,String> columnsMap = buildFieldMapping(clazz);

        for(T bean: list){
            sb.append(buildInsertStatement(bean,clazz,tableName,columnsMap));
        }
        sb.append("\r\n");
        String sql = sb.toString();
        return sql;
    }


    /**
     * 是否有持久化意义的字段
     * 排除掉集合、排除掉一些注解的、静态的、transient方法
     * 其它还可以继续排除其它注解
     * @param field
     * @return
     */
    private static boolean isPersistableField(Field field){
        String type = field.getType().toString().toLowerCase();
        String listKeyword = "list";
        String mapKeyword = "map";
        String staticKeyword = "static";
        if(type.indexOf(listKeyword)>=0
                || type.indexOf(mapKeyword)>=0){
            return false;
        }
        Annotation[] annotations = field.getAnnotations();
        if(annotations!=null){
            for(Annotation ann: annotations){
                String annTxt = ann.toString().toLowerCase();
                if(annTxt.indexOf("transient")>=0){
                    return false;
                }
            }
        }
        String modifiersText = Modifier.toString(field.getModifiers()).toLowerCase();
        if(modifiersText.indexOf("transient")>=0){
            return false;
        }
        if(modifiersText.indexOf(staticKeyword)>=0){
            return false;
        }
        return true;
    }

    public static String formatDateTime(LocalDateTime date) {
        String formattedDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(date);
        return formattedDate;
    }

    /**
     * Each call draws five-letter or other-length names from a new Random; five letters give 26^5
     * = 11,881,376 possible suffixes.
     */
    public static String randomLetters(int length) {
        char[] chars = new char[] { 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u','v', 'w', 'x', 'y', 'z' };
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        for (int i = 0; i < length; i++) {
            sb.append(chars[random.nextInt(26)]);
        }
        return sb.toString();
    }

    /**
     * 动态统一生成排序代码
     * @param formattedSql
     * @param dbFields
     * @return
     */
    public static String injectOrderBy(String formattedSql, List<JmReportDbField> dbFields) {
        log.debug("原始SQL: "+"未注入order by 之前的sql "+formattedSql);
        String upperSql = formattedSql.toUpperCase();
        Matcher matcher = PatternConstants.ORDER_BY_PATTERN.matcher(upperSql);
        if(matcher.find()){
            //sql中包含有order by 不再处理
            return formattedSql;
        }
        if (CollectionUtils.isEmpty(dbFields)) {
            return formattedSql;
        }
        List<JmReportDbField> filterByOrderList = dbFields.stream().filter(e -> e.getExtJson() != null && e.getExtJson().contains("order")).collect(Collectors.toList());
        if(null==filterByOrderList || filterByOrderList.size()==0) {
            return formattedSql;
        }
        StringBuilder reduceSb = new StringBuilder();
        StringBuilder raiseSb = new StringBuilder();
        for(JmReportDbField dbField : filterByOrderList) {
            String extJson = dbField.getExtJson();
            if(OkConvertUtils.isEmpty(extJson)) {
                continue;
            }
            JSONObject extJsonObj = JSONObject.parseObject(extJson);
            if(!extJsonObj.containsKey("order")) {
                continue;
            }
            String sort = extJsonObj.getString("order");
            if("asc".equals(sort)) {
                raiseSb.append(dbField.getFieldName()).append(",");
            }else if("desc".equals(sort)) {
                reduceSb.append(dbField.getFieldName()).append(",");
            }
        }
        String reduceFields = reduceSb.toString();
        String raiseFields = raiseSb.toString();
        if(OkConvertUtils.isNotEmpty(reduceFields)) {
            formattedSql = formattedSql + " ORDER BY " + reduceSb.substring(0, reduceSb.lastIndexOf(",")) + " DESC";
            if(OkConvertUtils.isNotEmpty(raiseFields)) {
                formattedSql = formattedSql + ", " + raiseSb.substring(0, raiseSb.lastIndexOf(",")) + " ASC";
            }
        }else {
            if(OkConvertUtils.isNotEmpty(raiseFields)) {
                formattedSql = formattedSql + " ORDER BY " + raiseSb.substring(0, raiseSb.lastIndexOf(",")) + " ASC";
            }
        }
        log.info("通过程序注入 order by 之后的sql "+formattedSql);
        return formattedSql;
    }
	
	/**
	 * 判断字符串是否是数字（整数或小数）
	 */
	public static Boolean isNumeric(String value){
        if(null==value || "".equals(value)){
            return false;
        }
        boolean isInt= PatternConstants.INTEGER_PATTERN.matcher(value).matches();
        if(isInt){
            return isInt;
        }
        return PatternConstants.DECIMAL_PATTERN.matcher(value).matches();
	}

    public static String toJsonString(Map map){
        return JSON.toJSONString(map);
    }

    /**
     * Defaults to 10; a non-empty "selectSearchPageSize" in the JSON replaces it, and a value that
     * is not an integer makes Integer.valueOf throw.
     */
    public static int getSelectPageSize(String json) {
        int pageSize = 10;
        if(OkConvertUtils.isNotEmpty(json)) {
        	JSONObject extConfigJson = JSONObject.parseObject(json);
            Object obj = extConfigJson.get("selectSearchPageSize");
            if(OkConvertUtils.isNotEmpty(obj)) {
            	pageSize = Integer.valueOf(obj.toString());
            }
        }
        return pageSize;
    }

    /**
     * Rows lacking a non-empty "text" or "value" are skipped.
     */
    public static List<JmDictModel> toDictModels(List<Map<String, Object>> result) {
        List<JmDictModel> dictOptions = new ArrayList<>();
        for(Map<String, Object> temp : result) {
        	JmDictModel dictModel = new JmDictModel();
            Object text = temp.get("text");
            Object value = temp.get("value");
            if(OkConvertUtils.isNotEmpty(text) && OkConvertUtils.isNotEmpty(value)) {
            	dictModel.setText(text.toString());
            	dictModel.setValue(value.toString());
            	dictOptions.add(dictModel);
            }
        }
        return dictOptions;
    }

    /**
     * 添加租户信息
     * @param headers
     * @return
     */
    public static HttpHeaders addTenantHeader(HttpHeaders headers){
        //新增多租户系统
        if (!headers.containsKey("tenantId") && !headers.containsKey("X-Tenant-Id")) {
            String headerTenantId = "";
            if (tokenClient != null) {
                headerTenantId = tokenClient.getTenantId();
                headers.add("X-Tenant-Id", headerTenantId);
                headers.add("tenantId", headerTenantId);
            }
        }
        return headers;
    }

    /**
     * 添加登录token
     * @param headers
     * @return
     */
    private static HttpHeaders addTokenHeader(HttpHeaders headers) {
        if (tokenClient != null) {
            String token = tokenClient.getToken();
            headers.add("X-Access-Token", token);
            headers.add("token", token);
        }
        return headers;
    }

    /**
     * 处理数字类型参数问题
     * @param value
     * @return
     */
    public static Object parseNumber(String value){
    	if(isNumeric(value)){
            BigDecimal bigDecimal = new BigDecimal(value);
            if(isIntegerString(value)){
                try {
                    return bigDecimal.intValueExact();
                } catch (ArithmeticException e) {
                    return bigDecimal.toBigInteger().bitLength() < 64 ? (Object) bigDecimal.longValue() : bigDecimal;
                }
            }else{
                return bigDecimal.doubleValue();
            }
        }
        return value;
    }

    // 判断字符串是否是整数
    public static boolean isIntegerString(String num) {
        // The pattern allows an optional sign followed by zero or more digits, so a lone sign also
        // matches; parseNumber only calls it after isNumeric has passed.
        if (null == num || "".equals(num)) {
            return false;
        }
        return Pattern.compile("^[-+]?[\\d]*$").matcher(num).matches();
    }

	/**
	 * 处理自定义API接口头信息,
	 * 由于系统登录类型不一致,导致header信息无法通用
	 * @param httpHeaders
	 */
	public static void setHttpSession(HttpHeaders httpHeaders) {
		//在header当中获取用户登录数据 并且传递下去
		HttpServletRequest httpServletRequest = JimuSpringContextUtils.getHttpServletRequest();
		if (null == httpServletRequest) {
			//此处有个出口
			return;
		}
		HttpSession session = httpServletRequest.getSession();
		if (null != session && OkConvertUtils.isNotEmpty(session.getAttribute("loginFrom"))) {
			httpHeaders.add("jm_login_from", session.getAttribute("loginFrom").toString());
			httpHeaders.add("jm_spring_security_context", JSONObject.toJSONString(session.getAttribute("SPRING_SECURITY_CONTEXT")));
		}
	}

	/**
	 * 判断是否包含if
	 * @param jsql sql
	 * @param param 参数
	 * @return 是否包含if
	 */
	public static boolean containsIfBlock(String jsql, String param) {
		// (?s) lets "." cross line breaks. The param is quoted as a literal and must appear after
		// an "<#if" tag and before a later "</#if>"; e.g. "<#if a??> and x=${a}</#if>" with "${a}"
		// gives true.
		Pattern pattern = Pattern.compile("(?s)<#if.*?>.*" + Pattern.quote(param) + ".*?</#if>");
		Matcher matcher = pattern.matcher(jsql);
		return matcher.find();
	}

	/**
	 * 计算根据填充模式 计算图片的实际宽和高
	 *
	 * @param imageScaleMold 0:拉伸至填充框 1:铺满模式-宽度自适应 2:宽度自适应 3:高度自适应 4:铺满模式-高度自适应
	 * @param w              填充框宽
	 * @param h              填充框高
	 * @param path           图片字节数据
	 * @return float[]
	 */
	public static float[] computeImageSize(String imageScaleMold, float w, float h, byte[] path) {
		try {
			BufferedImage sourceImg = ImageIO.read(new ByteArrayInputStream(path));
			float srcH = sourceImg.getHeight();
			float srcW = sourceImg.getWidth();
			switch (imageScaleMold) {
				case "0":
					//拉伸至填充框
					return new float[]{w, h};
				case "1":
					//按比例放入框中
					return fitInside((int) srcW, (int) srcH, w, h);
				case "2":
					//按比例铺满宽度
					return fitHeight(srcW, srcH, w, h);
				case "3":
					//按比例铺满高度
					return fitWidth((int) srcW, (int) srcH, w, h);
				case "4":
					//按比例放入框中
					return fitInside((int) srcW, (int) srcH, w, h);
				case "5":
					//平铺
					return new float[]{w, h};
				default:
					return fitInside((int) srcW, (int) srcH, w, h);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 按比例计算宽度（铺满高度）
	 *
	 * @param by 原宽
	 * @param bx 原高
	 * @param ey 新宽
	 * @param ex 新高
	 * @return float[]
	 */
	private static float[] fitWidth(int by, int bx, float ey, float ex) {
		// 按原图比例计算宽度，不超过新宽
		float srcW = ex * ((float) by / bx);
		if (srcW > ey) {
			srcW = ey;
		}
		return new float[]{srcW, ex};
	}

	/**
	 * 按比例计算高度（铺满宽度）
	 *
	 * @param by 原宽
	 * @param bx 原高
	 * @param ey 新宽
	 * @param ex 新高
	 * @return float[]
	 */
	private static float[] fitHeight(float by, float bx, float ey, float ex) {
		// 按原图比例计算高度，不超过新高
		float srcH = ey * (bx / by);
		if (srcH > ex) {
			srcH = ex;
		}
		return new float[]{ey, srcH};
	}

	/**
	 * 按比例埋在框中
	 *
	 * @param by 原宽
	 * @param bx 原高
	 * @param ey 新宽
	 * @param ex 新高
	 * @return float[]
	 */
	public static float[] fitInside(int by, int bx, float ey, float ex) {
		float scale = Math.min(ey / by, ex / bx);
		return new float[]{by * scale, bx * scale};
	}

	/**
	 * 把sql 中取出 ${} 参数的值
	 *
	 * @param queryParamsModel ${} 内参数
	 * @param jsql             jsql
	 * @param sqlParamsMap     sql参数
	 * @param dbType           数据库类型
	 * @param strongCheckSqlFlag 是否使用精准校验
	 * @return
	 */
	public static String replaceSqlParams(JSONArray queryParamsModel, String jsql, Map<String, Object> sqlParamsMap, String dbType, Boolean strongCheckSqlFlag) {
		Map<String, Object> ftlParam = new HashMap<>(5);
		Pattern p = Pattern.compile("\\$\\{(\\S+)\\}");
		Matcher m = p.matcher(jsql);
		while (m.find()) {
			String group = m.group().replace("${", "").replace("}", "");
			// 使用工具类${DaoFormat.dateFmt(date_1663740533000_10)}的不作为模板参数
			if (group.contains("DaoFormat")) {
				continue;
			}
			// 忽略if标签内的参数
			if (containsIfBlock(jsql, m.group())) {
				continue;
			}
			ftlParam.put(group, m.group());
		}
		if (null != queryParamsModel && queryParamsModel.size() > 0) {
			for (int i = 0; i < queryParamsModel.size(); i++) {
				JSONObject obj = queryParamsModel.getJSONObject(i);
				Object paramName = obj.get("paramName");
				Object value = obj.get("paramValue");
				// Each declared name starts as an empty template value, replacing the self-mapping
				// above.
				ftlParam.put(String.valueOf(paramName), "");
				String defaultVal = "";
				Boolean notContainsFlag = SqlFieldParser.containsParam(OkConvertUtils.getString(paramName, defaultVal), jsql);
				String paramNameKey = String.valueOf(paramName);
				if (OkConvertUtils.isNotEmpty(paramName) && OkConvertUtils.isNotEmpty(value) && !notContainsFlag && !strongCheckSqlFlag) {
					// An existing key in sqlParamsMap gets a five-letter random suffix, so values
					// from different sources do not overwrite each other.
					if (sqlParamsMap.containsKey(paramNameKey)) {
						paramNameKey += ApiUrlUtil.randomLetters(5);
					}
					if("jdbc".equals(dbType)) {
						// 解决:字符串传参替换占位符${param} 带了单引号的问题
						jsql = jsql.replaceAll("'\\$\\{\\s*" + paramName + "\\s*}'", ":" + paramNameKey);
						jsql = jsql.replaceAll("\\$\\{\\s*" + paramName + "\\s*}", ":" + paramNameKey);
					}else {
						jsql = jsql.replaceAll("'\\$\\{\\s*" + paramName + "\\s*}'", ":" + "sqlParamsMap." + paramNameKey);
						jsql = jsql.replaceAll("\\$\\{\\s*" + paramName + "\\s*}", ":" + "sqlParamsMap." + paramNameKey);
					}
				}
				if (OkConvertUtils.isNotEmpty(paramName)) {
					if (OkConvertUtils.isNotEmpty(value)) {
						//处理表达式引用
						String resolvedValue = ExpressUtil.resolveExpression(String.valueOf(value), null);
						//处理数字类型值
						Object widgetType = obj.get("widgetType");
						if(null != widgetType && "number".equals(widgetType.toString())){
							// Values from "number" widgets are converted by parseNumber so they
							// bind as numeric types rather than text.
							sqlParamsMap.put(paramNameKey, parseNumber(resolvedValue));
						}else{
							sqlParamsMap.put(paramNameKey, resolvedValue);
						}
						// 参数只作为模板参数使用时，放入模板参数并做注入校验
						if(notContainsFlag || strongCheckSqlFlag) {
							ftlParam.put(String.valueOf(paramName), resolvedValue);
							SqlInjectionUtil.specialFilterContentForOnlineReport(resolvedValue);
						}
					} else {
						// 前端没有传值时使用空字符串
						sqlParamsMap.put(paramNameKey, "");
						if (notContainsFlag || strongCheckSqlFlag) {
							ftlParam.put(String.valueOf(paramName), "");
						}
					}
				}
			}
		}
		jsql = FreeMarkerUtils.renderTemplate(jsql, ftlParam);
		return jsql;
	}

	/**
	 * 处理表达式中的范围 =SUM(A7:A20#FF0000) 27:30 =SUM(#7a7a7a,#FF0000,60:88)
	 * @param v
	 * @param replaceValue
	 * @return
	 */
	public static String expandFormulaRange(String v, String replaceValue) {
		if(v.startsWith("=")){
			int startIndex = v.indexOf("(") + 1;
			int endIndex = v.lastIndexOf(")");
			String result = v.substring(startIndex, endIndex);
			String temp = result ;
			String[] sums = temp.split(",");
			if(v.contains(":")){
				sums = temp.split(":");
			}else{
				sums = temp.split(",");
			}
			List<String> valueList = new ArrayList<>();
			for(String f: sums){
				// 排除掉十六进制的颜色存在
				if(OkConvertUtils.isEmpty(f) || f.matches(".*#([0-9A-Fa-f]{3}|[0-9A-Fa-f]{4}|[0-9A-Fa-f]{6}|[0-9A-Fa-f]{8}).*")){
					valueList.add(f);
					continue;
				}
				String pattern = "([A-Z]+)([0-9]+)";
				Pattern regex = Pattern.compile(pattern);
				Matcher matcher = regex.matcher(f);
				if (matcher.find()) {
					String letters = matcher.group(1);
					String numbers = matcher.group(2);
					// replaceValue is reassigned to the formatted text, so each later part is
					// formatted against that result.
					replaceValue = String.format(replaceValue, numbers);
					valueList.add(letters + resolveCoordinate(numbers,replaceValue));
				}else{
					valueList.add(f);
				}
			}
			temp = "";
			//为了解决范围中运算符是冒号的算术表达式，处理时要用冒号连接
			if(v.contains(":")){
				temp = String.join(":",valueList);
			}else{
				temp = String.join(",",valueList);
			}
			v  = v.substring(0,startIndex) + temp + v.substring(endIndex);
		}
		return v;
	}

	/**
	 * For each cell reference of one or two uppercase letters plus digits, the letters are kept
	 * and the row is formatted into rowReplace1. "$", "{" and "}" are escaped first so
	 * appendReplacement writes them literally: "A7+B8" with "%s+${n}" becomes "A7+${n}+B8+${n}".
	 */
	public static String replaceRowCoordinates(String text, String rowReplace1) {
		if(OkConvertUtils.isEmpty(text)){
			return text;
		}
		if(OkConvertUtils.isEmpty(rowReplace1)){
			return text;
		}
		rowReplace1 = rowReplace1.replace("$", "\\$").replace("{", "\\{").replace("}", "\\}");
		//匹配行坐标
		if(RegexMatches.hasRowCoordinates(text)){
			log.info("开始替换算术表达式中的行坐标:{}",text);
			Pattern pattern = Pattern.compile("([A-Z]{1,2})([0-9]+)");
			Matcher matcher = pattern.matcher(text);
			StringBuffer stringBuffer = new StringBuffer();
			while (matcher.find()) {
				String group = matcher.group();
				String coordinate = group.replaceAll("\\d", "");
				String rowNum = group.replaceAll("\\D","");
				rowNum = String.format(rowReplace1,rowNum);
				matcher.appendReplacement(stringBuffer,coordinate+rowNum);
			}
			matcher.appendTail(stringBuffer);
			text = stringBuffer.toString();
			log.info("算术表达式中的行坐标替换完成:{}",text);
		}
		return text;
	}

	/**
	 * Ignores coordinate and returns replace unchanged.
	 */
	private static String resolveCoordinate(String coordinate,String replace) {
		// todo 处理c7+c8 而不是a1+a2的情形
		return replace;
	}

	public static String removeBackslashes(String format) {
		return  format.replaceAll("\\\\","");
	}

	/**
	 * 处理单元格图片，url的路径带了+号，导致加载不出来的问题，前端加密的结果会将+解析为空格，所以这里需要进行替换
	 * 处理路径参数中的+号，进行替换成为%2B
	 * @param url
	 * @return
	 */
	public static String encodeQueryChars(String url) {
		if(OkConvertUtils.isNotEmpty(url) && url.indexOf("?") > 0){
			String breakUrl = url.substring(url.indexOf("?"),url.length());
			//路径带了+号，导致加载不出来的问题
			if(breakUrl.indexOf("+") != -1){
				breakUrl = breakUrl.replaceAll("\\+","%2B");
			}
			if(breakUrl.indexOf("#") != -1){
				breakUrl = breakUrl.replaceAll("#","%23");
			}
			if(breakUrl.indexOf("@") != -1){
				breakUrl = breakUrl.replaceAll("@","%40");
			}
			url = url.substring(0, url.indexOf("?")) + breakUrl;
		}
		return url;
	}

	/**
	 * 根据请求地址 给路径添加上前缀
	 * @param imageUrl
	 * @return
	 */
	public static String prefixBaseUrl(String imageUrl) {
		// The test is "http" anywhere in the text, not only as a prefix; without it, the base URL
		// from getBaseUrl is joined to the path with no separator added.
		if (imageUrl.indexOf("http") == -1) {
			HttpServletRequest request = JimuSpringContextUtils.getHttpServletRequest();
			String baseUrl = getBaseUrl(request);
			imageUrl = baseUrl + imageUrl;
		}
		return imageUrl;
	}

	/**
	 * 判断颜色
	 */
	public static String parseColorToRgb(String colorValue){
		if(!FunctionAnalysisUtils.matchesRegex("^[a-z0-9A-Z#]+$", colorValue)){
			return "";
		}
		if(colorValue.contains("rgb")){
			String replace = colorValue.replace("rgb", "").replace("(", "").replace(")", "");
			return replace.split(",").length == 3 ? replace : "";
		}
		String rgb = "";
		if(colorValue.contains("#")){
			if(colorValue.length() == 4){
				String replace = colorValue.replace("#", "");
				String s = "";
				for(int i = 0;i < replace.length(); i++){
					char charAt = replace.charAt(i);
					s += charAt + "" + charAt;
				}
				colorValue = "#" + s;
			}
			if(colorValue.length() == 7){
				try {
					String r = Integer.parseInt(colorValue.substring(1, 3), 16) + "";
					String g = Integer.parseInt(colorValue.substring(3, 5), 16) + "";
					String b = Integer.parseInt(colorValue.substring(5, 7), 16) + "";
					rgb = r + "," + g + "," + b;
				} catch (NumberFormatException e) {
					log.info("颜色转换不了16进制，rgb:" + colorValue);
					rgb = "";
				}
			}
		}else{
			rgb = ColorConverter.convertNamedColor(colorValue);
		}
		return rgb;
	}

	/**
	 * 限制同一个请求路径1秒内只能调一次
	 */
	public static boolean allowRequest(HttpServletRequest request) {
		if (jeecgPresent) {
			// 只要包含jeecg框架就放行
			return true;
		}
		request.getRemoteAddr();
		// 记录访问的请求路径
		String sign = request.getRequestURI();
		if(sign.contains("token=")){
			// url带了token，忽略掉
			sign = sign.substring(0, sign.indexOf("token="));
		}
		//上一次调接口的时间
		Long last = lastRequestTimes.get(sign);
		long current = System.currentTimeMillis();
		if (last != null && (current - last < Long.valueOf(1000))) {
			return false;
		}
		lastRequestTimes.put(sign, current);
		return true;
	}

	/**
	 * 去掉sql末尾的分号
	 * @param sql
	 * @return
	 */
	public static String stripTrailingSemicolon(String sql) {
		// Only one trailing semicolon is removed: "a;;" becomes "a;".
		if (sql.endsWith(";")) {
			sql = sql.substring(0, sql.length() - 1);
		}
		return sql;
	}


	/**
	 * 把数据库的参数拆分
	 * @param report
	 * @param reqParam
	 * @return
	 */
	public static Map<String, JSONObject> splitDbParams(JmReportDb report, JSONObject reqParam) {
		Map<String, JSONObject> dbParams = new HashMap<>(5);
		JSONObject sharedParam = OkConvertUtils.jsonDeepClone(reqParam);
		String dbCode = report.getDbCode();
		JSONObject param = new JSONObject();
		for(String field : reqParam.keySet()) {
			String prefix = dbCode + "__";
			if(field.startsWith(prefix)) {
				// String.replace removes every occurrence of the prefix in the key, not only the
				// leading one.
				param.put(field.replace(prefix, ""), reqParam.get(field));
				//移除已经关联上数据的参数信息
				sharedParam.remove(field);
			}
			dbParams.put(dbCode, param);
		}
		
		if(OkConvertUtils.isEmpty(reqParam)) {
			reqParam = new JSONObject();
			dbParams.put(dbCode, reqParam);
		}
		dbParams.put("shared_query_param", reqParam);
		return dbParams;
	}


}
