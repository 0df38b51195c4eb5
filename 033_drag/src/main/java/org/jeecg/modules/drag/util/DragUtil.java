/*
 * Static helpers for report SQL, placeholders, URLs and HTTP calls. filterSql prepares a report
 * query in a fixed order: it cuts one trailing semicolon, fills #{name} values from the parameter
 * map, turns conditions around unfilled ${name} placeholders into 1=1, and then runs the shared
 * special-character filter. Other helpers pull placeholder names, fill ${} values from a JSON
 * array, build base and query URLs from the current request, and send GET or POST calls through
 * RestUtil with token headers, returning null on failure. buildFieldsFromRows turns the column
 * keys of the first result row into default field definitions.
 */
package org.jeecg.modules.drag.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.SQLSyntaxErrorException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.util.SqlInjectionUtil;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.drag.exception.OnlDragException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.UncategorizedSQLException;

/**
 * 报表工具类
 */
public class DragUtil{
	private static final Logger logger = LoggerFactory.getLogger(DragUtil.class);

	public static final String WHERE_CLAUSE = " where ";
	public static final String AND_CLAUSE = " and ";
	public static final String OR_CLAUSE=" or ";

	private DragUtil() {

	}



	/**
	 * 过滤sql语句，防止sql注入
	 * 1.去除最后面的;号结尾
	 * 2.替换#{}参数变量
	 * 3.去除传入动态参数为空的sql语句(包含${})
	 * 4.过滤特殊字符
	 */
	public static String filterSql(String reportSql,Map<String, Object> params,JSONArray paramsArray) {
		// Null or empty SQL is rejected before any regex work; #{} must be filled before the ${}
		// pass so filled values are not seen as empty conditions.
		if (reportSql == null || "".equals(reportSql)) {
			throw new OnlDragException("sql为空");
		}
		// 去除最后面的;号结尾
		if (reportSql.endsWith(";")) {
			// Only one semicolon is removed, and only when it is the very last character; trailing
			// spaces after it keep it in place.
			reportSql = reportSql.substring(0, reportSql.length() - 1);
		}
		//替换#{}参数变量
		reportSql = replaceHashParams(reportSql, params);
		//去除动态参数为空的sql语句，替换${}
		reportSql = removeEmptyConditions(reportSql, "\\$");
		//过滤特殊字符（包括设置黑名单）
		SqlInjectionUtil.specialFilterContentForOnlineReport(reportSql);
		return reportSql;
	}


	/**
	 * 去除动态参数为空的sql语句
	 * （1）使用正则表达式匹配动态参数的where条件语句
	 * （2）当传入的参数值为空时候，用1=1替换此动态语句块
	 *  测试用例： select * from sys_user where 1=1 or 1=1 or 1=1
	 */
	public static String removeEmptyConditions(String str, String left) {

		//存在where查询语句
		str = str.replaceAll("(?i) where "," where ").replaceAll("(?i) and "," and ").replaceAll("(?i) or "," or ");

		//支持in ${}在前, 括号在前, 括号在后三种模式
		String regex = "(,\\s*|\\s*(\\w|\\.)+\\s*[^, ]+ *\\S*)"+left+"\\{\\w+\\}\\S*";
		// A match is a ${name} (or #{name} when left is \\#) together with what comes before it:
		// either a comma, or a word, an operator and any text up to the placeholder, plus a
		// non-space tail such as a closing parenthesis. The keywords were lower-cased above so the
		// checks below can use fixed strings.
		Matcher m = Pattern.compile(regex).matcher(str);
		String replacement = " 1=1";

		// Each match goes to the first branch that fits: where, and, or, leading comma, then
		// plain. str is rewritten with String.replace, so every identical copy of a fragment
		// changes at once, while the matcher keeps scanning the text it started with.
		while (m.find()) {
			String group = m.group();

			logger.debug("${}匹配带参SQL片段 ==>" + group);
			// e.g. "select * from t where id=${id}" matches " t where id=${id}", and the part
			// before " where " is kept, giving " t where 1=1".
			if (group.indexOf(WHERE_CLAUSE) != -1) {
				String substrToWhere = group.substring(0, group.indexOf(WHERE_CLAUSE));
				str = str.replace(group, substrToWhere + " where" + replacement);
			}
			else if(group.indexOf(AND_CLAUSE) != -1) {
				// e.g. "where a=1 and b=${b}" matches "1 and b=${b}"; the text from "and" becomes
				// "and 1=1", which the cleanup at the end then removes, leaving "where a=1 ".
				String substrToAnd = group.substring(group.indexOf("and"));
				if (substrToAnd.indexOf("(")>-1) {
					//或者 (/*and*/ exam_title like CONCAT('%',#{exam_title},'%'))
					str = str.replace(substrToAnd.substring(substrToAnd.indexOf("(")+1), replacement+ " ");
				}else {
					//共用情况 where (exam_date = ${exam_date} and exam_id IN (${examid}))
					str = str.replace(substrToAnd, "and" + replacement);
				}
			}
			else if(group.indexOf(OR_CLAUSE) != -1) {
				String substrToAnd = group.substring(group.indexOf("or"));
				if (substrToAnd.indexOf("(")>-1) {
					str = str.replace(substrToAnd.substring(substrToAnd.indexOf("(")+1), replacement+ " ");
				}else {
					//共用情况 where (exam_date = ${exam_date} or exam_id IN (${examid}))
					str = str.replace(substrToAnd, "or" + replacement);
				}
			}
			else if (group.startsWith(",")) {
				/**
				 * 支持in ${}在前模式, 用于in (?, ${xxx}, ?)模式sql  sql参数如果为空, sql执行时, 出现",,"
				 */
				str = str.replace(group, " ," + 1+" ");
			}
			else if(!str.contains("case")){
				// Reached only when no where, and, or or comma case applies; if the SQL contains
				// "case" anywhere, the fragment is left as it is.
				str = str.replace(group, replacement + " ");
			}
			logger.debug("${}替换后结果 ==>" + str);
		}

		// Case-insensitive cleanup: "( 1=1 and" becomes "(", and then every "and 1=1" or "or 1=1"
		// is removed, including any the SQL already had.
		String tempSql = str.replaceAll("(?i)\\(\\s*1=1\\s*(AND|OR)", "(");
		return tempSql.replaceAll("(?i)(AND|OR)\\s*1=1","");
	}

