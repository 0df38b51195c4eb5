/*
 * Static helpers for the report module. They cover per-thread date formatting, file-name cleanup
 * and upload routing, database-type lookup with a per-key cache, request-parameter parsing,
 * BigDecimal comparisons, and string, regex and JSON utilities. Most emptiness checks go through
 * isEmpty2, so its rules (null, zero-length text, empty array, collection or map) decide how the
 * defaults and the BigDecimal predicates treat missing input. Shared state lives in the two
 * ThreadLocal formatters, the database-type cache, and the index-paired keyPatterns and
 * keyReplacements arrays that replaceWithPatterns reads together.
 */
package org.jeecg.modules.jmreport.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.jmreport.common.util.upload.MinioUploader;
import org.jeecg.modules.jmreport.common.util.upload.OssUploader;
import org.jeecg.modules.jmreport.dyndb.JmreportDataSourceCachePool;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.springframework.web.multipart.MultipartFile;

/**
 * 描述：报表工具类
 */
@Slf4j
public class ReportUtil2 {
    /**
     * SimpleDateFormat keeps mutable state, so each thread gets its own instance, created by
     * initialValue on that thread's first get() and reused after that.
     */
    public static ThreadLocal<SimpleDateFormat> dateFormatter = new ThreadLocal<SimpleDateFormat>()
    {
        protected SimpleDateFormat createFormatter() {
            return new SimpleDateFormat("yyyy-MM-dd");
        }

        @Override
        protected SimpleDateFormat initialValue() {
            return createFormatter();
        }
    };
    public static ThreadLocal<SimpleDateFormat> dateTimeFormatter = new ThreadLocal<SimpleDateFormat>()
    {
        protected SimpleDateFormat createFormatter() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }

