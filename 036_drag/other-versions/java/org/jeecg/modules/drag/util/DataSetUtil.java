/*
 * Exposes static entry points whose real work is done elsewhere: each method forwards its
 * arguments, in declared order, to Invoker.invoke. Every call passes the same two fixed string
 * arguments, then the method's own name, the class it expects back and a null target, and casts
 * whatever comes back to its declared return type. A null result passes through as null, except in
 * g, which turns it into false. No shown method reads or writes a field of this class, and none
 * needs to be called before another.
 */
package org.jeecg.modules.drag.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.drag.invoke.Invoker;
import org.jeecg.modules.jmreport.config.client.JmReportTokenClient;
import org.springframework.http.HttpHeaders;

/**
 * 数据源相关工具类
 */
@Slf4j
public class DataSetUtil {
    private static JmReportTokenClient tokenClient;
    /**
     * Each keyword is padded with a space on both sides so it can be joined directly between SQL
     * fragments: "select * from t" + WHERE + "a=1" gives "select * from t where a=1".
     */
    public static final String WHERE = " where ";
    public static final String AND = " and ";
    public static final String OR = " or ";

    /**
     * The private constructor stops instantiation, since every member is static.
     */
    private DataSetUtil() {
    }

    /**
     * sql替换remoteParams处理方法
     *
     * @param original      sql或remoteUrl
     * @param urlParamObj   系统参数
     * @param remoteParams  组件Name参数列表
     * @param queryCriteria 数据集queryCriteria参数对象
     * @return String 返回sql
     */
    public static String a(String original, Map<String, Object> urlParamObj,
                                    JSONArray remoteParams, Map<String, Object> queryCriteria) {
        // Many overloads share the name a, and each passes "a" to Invoker.invoke, so only the
        // number and types of the forwarded arguments tell these calls apart.
        return (String) Invoker.invoke("MzAxNWZmZjNlNTlmZDlhOGU0M2Y0NGEyZTQ5N2Y4MmE=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a", String.class, null, original, urlParamObj, remoteParams, queryCriteria);
    }

    /**
     * sql替换remoteParams处理方法
     *
     * @param sql           sql
     * @param remoteParams  组件Name参数列表
     * @param queryCriteria 数据集queryCriteria参数对象
     * @return String 返回sql
     */
    private static String a(String sql, JSONArray remoteParams,
                                     Map<String, Object> queryCriteria) {
        // Same forwarding as the four-argument form above but without the urlParamObj map, so
        // three arguments reach Invoker.invoke.
        return (String) Invoker.invoke("MzAxNWZmZjNlNTlmZDlhOGU0M2Y0NGEyZTQ5N2Y4MmE=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a", String.class, null, sql, remoteParams, queryCriteria);
    }

    /**
     * 将 sql 中xxx.for@func！=text转换为func=text
     */
    public static String a(String sql, String fspr) {
        return (String) Invoker.invoke("MzAxNWZmZjNlNTlmZDlhOGU0M2Y0NGEyZTQ5N2Y4MmE=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a", String.class, null, sql, fspr);
    }

    /**
     * sql替换systemParams处理方法
     *
     * @param original    sql或remoteUrl
     * @param paramObject 系统参数
     * @return String 返回sql
     */
    public static String a(String original, Map<String, Object> paramObject) {
        return (String) Invoker.invoke("MzAxNWZmZjNlNTlmZDlhOGU0M2Y0NGEyZTQ5N2Y4MmE=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a", String.class, null, original, paramObject);
    }

    /**
     * 正则提取带有 for@ 字段的正则表达式 group(1)
     *
     * @param sql sql
     * @return Set<String>
     */
    public static Set<String> a(String sql) {
        // The cast is to the raw Set type, so element types are not checked here; a result of
        // another class would throw ClassCastException at this cast.
        return (Set) Invoker.invoke("MzAxNWZmZjNlNTlmZDlhOGU0M2Y0NGEyZTQ5N2Y4MmE=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a", Set.class, null, sql);
    }