	/**
	 * 校验替换hash传递参数
	 * @param sql
	 * @param paramMap
	 * @return
	 */
	public static String replaceHashParams(String sql, Map<String, Object> paramMap) {
		// With a map, only keys whose value is non-null are replaced, with the raw toString of the
		// value; other #{key} stay. With a null map, the conditions around #{} placeholders are
		// turned into 1=1 instead.
		if (paramMap!=null) {
			Set<String>  keySet = extractHashParamNames(sql);
			if (!keySet.isEmpty()) {
				String val;
				for (String key: keySet) {
					if(paramMap.get(key)!=null){
						val = paramMap.get(key).toString();
						sql = sql.replace("#{" + key + "}", val);
					}
				}
			}
		}else{
			//参数为空时，把 #{XXX} 条件替换成 1=1
			sql = removeEmptyConditions(sql, "\\#");
		}

		return sql;
	}

	/**
	 * 正则表达式，匹配#{xxx}
	 */
	public static Set<String> extractHashParamNames(String content){
		if(oConvertUtils.isEmpty(content)){
			return Collections.emptySet();
		}
		// A set, so a name used several times is returned once; only word characters count as a
		// name.
		Set<String> paramNames = new HashSet<>();
		String regex = "\\#\\{\\w+\\}";
		Matcher m = Pattern.compile(regex).matcher(content);

		while(m.find()){
			String g = m.group();
			paramNames.add(g.substring(g.indexOf("{")+1,g.indexOf("}")));
		}
		return paramNames;
	}

	/**
	 * 正则表达式，匹配${xxx}
	 */
	public static List<String> extractDollarParamNames(String content){
		if(oConvertUtils.isEmpty(content)){
			return Collections.emptyList();
		}
		// Unlike the #{} version, this list keeps source order and duplicates.
		List<String> paramNames = new ArrayList<String>();
		String regex = "\\$\\{\\w+\\}";
		Matcher m = Pattern.compile(regex).matcher(content);
		while(m.find()){
			String str = m.group();
			paramNames.add(str.substring(str.indexOf("{")+1,str.indexOf("}")));
		}
		return paramNames;
	}

	/**
	 * 解析url请求参数为json对象
	 * @param url
	 * @return
	 */
	public static JSONObject parseQueryParams(String url) {
		JSONObject obj = new JSONObject();
		if (url != null && url.indexOf("?") > -1) {
			String paramStr = url.substring(url.indexOf("?") + 1);
			String[] paramAry = paramStr.split("&");
			for (String s : paramAry) {
				// No URL decoding is done; "a=1&b&c=x=y" gives a:"1", b:"", c:"" because only an
				// exact two-part split keeps its value, and a repeated key keeps the last value.
				String[] keyValue = s.split("=");
				String value = "";
				if(keyValue.length == 2){
					value = keyValue[1];
				}
				obj.put(keyValue[0], value);
			}
		}
		return obj;
	}