        @Override
        protected SimpleDateFormat initialValue() {
            return createFormatter();
        }
    };
    /**
     * Format templates whose %s is filled with a replacement key. Entry i pairs with
     * keyReplacements[i], so the two arrays must stay the same length and in the same order. The
     * first matches a literal "{key." and the second matches a colon, optional whitespace, a quote
     * and then the key.
     */
    public static String[] keyPatterns;

    static {
        keyPatterns = new String[]{"\\{%s\\.", ":\\s*\"%s"};
    }

    /**
     * Literal counterparts of keyPatterns. For value "org", "{%s." becomes "{org." and the second
     * entry writes the colon followed by exactly one space, so extra whitespace in the input is
     * normalised.
     */
    public static String[] keyReplacements = {"{%s.", ": \"%s"};

    /**
     * 格式化当前时间
     * @param date
     * @return String
     */
    public static String formatDateTime(Date date) {
        // A null date means "now", so this never fails on null input; the pattern-taking overload
        // further down has no such fallback.
        if (date == null) {
            date = new Date();
        }
        return dateTimeFormatter.get().format(date);
    }

    /**
     * 格式化当前时间
     * @param date
     * @return String
     */
    public static String formatDate(Date date) {
        if (date == null) {
            date = new Date();
        }
        return dateFormatter.get().format(date);
    }


    /**
     * 清理文件名中的路径和特殊字符
     * @param fileName
     * @return String
     */
    public static String sanitizeFileName(String fileName) {
        // 移除文件路径，只保留文件名
        int lastIndexOfUnix = fileName.lastIndexOf('/');
        // Whichever separator occurs last wins. For "a/b\c.txt" the Unix index is 1 and the
        // Windows index is 3, so only "c.txt" is kept; a null fileName throws.
        int lastIndexOfWindows = fileName.lastIndexOf('\\');
        int lastPathIndex = lastIndexOfWindows > lastIndexOfUnix ? lastIndexOfWindows : lastIndexOfUnix;
        if (lastPathIndex != -1) {
            fileName = fileName.substring(lastPathIndex + 1);
        }

        // 移除 = , & # 字符
        fileName = fileName.replace("=", "");
        fileName = fileName.replace(",", "");
        fileName = fileName.replace("&", "");
        fileName = fileName.replace("#", "");

        // Strips ASCII and full-width punctuation but keeps '.', '_' and '-', so an extension
        // survives: "报表(1).xlsx" becomes "报表1.xlsx".
        String regEx = "[`《》~!@%^&*()+=|{}':;',\\[\\]<>?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(fileName);
        return m.replaceAll("").trim();
    }

    /**
     * 文件上传
     *
     * @param o      MultipartFile
     * @param othfix
     * @param type
     * @return String
     */
    public static String uploadFile(MultipartFile o, String othfix, String type) {
        // Only the exact string "minio" selects MinIO; any other type, null included, goes to OSS.
        // The returned name is whatever the uploader reports.
        String fileName = "";
        if ("minio".equals(type)) {
            fileName = MinioUploader.upload(o, othfix);
        } else {
            fileName = OssUploader.upload(o, othfix);
        }
        return fileName;
    }

    /**
     * 文件上传
     *
     * @param o
     * @param othfix
     * @param type
     * @param fileName
     * @return String
     */
    public static String uploadFile(MultipartFile o, String othfix, String type, String fileName) {
        // Same routing as the three-argument overload; the fileName argument is replaced by the
        // name the uploader returns.
        if ("minio".equals(type)) {
            fileName = MinioUploader.upload(o, othfix, fileName);
        } else {
            fileName = OssUploader.upload(o, othfix, fileName);
        }

        return fileName;
    }


    /**
     * Checked first by getDatabaseType; when it is non-empty, no data-source lookup happens.
     */
    private static String cachedDatabaseType = "";

    /**
     * 获取当前jdbc连接的数据库类型值
     *
     * @return (oracle/mysql/sqlserver/postgresql)
     */
    public static String getDatabaseType() {
        if (OkConvertUtils.isNotEmpty(cachedDatabaseType)) {
            return cachedDatabaseType;
        }
        try {
            // Resolves the application's DataSource bean and lets MiniDaoUtil name its type. Any
            // failure is logged and turned into "", so callers must treat an empty string as
            // "unknown".
            DataSource ds = JimuSpringContextUtils.getApplicationContext().getBean(DataSource.class);
            return MiniDaoUtil.getDbType(ds);
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            return "";
        }
    }

    /**
     * Cache of database type per connection key, safe for concurrent readers. Only successful URL
     * lookups are stored, so FILES sources and failures are resolved again on every call.
     */
    private static final Map<String,String> databaseTypeCache = new ConcurrentHashMap<>();
    /**
     * 根据数据源编码获取数据库类型
     *
     * @return (oracle/mysql/sqlserver/postgresql)
     */
    public static String getDatabaseTypeByCode(String connectionKey) {
        // A missing key means the default data source.
        if(OkConvertUtils.isEmpty(connectionKey)){
            return getDatabaseType();
        }
        if (databaseTypeCache.containsKey(connectionKey)) {
            return databaseTypeCache.get(connectionKey);
        }
        try {
            JmreportDynamicDataSourceVo dataSourceModel = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(connectionKey);

            // File-based sources have no JDBC type, so they return "" without touching the cache.
            if("FILES".equals(dataSourceModel.getDbType())) {
                return "";
            }

            // The type is derived from the JDBC URL of the cached data-source model.
            String databaseType = MiniDaoUtil.getDbType(dataSourceModel.getDbUrl());
            databaseTypeCache.put(connectionKey, databaseType);
            return databaseType;
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            return "";
        }
    }

    /**
     * 功能：获取Integer类型的参数,如果为空，则返回默认值
     *
     * @param key
     * @param defaultStr
     * @return Integer
     */
    public static Integer getIntParameter(String key, Integer defaultStr) {
        // Reads from the current request. Because whitespace counts as non-empty in isEmpty2, a
        // value like " " or "abc" reaches parseInt and throws NumberFormatException instead of
        // returning the default.
        String value = JimuSpringContextUtils.getHttpServletRequest().getParameter(key);
        if (isNotEmpty(value)) {
            return Integer.parseInt(value.toString());
        }
        return defaultStr;
    }

    /**
     * 功能：获取Integer类型的参数,如果为空，则返回默认值
     *
     * @param request
     * @param key
     * @param defaultStr
     * @return Integer
     */
    public static Integer getIntParameter(HttpServletRequest request, String key, Integer defaultStr) {
        String value = request.getParameter(key);
        if (isNotEmpty(value)) {
            return Integer.parseInt(value.toString());
        }
        return defaultStr;
    }

    /**
     * 功能：除去数据中的特殊字符
     *
     * @param number
     * @return String
     * @throws PatternSyntaxException
     */
    public static String stripSpecialChars(String number) throws PatternSyntaxException {
        // Unlike sanitizeFileName, this also removes '.', '_' and '$', so "1,234.56" becomes
        // "123456" while a leading '-' is kept.
        Pattern p = Pattern.compile("[`_《》~!@#$%^&*()+=|{}':;',\\[\\].<>?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]");
        Matcher m = p.matcher(number);
        return m.replaceAll("").trim();
    }

    /**
     * Stops at the first empty argument; with no arguments it returns false.
     */
    public static boolean isAnyEmpty(Object... objects) {
        for (Object obj : objects) {
            if (isEmpty2(obj)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAnyNotEmpty(Object... objects) {
        for (Object obj : objects) {
            if (isNotEmpty(obj)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Counts empty arguments and compares with the total, so a call with no arguments returns
     * true.
     */
    public static boolean isAllEmpty(Object... objects) {
        int i = 0;
        for (Object obj : objects) {
            if (isEmpty2(obj)) {
                ++i;
            }
        }
        if (i == objects.length) {
            return true;
        }
        return false;
    }

    /**
     * Elements are stored into a Long[], so any non-Long element raises ArrayStoreException.
     */
    public static <T> Long[] toLongArray(List<T> ids) {
        return ids.toArray(new Long[ids.size()]);
    }

    /**
     * BigDecimal.compareTo ignores scale, so 2.0 and 2.00 compare equal. A null first argument
     * throws here and in isGreaterOrEqual and isLessThan, while the later predicates return false
     * for it.
     */
    public static Boolean isGreaterThan(BigDecimal decimal1, BigDecimal decimal2) {
        Boolean result = false;
        //1是大于,0是等于
        if (decimal1.compareTo(decimal2) == 1) {
            result = true;
        }
        return result;
    }

    public static Boolean isGreaterOrEqual(BigDecimal decimal1, BigDecimal decimal2) {
        Boolean result = false;
        //1是大于,0是等于
        if (decimal1.compareTo(decimal2) == 1) {
            result = true;
        }
        if (decimal1.compareTo(decimal2) == 0) {
            result = true;
        }
        return result;
    }

    public static Boolean isLessThan(BigDecimal decimal1, BigDecimal decimal2) {
        Boolean result = false;
        //1是大于,0是等于,-1是小于
        if (decimal1.compareTo(decimal2) == -1) {
            result = true;
        }
        return result;
    }

    /**
     * Null decimal1 gives false; a null decimal2 with non-null decimal1 still throws from
     * compareTo.
     */
    public static Boolean isEqual(BigDecimal decimal1, BigDecimal decimal2) {
        Boolean result = false;
        //1是大于,0是等于
        if (ReportUtil2.isNotEmpty(decimal1) && decimal1.compareTo(decimal2) == 0) {
            result = true;
        }
        return result;
    }

    public static Boolean isLessOrEqual(BigDecimal decimal1, BigDecimal decimal2) {
        Boolean result = false;
        //1是大于,0是等于
        if (ReportUtil2.isNotEmpty(decimal1)) {
            if (decimal1.compareTo(decimal2) == -1) {
                result = true;
            }

            if (decimal1.compareTo(decimal2) == 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Compares via double, so a positive value too small for a double, such as 1E-400, becomes 0.0
     * and yields false; isNegative behaves the same way.
     */
    public static Boolean isPositive(BigDecimal decimal) {
        Boolean result = false;
        if (ReportUtil2.isNotEmpty(decimal) && decimal.doubleValue() > 0) {
            result = true;
        }
        return result;
    }

    public static Boolean isNonNegative(BigDecimal decimal) {
        Boolean result = false;
        //大于 或者 等于
        if (ReportUtil2.isNotEmpty(decimal) && (decimal.compareTo(BigDecimal.ZERO) == 0 || decimal.compareTo(BigDecimal.ZERO) == 1)) {
            result = true;
        }
        return result;
    }

    public static Boolean isZero(BigDecimal decimal) {
        Boolean result = false;
        //1是大于,0是等于,-1是小于
        if (ReportUtil2.isNotEmpty(decimal) && decimal.compareTo(BigDecimal.ZERO) == 0) {
            result = true;
        }
        return result;
    }

    /**
     * Defaults to true, so a null input counts as "not zero".
     */
    public static Boolean isNotZero(BigDecimal decimal) {
        Boolean result = true;
        //1是大于,0是等于,-1是小于
        if (ReportUtil2.isNotEmpty(decimal) && decimal.compareTo(BigDecimal.ZERO) == 0) {
            result = false;
        }
        return result;
    }

    public static Boolean isNegative(BigDecimal decimal) {
        Boolean result = false;
        if (ReportUtil2.isNotEmpty(decimal) && decimal.doubleValue() < 0) {
            result = true;
        }
        return result;
    }

    public static Boolean isNonPositive(BigDecimal decimal) {
        Boolean result = false;
        //1是大于,0是等于
        if (ReportUtil2.isNotEmpty(decimal)) {
            if (decimal.compareTo(BigDecimal.ZERO) == 0) {
                result = true;
            }
            if (decimal.compareTo(BigDecimal.ZERO) == -1) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Uses equals on each element; a null array throws.
     */
    public static boolean arrayContains(String[] arr, String targetValue) {
        if (Arrays.asList(arr).contains(targetValue)) {
            return true;
        }
        return false;
    }

    public static boolean listContains(List<String> arr, String targetValue) {
        if (arr.contains(targetValue)) {
            return true;
        }
        return false;
    }

    /**
     * Negation of isAnyEmpty, so a call with no arguments returns true.
     */
    public static boolean isAllNotEmpty(Object... objects) {
        return !isAnyEmpty(objects);
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty2(obj);
    }

    /**
     * String is a CharSequence, so strings are decided by raw length: "" is empty but "  " is not.
     * Other objects, numbers included, are empty only when null.
     */
    public static boolean isEmpty2(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof String) {
            if ("".equals(((String) obj).trim())) {
                return true;
            }
        }
        if (obj instanceof Collection) {
            return ((Collection) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map) obj).isEmpty();
        }
        return false;
    }

    /**
     * The extension is taken from the last dot, including the dot: "a.b.xlsx" gives 32 hex
     * characters plus ".xlsx". A name without a dot makes substring(-1) throw.
     */
    public static String generateUniqueFileName(String fileName) {
        String extension = fileName.substring(fileName.lastIndexOf("."));
        return UUID.randomUUID().toString().replace("-", "") + extension;
    }

    /**
     * The default string must parse as a BigDecimal, otherwise NumberFormatException is thrown.
     */
    public static BigDecimal valueOrDefault(BigDecimal obj, String defaultValue) {

        if (isEmpty2(obj)) {
            return new BigDecimal(defaultValue);
        }
        return obj;
    }

    public static BigDecimal valueOrDefault(BigDecimal obj, BigDecimal defaultValue) {

        if (isEmpty2(obj)) {
            return defaultValue;
        }
        return obj;
    }

    public static String nullToEmpty(String obj) {

        if (isEmpty2(obj)) {
            return "";
        }
        return obj;
    }

    public static String defaultIfEmpty(String obj, String defaultValue) {

        if (isEmpty2(obj)) {
            return defaultValue;
        }
        return obj;
    }

    /**
     * An Integer is none of the container types isEmpty2 checks, so only null triggers the
     * default.
     */
    public static Integer defaultIfNull(Integer obj, Integer defaultValue) {

        if (isEmpty2(obj)) {
            return defaultValue;
        }
        return obj;
    }

    /**
     * Only null or "" returns the default; any other non-numeric text, whitespace included, throws
     * NumberFormatException.
     */
    public static Integer parseIntOrDefault(String strValue, Integer defaultValue) {

        Integer result = 0;
        if (isEmpty2(strValue)) {
            return defaultValue;
        } else {
            result = Integer.parseInt(strValue);
        }
        return result;
    }

    /**
     * Each digit is followed by the place unit at uchars[n-2-i], except the last digit and zeros.
     * Tracing "205": n=3 gives "二"+"百", then "零", then "五", i.e. "二百零五". uchars has 11 entries, so
     * at most 12 digits fit, and a non-digit character indexes outside the digit table. Each
     * partial result is printed to standard output.
     */
    public static String toChineseNumeral(String ustr) {
        String[] capital_digit_chars =
                {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九",};
        String[] uchars = {"十", "百", "千", "万", "十", "百", "千", "亿", "十", "百", "千"};
        String rstr = "";
        int n = ustr.length();
        for (int i = 0; i < n; i++) {
            int d = ustr.charAt(i) - '0';
            if (i == (n - 1) || d == 0) {
                rstr += capital_digit_chars[d];
            } else {
                rstr += capital_digit_chars[d] + uchars[n - 2 - i];
            }
            System.out.println("  " + rstr);
        }
        return rstr;
    }

    /**
     * With more than two underscore-separated parts, the result is the first character of each
     * part: "a_bc_def" gives "abd". Otherwise it is the last part: "user_name" gives "name". An
     * empty part such as in "a__b" makes substring throw.
     */
    public static String getInitials(String str) {
        String[] split = str.split("_");
        String result = "";
        if (split.length > 2) {
            for (String s : split) {
                String substring = s.substring(0, 1);
                result = result + substring;
            }
        } else {
            result = split[split.length - 1];
        }
        return result;
    }

    /**
     * Each UTF-16 unit becomes a backslash, the letter u and four lowercase hex digits, so "A"
     * yields u0041 after the backslash. A surrogate pair produces two escapes, and null or ""
     * returns "".
     */
    public static String toUnicodeEscape(String utfString) {
        String result = "";
        if (ReportUtil2.isNotEmpty(utfString)) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < utfString.length(); i++) {
                sb.append(String.format("\\u%04x", (int) utfString.charAt(i)));
            }
            result = sb.toString();
        }
        return result;
    }

    /**
     * Unparsable entries are skipped after printing the stack trace, so the result can be shorter
     * than the input: {"1","x","3"} gives [1, 3].
     */
    public static Long[] parseLongArray(String[] ids) {
        List<Long> idList = new ArrayList<>();
        for (String id : ids) {
            try {
                idList.add(Long.parseLong(id));
            } catch (NumberFormatException e) {
                e.printStackTrace(); //抛异常者暂时不做处理
            }
        }
        return (Long[]) idList.toArray(new Long[idList.size()]);
    }

    public static String toStringOrDefault(Object o, String defaultStr) {
        String result = "";
        if (OkConvertUtils.isNotEmpty(o)) {
            result = o.toString();
        } else {
            result = defaultStr;
        }
        return result;
    }

    /**
     * The default is unboxed into a primitive long, so a null default with empty input throws
     * NullPointerException. Non-numeric input throws NumberFormatException.
     */
    public static Long toLongOrDefault(Object o, Long defaultStr) {
        long result = 0;
        if (OkConvertUtils.isNotEmpty(o)) {
            result = Long.parseLong(o.toString());
        } else {
            result = defaultStr;
        }
        return result;
    }

    /**
     * Works on the literal two-character sequence backslash-n, not on real line breaks. The regex
     * doubles its backslash, so backslash-n becomes two backslashes then n, and already-escaped
     * text gains one more backslash.
     */
    public static String escapeNewlines(String input) {
        if (StringUtils.isNotBlank(input)) {
            // 判断字符串中是否包含 \n
            if (input.contains("\\n")) {
                // 替换 \n 为 \\n
                input = input.replaceAll("\\\\n", "\\\\\\\\n");
            }
        }
        return input;
    }

    /**
     * An empty or null first array returns false before arr2 is read. Otherwise arr2 must be
     * non-null, and the set gives constant-time lookups.
     */
    public static boolean containsAny(String[] arr1, String[] arr2) {
        // 检查数组是否有元素
        if (arr1 == null || arr1.length <= 0) {
            return false;
        }
        Set<String> set = new HashSet<>(Arrays.asList(arr1));
        for (String s : arr2) {
            if (set.contains(s)) {
                return true;
            }
        }
        return false;
    }

    public static String normalizePath(String str) {
        String result = "";
        if (OkConvertUtils.isNotEmpty(str)) {
            result = str.replace("\\", "/");
            result = result.replace("//", "/");
            if (result.indexOf("//") >= 0) {
                result = normalizePath(result);
            }
        }
        return result;
    }

    /**
     * Builds a new formatter per call, so any pattern is allowed without shared state; unlike the
     * one-argument overload, null is not replaced with "now".
     */
    public static String formatDate(Date utilDate, String pattern) {
        SimpleDateFormat formaztter = new SimpleDateFormat(pattern);
        return formaztter.format(utilDate);
    }

    /**
     * Lists are routed through a JSONArray before encoding. URLEncoder uses form encoding, so
     * spaces become '+', and UTF-8 is always present, so the catch only satisfies the checked
     * exception.
     */
    public static String toUrlEncodedJson(Object obj) {
        try {
            if (obj instanceof List) {
                JSONArray jsonArray = JSONArray.parseArray(JSON.toJSONString(obj));
                return URLEncoder.encode(jsonArray.toJSONString(), "UTF-8");
            } else {
                return URLEncoder.encode(JSON.toJSONString(obj), "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 使用Map按key进行替换
     *
     * @param str 需要替换的字符串
     * @param map 映射
     * @return 替换后的字符串
     */
    public static String replaceFromMap(String str, Map<String, String> map) {
        // Replaces plain text, not regex, in the map's iteration order, so later keys also act on
        // earlier output. With entries "a"→"b" then "b"→"c", the input "a" ends as "c".
        for (Map.Entry<String, String> entry : map.entrySet()) {
            str = str.replace(entry.getKey(), entry.getValue());
        }
        return str;
    }

    public static <T extends Collection<String>> T regexFindAll(String regex, CharSequence content, int groupIndex, T collection) {
        if (null == regex) {
            return collection;
        } else {
            // The flag 32 is Pattern.DOTALL, so '.' in the regex also matches line breaks. A null
            // regex returns the given collection unchanged.
            return ReportUtil2.findAllGroups(Pattern.compile(regex, 32), content, groupIndex, collection);
        }
    }

    public static <T extends Collection<String>> T findAllGroups(Pattern pattern, CharSequence content, int groupIndex, T collection) {
        // A null pattern or content returns null rather than the collection, and a null collection
        // throws. A group that did not take part in a match adds null, and a groupIndex beyond the
        // group count throws IndexOutOfBoundsException.
        if (null != pattern && null != content) {
            if (null == collection) {
                throw new NullPointerException("Null collection param provided!");
            } else {
                Matcher matcher = pattern.matcher(content);

                while(matcher.find()) {
                    collection.add(matcher.group(groupIndex));
                }

                return collection;
            }
        } else {
            return null;
        }
    }

    /**
     * Walks nested JSONObjects depth-first and tests only String values for a substring match.
     * JSONArray and non-string values are not searched, and an empty contains list always yields
     * false.
     */
    public static boolean jsonValueContains(JSONObject jsonObject, String... contains) {
        if (jsonObject == null) {
            return false;
        } else {
            for (String key : jsonObject.keySet()) {
                Object value = jsonObject.get(key);
                if (value != null) {
                    if (value instanceof JSONObject) {
                        if (jsonValueContains((JSONObject) value, contains)) {
                            return true;
                        }
                    } else if (value instanceof String && containsAnyOf((String) value, contains)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    private static boolean containsAnyOf(String value, String... contains) {
        for (String contain : contains) {
            if (value.contains(contain)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For each entry, every pattern is applied with replaceAll. The key is inserted unquoted, so
     * regex characters in it act as syntax, and '$' or '\' in the value are read as replacement
     * syntax. Matching is by prefix: for key "dept" and value "org", "{dept.name}" becomes
     * "{org.name}" and "department" after a quoted colon becomes "organment".
     */
    public static String replaceWithPatterns(String input, Map<String, String> replacements) {
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            for (int i = 0; i < keyPatterns.length; i++) {
                String regex = String.format(keyPatterns[i], key);
                String replacement = String.format(keyReplacements[i], value);
                input = input.replaceAll(regex, replacement);
            }
        }
        return input;
    }
}