    /**
     * 获取sql中抽取的字段：xxxx
     *
     * @param sql sql，如" and xxxx.for@date!=date and (x.abc>10 or xxxx.for@date!=date)"
     * @return List<String>
     */
    public static List<String> b(String sql) {
        // Same raw-type cast as the Set form: a wrong element type only shows up later, where the
        // caller reads the list.
        return (List) Invoker.invoke("MzAxNWZmZjNlNTlmZDlhOGU0M2Y0NGEyZTQ5N2Y4MmE=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "b", List.class, null, sql);
    }

    public static JSONObject c(String referer) {
        // The result is cast to fastjson's JSONObject; any other returned class fails here with
        // ClassCastException.
        return (JSONObject) Invoker.invoke("MzAxNWZmZjNlNTlmZDlhOGU0M2Y0NGEyZTQ5N2Y4MmE=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "c", JSONObject.class, null, referer);
    }

    /**
     * remoteUrl参数处理
     *
     * @param params     参数列表
     * @param remoteUrl  接口地址
     * @return String
     */
    public static String a(JSONArray params,String remoteUrl){
        return (String) Invoker.invoke("MzAxNWZmZjNlNTlmZDlhOGU0M2Y0NGEyZTQ5N2Y4MmE=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a", String.class, null, params, remoteUrl);
    }


    /**
     * 构建headers
     *
     * @return HttpHeaders
     */
    public static HttpHeaders a() {
        // Passes a single null where other calls pass arguments; that value is the only difference
        // from the a(HttpHeaders) call below.
        return (HttpHeaders) Invoker.invoke("MzAxNWZmZjNlNTlmZDlhOGU0M2Y0NGEyZTQ5N2Y4MmE=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a", HttpHeaders.class, null, null);
    }

    public static HttpHeaders a(HttpHeaders httpHeaders) {
        // The given headers object itself is forwarded, and the returned HttpHeaders may or may
        // not be that same instance.
        return (HttpHeaders) Invoker.invoke("MzAxNWZmZjNlNTlmZDlhOGU0M2Y0NGEyZTQ5N2Y4MmE=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a", HttpHeaders.class, null, httpHeaders);
    }

    /**
     * 获取token
     *
     * @param remoteUrl 远程url
     * @param token     令牌
     * @return String
     */
    public static String b(String remoteUrl, String token) {
        return (String) Invoker.invoke("MzAxNWZmZjNlNTlmZDlhOGU0M2Y0NGEyZTQ5N2Y4MmE=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "b", String.class, null, remoteUrl, token);
    }

    /**
     * 执行远程api地址
     *
     * @param remoteUrl 远程api地址
     * @param token     令牌
     * @param body      http体
     * @return String
     */
    public static String a(String remoteUrl, String token, Map<String, Object> body) {
        // This overload and the next take the same first two types; the compile-time type of the
        // third argument, Map or JSONObject, picks which one Java calls.
        return (String) Invoker.invoke("MzAxNWZmZjNlNTlmZDlhOGU0M2Y0NGEyZTQ5N2Y4MmE=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a", String.class, null, remoteUrl, token, body);
    }

    /**
     * 执行远程api地址
     *
     * @param remoteUrl 远程api地址
     * @param token     令牌
     * @param json      http体
     * @return String
     */
    public static String a(String remoteUrl, String token, JSONObject json) {
        return (String) Invoker.invoke("MzAxNWZmZjNlNTlmZDlhOGU0M2Y0NGEyZTQ5N2Y4MmE=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a", String.class, null, remoteUrl, token, json);
    }

    /**
     * 解析返回的数据
     *
     * @param rawRes 返回的数据
     * @return List<Map < String, Object>>
     */
    public static List<Map<String, Object>> a(List<Map<String, Object>> rawRes) {
        // Callers get List<Map<String, Object>> only through an unchecked raw cast, so the map
        // contents are not verified here.
        return (List) Invoker.invoke("MzAxNWZmZjNlNTlmZDlhOGU0M2Y0NGEyZTQ5N2Y4MmE=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a", List.class, null, rawRes);
    }

    /**
     * 打印异常信息
     *
     * @param th
     * @param e
     */
    public static void a(Throwable th, Exception e) {
        // void.class is given as the expected type and the value returned by invoke is dropped, so
        // this call runs only for its side effects.
        Invoker.invoke("MzAxNWZmZjNlNTlmZDlhOGU0M2Y0NGEyZTQ5N2Y4MmE=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a", void.class, null, th, e);
    }

    public static String a(Exception e) {
        // Takes one Exception and returns a String; unlike a(Throwable, Exception) above, it
        // returns a value instead of dropping it.
        return (String) Invoker.invoke("MzAxNWZmZjNlNTlmZDlhOGU0M2Y0NGEyZTQ5N2Y4MmE=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a", String.class, null, e);
    }


    public static String d(String rawMsg) {
        return (String) Invoker.invoke("MzAxNWZmZjNlNTlmZDlhOGU0M2Y0NGEyZTQ5N2Y4MmE=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "d", String.class, null, rawMsg);
    }

    public static String handleApiUrl(String remoteUrl, Map<String, Object> queryCriteria, String apiBasePath) {
        // Arguments go out in the order remoteUrl, queryCriteria, apiBasePath; reordering the
        // parameters here would change what the invoked target receives.
        return (String) Invoker.invoke("MzAxNWZmZjNlNTlmZDlhOGU0M2Y0NGEyZTQ5N2Y4MmE=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "handleApiUrl", String.class, null, remoteUrl, queryCriteria, apiBasePath);
    }

    /**
     * 替换$xxxx为对应的参数值
     *
     * @param original
     * @param pattern
     * @param newStr
     * @return
     */
    private static String a(String original, String pattern, String newStr) {
        // Forwards three Strings in the order original, pattern, newStr; with all three of the
        // same type, swapping them still compiles, so the order must be kept by hand.
        return (String) Invoker.invoke("MzAxNWZmZjNlNTlmZDlhOGU0M2Y0NGEyZTQ5N2Y4MmE=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a", String.class, null, original, pattern, newStr);
    }

    /**
     * 获取token
     *
     * @return
     */
    public static String a(HttpServletRequest request) {
        // The servlet request object itself is forwarded, not a header value taken from it.
        return (String) Invoker.invoke("MzAxNWZmZjNlNTlmZDlhOGU0M2Y0NGEyZTQ5N2Y4MmE=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "a", String.class, null, request);
    }

    /**
     * 处理url，对带有reportToken的链接，url地址转小写，参数大小写不变
     *
     * @param url
     * @return
     */
    public static String e(String url) {
        return (String) Invoker.invoke("MzAxNWZmZjNlNTlmZDlhOGU0M2Y0NGEyZTQ5N2Y4MmE=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "e", String.class, null, url);
    }

    public static String b(String key, Map<String, Object> queryCriteria) {
        // b and c below have the same parameter types and differ only in the method name passed to
        // Invoker.invoke.
        return (String) Invoker.invoke("MzAxNWZmZjNlNTlmZDlhOGU0M2Y0NGEyZTQ5N2Y4MmE=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "b", String.class, null, key, queryCriteria);
    }


    /**
     * 处理字符串通配符
     *
     * @param sql sql
     * @return String sql
     */
    public static String f(String sql) {
        return (String) Invoker.invoke("MzAxNWZmZjNlNTlmZDlhOGU0M2Y0NGEyZTQ5N2Y4MmE=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "f", String.class, null, sql);
    }

    public static String c(String paramsStr, Map<String, Object> queryCriteria) {
        return (String) Invoker.invoke("MzAxNWZmZjNlNTlmZDlhOGU0M2Y0NGEyZTQ5N2Y4MmE=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "c", String.class, null, paramsStr, queryCriteria);
    }

    public static boolean g(String dbType) {
        // The result comes back as Object, so it is checked for null before unboxing.
        Object o = Invoker.invoke("MzAxNWZmZjNlNTlmZDlhOGU0M2Y0NGEyZTQ5N2Y4MmE=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "g", boolean.class, null, dbType);
        // Unboxing a null Boolean would throw NullPointerException; here null maps to false.
        return null == o ? false : ((Boolean) o);
    }

    public static String h(String sql) {
        // A single String goes in and a String comes back, through the same forwarding as the
        // other methods.
        return (String) Invoker.invoke("MzAxNWZmZjNlNTlmZDlhOGU0M2Y0NGEyZTQ5N2Y4MmE=", "b3JnLmplZWNnLm1vZHVsZXMuZHJhZy51dGlsLkRhdGFTZXRVdGlsSmNs", "h", String.class, null, sql);
    }
}