	/**
	 * 解析json数组装置sql
	 * @param json
	 * @param sql
	 * @return
	 */
	public static String replaceJsonParams(Object json, String sql) {
		// The argument's string form must be a JSON array of objects; entries with an empty
		// paramName or paramValue are skipped, and each ${paramName} is replaced by the value's
		// string form.
		JSONArray jsonArray = JSON.parseArray(String.valueOf(json));
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject jsonObject = jsonArray.getJSONObject(i);
			Object paramName = jsonObject.get("paramName");
			Object paramValue = jsonObject.get("paramValue");
			if(oConvertUtils.isNotEmpty(paramName) && oConvertUtils.isNotEmpty(paramValue)) {
				sql = sql.replace("${" + paramName + "}", String.valueOf(paramValue)).replace("\'${" + paramName + "}\'", String.valueOf(paramValue));
			}
		}
		return sql;
	}

	/**
     * get方式发送请求
     * @param url
     * @param token
     */
    public static String sendGet(String url, String token){
		logger.debug("get url = "+url);
		HttpHeaders headers = new HttpHeaders();
		// The token, when given, is sent under both header names.
		if(token!=null) {
			headers.add("token", token);
			headers.add("X-Access-Token", token);
		}

		ResponseEntity<String> resQuery;
		try {
			resQuery = RestUtil.getWithHeaders(url, headers, String.class);
		}catch (Exception e){
			logger.error(" GET 请求url= "+url+" , 异常 ERROR= "+e.getMessage());
			// Any exception is only logged and turns into null, so callers must handle a null
			// body.
			return null;
		}
		return resQuery.getBody();
    }

	/**
	 * post方式传递json请求
	 * @param url
	 * @param token
	 * @param params
	 * @return
	 */
	public static String sendPost(String url, String token,Map<String, Object> params) {
		logger.debug("post url = "+url);
		HttpHeaders headers = new HttpHeaders();
		if (token != null) {
			headers.add("token", token);
			headers.add("X-Access-Token",token);
		}

		if (params == null) {
			// A null map becomes an empty one, so the POST always sends a body.
			params = new HashMap<String, Object>(5);
		}
		ResponseEntity<String> resQuery;
		try {
			resQuery = RestUtil.postWithHeadersVars(url, headers, params, String.class);
		}catch (Exception e){
			logger.error(" POST 请求url= "+url+" , 异常 ERROR: "+e.getMessage());
			return null;
		}
		return resQuery.getBody();

	}

	/**
	 * post发送json方式请求
	 * @param url
	 * @param token
	 * @param jsonObj
	 */
	public static String sendPostWithJson(String url, String token, JSONObject jsonObj) {
		Map<String, Object> params = new HashMap<String, Object>(5);
		if(jsonObj!=null){
			// The JSON object's entries are copied one by one into a plain map for sendPost.
			Iterator it = jsonObj.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Object> entry = (Map.Entry<String, Object>) it.next();
				params.put(entry.getKey(), entry.getValue());
			}
		}

		return sendPost(url, token, params);
	}

	/**
	 * 根据sql字段生成报表字段表数据
	 *
	 * @param result
	 * @return
	 */
	public static List<Map<String, Object>> buildFieldsFromRows(List<Map<String, Object>> result) {
		List<Map<String, Object>> fields = new ArrayList<>();
		if (result == null || result.isEmpty()) {
			return fields;
		}
		//获取列名
		LinkedHashMap<String, Object> item = (LinkedHashMap<String, Object>) result.get(0);
		int index = 1;
		for (Map.Entry<String, Object> f : item.entrySet()) {
			String key = f.getKey();
			Map<String, Object> map = new LinkedHashMap<>();
			map.put("id", ("row"+ UUID.randomUUID().toString()));
			map.put("fieldName", key);
			map.put("fieldTxt", key);
			map.put("fieldType", "String");
			map.put("izShow", true);
			map.put("orderNum", index++);
			fields.add(map);
		}
		return fields;
	}


	/**
	 * 判断报表SQL语句是否异常
	 * @param e
	 */
	public static void rethrowSqlError(Throwable couseThrowable, Exception e) {
		// The method always throws: a SQLSyntaxErrorException cause keeps the original message, an
		// UncategorizedSQLException or a "bad SQL grammar" message gets a generic syntax message,
		// and anything else keeps the original message.
		if (couseThrowable instanceof SQLSyntaxErrorException){
			throw new OnlDragException(e.getMessage());
		}if (e instanceof UncategorizedSQLException){
			throw new OnlDragException("SQL语法错误！请查看后台日志");
		}else if (e.getMessage().contains("bad SQL grammar")){
			throw new OnlDragException("SQL语法错误！请查看后台日志");
		}else {
			throw new OnlDragException(e.getMessage());
		}
	}

	/**
	 * 根据设置值，替换模版变量
	 *  {{ domainURL }}
	 *  #{sys_base_path}
	 *  #{api_base_path}
	 * @param template
	 * @param paramMap
	 * @return
	 */
	public static String replaceTemplateVars(String template,Map<String,Object> paramMap,String apiBasePath){
		// Needs a current HTTP request. {{domainURL}} and #{sys_base_path} both become the base
		// URL, #{api_base_path} becomes apiBasePath, and the remaining #{} go to
		// replaceHashParams, where a null map turns them into 1=1 conditions.
		HttpServletRequest request = DragSpringContextUtils.getHttpServletRequest();
		// 获取域名
		String domainURL = DragUtil.buildBaseUrl(request);

		// 替换项目根路径
		String withDomainUrl = replaceRegex(template, "\\{\\{\\s*domainURL\\s*\\}\\}", domainURL);
		String withSysBasePath = replaceRegex(withDomainUrl, "#\\{\\s*sys_base_path\\s*\\}", domainURL);
		// 替换接口根路径
		String withApiBasePath = replaceRegex(withSysBasePath, "#\\{\\s*api_base_path\\s*\\}", apiBasePath);
		return replaceHashParams(withApiBasePath, paramMap);
	}

	/**
	 * 正表达式替换动态值
	 * @param s
	 * @param pageExp
	 * @param replace
	 */
	private static String replaceRegex(String s, String pageExp, String replace){
		Matcher m = Pattern.compile(pageExp).matcher(s);
		if (m.find()) {
			// replaceAll treats $ and \ in the replacement as group references and escapes, so
			// such characters in the value change the result.
			s = s.replaceAll(pageExp, replace);
		}
		return s;
	}

	/**
	 * 获取项目根路径,域名+项目名称
	 * @param request
	 * @return
	 */
	public static String buildBaseUrl(HttpServletRequest request) {
		String scheme = request.getScheme();
		String serverName = request.getServerName();
		int serverPort = request.getServerPort();
		String contextPath = request.getContextPath();
		return scheme + "://" + serverName + ":" + serverPort + contextPath;
	}

	/**
	 * 判断并补全请求URL
	 * 不含http的相对路径前面补上项目根路径
	 * @param url
	 * @return
	 */
	public static String toAbsoluteUrl(String url) {
		// Any URL containing "http" anywhere is taken as absolute; otherwise "/api/x" becomes the
		// base URL plus "/api/x".
		if(url.indexOf("http") == -1){
			HttpServletRequest request = DragSpringContextUtils.getHttpServletRequest();
			String domainURL = DragUtil.buildBaseUrl(request);
			url = domainURL + url;
		}
		return url;
	}

	//替换URL，并带上参数
	public static String appendQueryParams(String url,Map<String, Object> paramMap){
		StringBuilder urlBuilder = new StringBuilder(url);
		if(paramMap!=null && paramMap.size()>0){
			Set<String> keyset = paramMap.keySet();
			for(String key:keyset){
				// Placeholders, not values, are added for each key not yet in the query, e.g.
				// "/r?a=1" with keys a and b gives "/r?a=1&b=${b}"; the regex matches the quoted
				// key after ? or & and before =, & or the end.
				boolean firstMark = urlBuilder.indexOf("?")!=-1?true:false;
				boolean canAppend = true;
				if(firstMark){
					String sub = urlBuilder.substring(urlBuilder.indexOf("?"));
					if(Pattern.compile("[?&]" + Pattern.quote(key) + "(=|&|$)").matcher(sub).find()){
						canAppend = false;
					}
				}
				if(canAppend){
					urlBuilder.append((firstMark?"&":"?")+key+"=${"+key+"}");
				}
			}
		}
		return urlBuilder.toString();
	}
	/**
	 * 去除sql最后的分号
	 * @param s
	 * @return
	 */
	public static String stripTrailingSemicolon(String s) {
		// Removes at most one final semicolon.
		if(s.endsWith(";")){
			s = s.substring(0,s.length()-1);
		}
		return s;
	}
	/**
	 * 解析参数值
	 * 如果是参数#开头，就去param查找
	 */
	public static String resolveParamValue(String s, Map<String, Object> paramMap) {
		String val = s;
		if(val == null)
			return val;
		else
			val = val.trim();
		if(val.startsWith("#") && paramMap!=null){
			// Takes the value to have the "#{name}" form and drops the first two characters and
			// the last one, so "#{id}" gives key "id"; if the key is missing, the trimmed input is
			// returned.
			String key = val.substring(2,val.length()-1);
			if(paramMap.get(key)!=null){
				val = paramMap.get(key).toString();
			}
		}
		return val;
	}
}
