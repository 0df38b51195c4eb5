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
import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.HashMap;
import javax.imageio.ImageIO;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.ShapeTypes;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFSimpleShape;
import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.desreport.util.JmReportUtil;
import org.springframework.core.io.ClassPathResource;

/**
 * 描述：报表工具类
 */
@Slf4j
public class ReportUtil2 {
    /**
     * SimpleDateFormat keeps mutable state, so each thread gets its own instance instead of
     * sharing one.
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
     * Regex templates paired by index with keyReplacements; both arrays must keep the same length
     * and order.
     */
    public static String[] keyPatterns;

    static {
        // %s becomes the key: the first matches "{key.", the second a colon, optional whitespace,
        // a quote and the key.
        keyPatterns = new String[]{"\\{%s\\.", ":\\s*\"%s"};
    }

    public static String[] keyReplacements = {"{%s.", ": \"%s"};

    /**
     * 格式化当前时间
     * @param date
     * @return String
     */
    public static String formatDateTime(Date date) {
        // A null date formats the current time instead of failing.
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
        int lastIndexOfWindows = fileName.lastIndexOf('\\');
        // Takes whichever separator comes last, so "a/b\\c.txt" becomes "c.txt" for both path
        // styles.
        int lastPathIndex = lastIndexOfWindows > lastIndexOfUnix ? lastIndexOfWindows : lastIndexOfUnix;
        if (lastPathIndex != -1) {
            fileName = fileName.substring(lastPathIndex + 1);
        }

        // 移除 = , & # 字符
        fileName = fileName.replace("=", "");
        fileName = fileName.replace(",", "");
        fileName = fileName.replace("&", "");
        fileName = fileName.replace("#", "");

        // '.' and '_' are not in this set, so the extension survives; stripSpecialChars below
        // removes both.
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
        String fileName = "";
        // Any type other than "minio", null included, goes to OSS.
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
        if ("minio".equals(type)) {
            fileName = MinioUploader.upload(o, othfix, fileName);
        } else {
            fileName = OssUploader.upload(o, othfix, fileName);
        }

        return fileName;
    }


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
        // A failed lookup is logged and yields "" rather than an exception.
        try {
            DataSource ds = JimuSpringContextUtils.getApplicationContext().getBean(DataSource.class);
            return MiniDaoUtil.getDbType(ds);
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            return "";
        }
    }

    private static final Map<String,String> databaseTypeCache = new ConcurrentHashMap<>();
    /**
     * 根据数据源编码获取数据库类型
     *
     * @return (oracle/mysql/sqlserver/postgresql)
     */
    public static String getDatabaseTypeByCode(String connectionKey) {
        if(OkConvertUtils.isEmpty(connectionKey)){
            return getDatabaseType();
        }
        // Only a successful URL-based lookup is cached; "FILES" sources and failures return "" and
        // are looked up again on every call.
        if (databaseTypeCache.containsKey(connectionKey)) {
            return databaseTypeCache.get(connectionKey);
        }
        try {
            JmreportDynamicDataSourceVo dataSourceModel = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(connectionKey);

            if("FILES".equals(dataSourceModel.getDbType())) {
                return "";
            }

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
        String value = JimuSpringContextUtils.getHttpServletRequest().getParameter(key);
        // A missing or empty parameter gives the default; a non-numeric value, whitespace
        // included, throws NumberFormatException.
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
        Pattern p = Pattern.compile("[`_《》~!@#$%^&*()+=|{}':;',\\[\\].<>?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]");
        Matcher m = p.matcher(number);
        return m.replaceAll("").trim();
    }

    /**
     * With no arguments this returns false, while isAllEmpty returns true because 0 equals the
     * length.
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

    public static <T> Long[] toLongArray(List<T> ids) {
        // Elements that are not Long make toArray throw ArrayStoreException.
        return ids.toArray(new Long[ids.size()]);
    }

    /**
     * A null decimal1 throws NullPointerException here, unlike isEqual and isLessOrEqual, which
     * return false. compareTo ignores scale, so 2.0 and 2.00 count as equal.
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
     * A null value counts as not zero.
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

    public static boolean isAllNotEmpty(Object... objects) {
        return !isAnyEmpty(objects);
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty2(obj);
    }

    /**
     * Whitespace-only strings count as non-empty, because the CharSequence check returns first.
     * Numbers and dates are never empty.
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

    public static String generateUniqueFileName(String fileName) {
        // Keeps the text from the last dot on: "a.v2.xlsx" gives ".xlsx". A name with no dot
        // throws StringIndexOutOfBoundsException.
        String extension = fileName.substring(fileName.lastIndexOf("."));
        return UUID.randomUUID().toString().replace("-", "") + extension;
    }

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

    public static Integer defaultIfNull(Integer obj, Integer defaultValue) {

        if (isEmpty2(obj)) {
            return defaultValue;
        }
        return obj;
    }

    /**
     * Empty input gives the default; whitespace or non-numeric text throws.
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
     * Expects a string of digits of at most 12 characters. Every non-zero digit except the last
     * gets a place unit, and zeros are not merged: "205" gives "二百零五", "100" gives "一百零零".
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
     * More than two segments give the first letter of each ("a_bc_de" gives "abd"). Otherwise the
     * last segment is used ("sys_user" gives "user"). An empty middle segment throws.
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

    public static String toUnicodeEscape(String utfString) {
        String result = "";
        if (ReportUtil2.isNotEmpty(utfString)) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < utfString.length(); i++) {
                sb.append("\\u" + Integer.toHexString(utfString.charAt(i)));
            }
            result = sb.toString();
        }
        return result;
    }

    /**
     * Unparseable ids are dropped, so the result can be shorter than the input.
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
     * When o is empty the default is unboxed, so a null default throws NullPointerException.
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
     * Acts on the two-character text backslash-n, not on a newline character; each one gains an
     * extra backslash.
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
     * A null or empty arr1 gives false; a null arr2 throws.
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

    public static String formatDate(Date utilDate, String pattern) {
        // A new formatter per call, since the pattern varies and nothing is shared between
        // threads.
        SimpleDateFormat formaztter = new SimpleDateFormat(pattern);
        return formaztter.format(utilDate);
    }

    /**
     * Lists are re-parsed as a JSONArray before serialising. The result is form-encoded, so spaces
     * become '+'.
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
        // Replacements run one after another in map iteration order, so a later key can match text
        // inserted by an earlier value.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            str = str.replace(entry.getKey(), entry.getValue());
        }
        return str;
    }

    public static <T extends Collection<String>> T regexFindAll(String regex, CharSequence content, int groupIndex, T collection) {
        if (null == regex) {
            return collection;
        } else {
            // 32 is Pattern.DOTALL, so '.' also matches line breaks. A null regex returns the
            // collection unchanged.
            return ReportUtil2.findAllGroups(Pattern.compile(regex, 32), content, groupIndex, collection);
        }
    }

    public static <T extends Collection<String>> T findAllGroups(Pattern pattern, CharSequence content, int groupIndex, T collection) {
        // A null pattern or content returns null, not the collection; a null collection throws.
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
     * Recurses into nested objects only; strings inside arrays and non-string values are not
     * searched.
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

    public static String replaceWithPatterns(String input, Map<String, String> replacements) {
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            // Every template is applied for each key, in array order.
            for (int i = 0; i < keyPatterns.length; i++) {
                String regex = String.format(keyPatterns[i], key);
                String replacement = String.format(keyReplacements[i], value);
                input = input.replaceAll(regex, replacement);
            }
        }
        return input;
    }

    // The members below stand in 052's copy of this class (other-versions), which its exporters call.



    /**
     * A null or empty s returns false whatever the array holds.
     */
    public static boolean containsAny(String[] strs, String s) {
        // 包含任意一个就返回true
        for (int i = 0; i < strs.length; i++) {
            if (OkConvertUtils.isNotEmpty(s) && s.contains(strs[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * The entry at index n must contain one matched value from text and at least one symbol,
     * otherwise the result is null. What remains keeps only uppercase letters, joined by commas.
     * For example, "AB" gives "A,B". If no uppercase letter is left, lastIndexOf returns -1,
     * substring throws, and the catch returns null.
     */
    public static Map<String, Object> parseLabelParts(List<String> list, String[] text, String[] symbols, Integer n) {
        Map<String, Object> map = new HashMap(5);
        try {
            String s = list.get(n);
            // 匹配到的文本值
            String english = findMatchedValue(text, s);
            // 匹配到的符号，以__拼接
            String sysbom = joinMatchedKeys(symbols, s);
            if (OkConvertUtils.isEmpty(sysbom)) {
                return null;
            }
            if (!s.contains(english)) {
                return null;
            }
            // 剔除匹配到的文本值
            s = s.replace(english, "");
            // 剔除匹配到的符号
            String[] sysbomSplit = sysbom.split("__");
            for (String str : sysbomSplit) {
                s = s.replace(str, "");
            }
            // 只保留大写字母
            String newFirstWord = s.replaceAll("[^A-Z]", "");
            // 以逗号拼接
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < newFirstWord.length(); i++) {
                sb.append(newFirstWord.charAt(i)).append(",");
            }
            String endWord = sb.toString();
            map.put("newFirstWord", endWord.substring(0, endWord.lastIndexOf(",")));
            map.put("english", english);
            map.put("sysbom", sysbom);
            return map;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Keys are joined in array order, so with keys {"-","/"} the string "A-B/C" gives "-__/". An
     * empty string means nothing matched.
     */
    public static String joinMatchedKeys(String[] strs, String s) {
        // 拼接匹配到的key
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < strs.length; i++) {
            if (s.contains(strs[i])) {
                sb.append(strs[i]).append("__");
            }
        }
        String sysmools = sb.toString();
        if (OkConvertUtils.isNotEmpty(sysmools)) {
            sysmools = sysmools.substring(0, sysmools.lastIndexOf("__"));
        }
        return sysmools;
    }

    // 匹配上后获取value值
    public static String findMatchedValue(String[] strs, String s) {
        // Every element must have the form key=value with a non-empty value. split drops a
        // trailing empty string, so "k=" or a missing "=" throws ArrayIndexOutOfBounds. The first
        // element whose value occurs in s wins.
        for (int i = 0; i < strs.length; i++) {
            if (s.contains(strs[i].split("=")[1])) {
                return strs[i].split("=")[1];
            }
        }
        return  "";
    }
    
    /**
     * Numeric cells come back as Double text, so 5 becomes "5.0". Formula cells return the formula
     * itself, not its result. A null cell or blank text gives "".
     */
    public static String readCellText(Cell cell) {
        if (cell == null || "".equals(cell.toString().trim())) {
            return "";
        }
        String cellValue = "";
        CellType cellType = cell.getCellType();

        switch (cellType) {
            case STRING:
                cellValue = cell.getStringCellValue();
                break;
            case BOOLEAN:
                cellValue = String.valueOf(cell.getBooleanCellValue());
                break;
            case NUMERIC:
                cellValue = String.valueOf(cell.getNumericCellValue());
                break;
            case FORMULA:
                cellValue = String.valueOf(cell.getCellFormula());
                break;
            default:
                cellValue = "";
        }
        return cellValue;
    }

    /**
     * 返回字符串s中包含的第一个数组元素，否则返回空字符串
     * @param strs 字符串数组
     * @param s 匹配字符串
     * @return 返回匹配到的数组元素
     *
     */
    public static String findFirstContained(String[] strs, String s) {
        // Returns the first element in array order, not the longest match. A null or empty s gives
        // "".
        for (int i = 0; i < strs.length; i++) {
            if (OkConvertUtils.isNotEmpty(s) && s.contains(strs[i])) {
                return strs[i];
            }
        }
        return "";
    }

    /**
     * 根据格式化类型返回格式方式
     * @param dataText
     * @return
     */
    public static SimpleDateFormat getDateFormatByType(String dataText) {
        // New instances are built on every call, so callers never share a SimpleDateFormat. Empty
        // or unknown keys return null. The keys and patterns must stay in step with
        // getDateFormatPattern.
        if(OkConvertUtils.isEmpty(dataText)){
            return null;
        }
        SimpleDateFormat initFormat = null;
        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy/MM/dd");
        SimpleDateFormat dataFormat1 = new SimpleDateFormat("yyyy年MM月dd日");
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat dataTimeFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy年");
        SimpleDateFormat monthFormat = new SimpleDateFormat("MM月");
        SimpleDateFormat yearMonthFormat = new SimpleDateFormat("yyyy年MM月");
        switch (dataText) {
            case "date":
                initFormat = dataFormat;
                break;
            case "date2":
                initFormat = dataFormat1;
                break;
            case "time":
                initFormat = timeFormat;
                break;
            case "datetime":
                initFormat = dataTimeFormat;
                break;
            case "year":
                initFormat = yearFormat;
                break;
            case "month":
                initFormat = monthFormat;
                break;
            case "yearMonth":
                initFormat = yearMonthFormat;
                break;
            default:
                initFormat = null;
        }
        return initFormat;
    }

    /**
     * A trailing ".0" is stripped first, so timestamp text with a zero fraction still matches
     * patterns without milliseconds. Only patterns of the same length as the trimmed text are
     * tried. A pattern is also skipped when the text has a "-", "/" or ":" that the pattern lacks.
     * The first pattern that parses wins, and null means none did. A null text throws.
     */
    public static Date parseDate(String text) {
        if (text.endsWith(".0")) {
            text = text.substring(0, text.length() - 2);
        }

        String[] formatSplit = JmConst.DATE_FORMATS;
        SimpleDateFormat dateFormat = null;
        for (String format : formatSplit) {
            text = text.trim();
            if (format.length() == text.length()) {
                if (text.contains("-") && !format.contains("-")) {
                    continue;
                } else if (text.contains("/") && !format.contains("/")) {
                    continue;
                } else if (text.contains(":") && !format.contains(":")) {
                    continue;
                }
                dateFormat = new SimpleDateFormat(format);
                try {
                    Date date = dateFormat.parse(text);
                    return date;
                } catch (ParseException e) {
                    log.warn("日期格式化错误" + e.getMessage());
                    continue;
                }
            }
        }
        return null;
    }

    /**
     * 画标签
     *
     * @return
     */
    public static byte[] renderLabelImage(String text, String lineStart, Integer width, Integer height, JSONObject styleJson) throws FileNotFoundException, IOException {
        // Parts are separated by "|". More than five parts returns null. Line drawing divides by
        // the part count minus one, so at least two parts are required. Only two or three parts
        // get text drawn.
        String[] split = text.split("\\|");
        int i = split.length - 1;
        int splitLimit = 4;
        if (i > splitLimit) {
            return null;
        }
        String background = "#FFFFFF";
        String lineColor = "#000000";
        int fontSize = 10;
        String fontFamily = JmConst.FONT_FAMILY;
        // Type 4 is BufferedImage.TYPE_INT_BGR. Bold is 1 and italic is 2, matching Font.BOLD and
        // Font.ITALIC, so their sum 3 gives bold italic.
        int imageType = 4;
        int blob = 0;
        int italic = 0;
        // style样式解析
        if (null != styleJson && styleJson.size() > 0) {
            Object back = styleJson.get("bgcolor");
            Object color = styleJson.get("color");
            Object font = styleJson.get("font");
            if (OkConvertUtils.isNotEmpty(back)) {
                background = back.toString();
            }
            if (OkConvertUtils.isNotEmpty(color)) {
                lineColor = color.toString();
            }
            if (OkConvertUtils.isNotEmpty(font)) {
                JSONObject fontJson = (JSONObject) font;
                Object si = fontJson.get("size");
                Object fontName = fontJson.get("name");
                Object bl = fontJson.get("bold");
                Object it = fontJson.get("italic");
                if (OkConvertUtils.isNotEmpty(si)) {
                    BigDecimal bigDecimal = new BigDecimal(si.toString());
                    fontSize = bigDecimal.intValue();
                }
                if (OkConvertUtils.isNotEmpty(fontName)) {
                    fontFamily = fontName.toString();
                }
                if (OkConvertUtils.isNotEmpty(bl) && (Boolean) bl) {
                    // 粗体
                    blob = 1;
                }
                if (OkConvertUtils.isNotEmpty(it) && (Boolean) it) {
                    // 斜体
                    italic = 2;
                }
            }
        }
        // 增加固定尺寸
        width = width + 20;
        height = height + 20;
        fontSize = fontSize + 5;
        // 创建图像
        BufferedImage myImage = new BufferedImage(width, height, imageType);

        // 生成Graphics2D用于写image
        Graphics2D pen = myImage.createGraphics();

        // 开启抗锯齿
        pen.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        // 设置画笔
        pen.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_DEFAULT);
        BasicStroke basicStroke = new BasicStroke(1f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER);
        pen.setStroke(basicStroke);

        // 设置图像背景色
        String rgbColor = JmReportUtil.toRgbColor(background);
        if (OkConvertUtils.isNotEmpty(rgbColor)) {
            String[] rgbColorArray = rgbColor.split(",");
            pen.setColor(new Color(Integer.parseInt(rgbColorArray[0]), Integer.parseInt(rgbColorArray[1]), Integer.parseInt(rgbColorArray[2])));
        }
        // 填充背景
        pen.fillRect(0, 0, myImage.getWidth(), myImage.getHeight());
        pen.drawImage(myImage, 0, 0, myImage.getWidth(), myImage.getHeight(), null);
        // 粗细
        float lineWidth = 1.0f;

        // Any value other than "lefttop" draws from the bottom-left corner.
        if (lineStart.equals("lefttop")) {
            drawLinesFromTop(width, height, split, pen, lineColor);
            // The helper takes italic before blob, but only their sum is used, so the swapped
            // order does not change the style.
            drawTopLabels(width, height, split, pen, fontFamily, fontSize, blob, italic, lineColor);
        } else {
            drawLinesFromBottom(width, height, split, pen, lineColor);
            drawBottomLabels(width, height, split, pen, fontFamily, fontSize, blob, italic, lineColor);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(myImage, "png", baos);
        myImage.flush();
        byte[] imageInByte = baos.toByteArray();
        pen.dispose();

        baos.close();
        return imageInByte;
    }

    /**
     * 左上起始画线
     *
     * @param width
     * @param height
     * @param split
     * @param pen
     * @param lineColor
     */
    public static void drawLinesFromTop(Integer width, Integer height, String[] split, Graphics2D pen, String lineColor) {
        // 从左上往右下画线
        int xStart = 0;
        // Worked example for width 120, height 80 and three parts: heightAvg is 40 and widthAvg is
        // 40. The first line goes from (0,0) to (120,50), because 40+40/2-10 = 50. The last line
        // goes from (0,0) to (80,80). With two parts, one line runs to the bottom-right corner.
        int yStart = 0;
        int xEnd = width;
        int i = split.length - 1;
        int length = split.length;
        int heightAvg = height / i;
        int widthAvg = width / length;
        int yEnd = 0;
        int groupIndex = 0;

        String rgbColor = JmReportUtil.toRgbColor(lineColor);
        if (OkConvertUtils.isNotEmpty(rgbColor)) {
            String[] split1 = rgbColor.split(",");
            pen.setColor(new Color(Integer.parseInt(split1[0]), Integer.parseInt(split1[1]), Integer.parseInt(split1[2])));
        }
        for (int j = 1; j < split.length; j++) {
            yEnd = heightAvg * j;
            if (length > 2) {
                yEnd = yEnd + heightAvg / i - 10;
            }
            if (j > 1) {
                yEnd = height;
            }
            if (j == length - 1) {
                // 获取最后值
                xEnd = widthAvg * (length - groupIndex);
            }
            pen.drawLine(xStart, yStart, xEnd, yEnd);
            groupIndex++;
        }
    }

    /**
     * 左下起始画线
     *
     * @param width
     * @param height
     * @param split
     * @param pen
     * @param lineColor
     */
    public static void drawLinesFromBottom(Integer width, Integer height, String[] split, Graphics2D pen, String lineColor) {
        // 从左下往右上画线
        int xStart = 0;
        // Same example as the top variant, mirrored: the first line goes from (0,80) to (120,20),
        // because 80-40-20 = 20. The last line goes from (0,80) to (80,0). With two parts, yEnd
        // stays 0, so one line runs to the top-right corner.
        int yStart = height;
        int xEnd = width;
        int i = split.length - 1;
        // 坐标分组长度
        int length = split.length;
        int heightAvg = height / i;
        int widthAvg = width / length;
        int yEnd = 0;
        int groupIndex = 0;

        String rgbColor = JmReportUtil.toRgbColor(lineColor);
        if (OkConvertUtils.isNotEmpty(rgbColor)) {
            String[] split1 = rgbColor.split(",");
            pen.setColor(new Color(Integer.parseInt(split1[0]), Integer.parseInt(split1[1]), Integer.parseInt(split1[2])));
        }

        for (int j = 1; j < split.length; j++) {
            if (length > 2) {
                yEnd = height - heightAvg - heightAvg / i;
            }
            if (j > 1) {
                yEnd = 0;
            }
            if (j == length - 1) {
                // 获取最后值
                xEnd = widthAvg * (length - groupIndex);
            }
            pen.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            pen.drawLine(xStart, yStart, xEnd, yEnd);
            groupIndex++;
        }
    }

    /**
     * 左上标签画图
     *
     * @param width
     * @param height
     * @param split
     * @param pen
     * @param fontFamily
     * @param fontSize
     * @param italic
     * @param blob
     * @param lineColor
     */
    public static void drawTopLabels(Integer width, Integer height, String[] split, Graphics2D pen, String fontFamily,
                                     int fontSize, int italic, int blob, String lineColor) {
        // 左上角开始
        int i = split.length - 1;
        // Label positions are fractions of the padded height. The x position width/1.5 lands near
        // where the last diagonal ends, for example 80 for width 120.
        int length = split.length;
        int widthAvg = width / length;
        String rgbColor = JmReportUtil.toRgbColor(lineColor);
        if (OkConvertUtils.isNotEmpty(rgbColor)) {
            String[] split1 = rgbColor.split(",");
            pen.setColor(new Color(Integer.parseInt(split1[0]), Integer.parseInt(split1[1]), Integer.parseInt(split1[2])));
        }
        if (length == 2) {
            // 两组
            Font font = findFont(fontFamily, italic + blob, fontSize);
            pen.setFont(font);
            // ===================右上画标注===================
            double yTop = height * 0.3;
            pen.drawString(split[1], widthAvg, (int) yTop);
            // ===================左下画标注===================
            double yBottom = height * 0.8;
            pen.drawString(split[0], 4, (int) yBottom);
        } else if (length == 3) {
            Font font = findFont(fontFamily, italic + blob, fontSize);
            pen.setFont(font);
            // ===================右上画标注===================
            double yTop = height * 0.3;
            double xCenter = (width / 1.5);
            pen.drawString(split[2], (int) xCenter, (int) yTop);
            // ===================右下画标注===================
            double yMid = height * 0.9;
            pen.drawString(split[1], (int) xCenter, (int) yMid);
            // ===================左下画标注===================
            double yBottom = height * 0.8;
            pen.drawString(split[0], 4, (int) yBottom);
        }
    }

    /**
     * 左下标签画图
     *
     * @param width
     * @param height
     * @param split
     * @param pen
     * @param fontFamily
     * @param fontSize
     * @param italic
     * @param blob
     * @param lineColor
     */
    public static void drawBottomLabels(Integer width, Integer height, String[] split, Graphics2D pen, String fontFamily,
                                        int fontSize, int italic, int blob, String lineColor) {
        // 左下角开始
        int i = split.length - 1;
        // Mirror of drawTopLabels: the first part goes at the top left and the rest go on the
        // right side.
        int length = split.length;
        String rgbColor = JmReportUtil.toRgbColor(lineColor);
        if (OkConvertUtils.isNotEmpty(rgbColor)) {
            String[] split1 = rgbColor.split(",");
            pen.setColor(new Color(Integer.parseInt(split1[0]), Integer.parseInt(split1[1]), Integer.parseInt(split1[2])));
        }

        int widthAvg = width / length;
        if (length == 2) {
            // 两组
            Font font = findFont(fontFamily, italic + blob, fontSize);
            pen.setFont(font);
            //======================右下画标注=======================
            double yBottom = height * 0.8;
            pen.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            pen.drawString(split[1], widthAvg, (int) yBottom);
            //======================左上画标注=======================
            double yTop = height * 0.4;
            pen.drawString(split[0], 4, (int) yTop);
        } else if (length == 3) {
            Font font = findFont(fontFamily, italic + blob, fontSize);
            pen.setFont(font);
            //======================左上画标注=======================
            double yTop = height * 0.4;
            pen.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            pen.drawString(split[0], 4, (int) yTop);

            //======================右上画标注=======================
            pen.setColor(Color.BLACK);
            double yMid = height * 0.24;
            double xCenter = (width / 1.5);
            pen.drawString(split[1], (int) xCenter, (int) yMid);
            //======================右下画标注=======================
            double yBottom = height * 0.8;
            pen.drawString(split[2], (int) xCenter, (int) yBottom);
        }
    }

    /**
     * Both drawing and anchor must be XSSF instances or the casts throw. A LINE shape runs from
     * the anchor's top-left to its bottom-right, and the vertical flip turns that into bottom-left
     * to top-right, matching the image variant. Line style 0 is solid.
     */
    public static void addLineShape(Drawing drawing, ClientAnchor anchor, String lineType, String color) {
        XSSFDrawing xssfdrawing = (XSSFDrawing) drawing;
        XSSFClientAnchor xssfanchor = (XSSFClientAnchor) anchor;
        XSSFSimpleShape shape = xssfdrawing.createSimpleShape(xssfanchor);
        shape.setShapeType(ShapeTypes.LINE);
        shape.setFillColor(0, 0, 0);
        shape.setLineStyle(0);
        if (OkConvertUtils.isNotEmpty(color)) {
            // A non-empty color is expected to convert to an "r,g,b" string. The same format is
            // assumed wherever colorToRgb is split below.
            String rgbColor = JmReportUtil.toRgbColor(color);
            String[] split1 = rgbColor.split(",");
            int red = Integer.parseInt(split1[0]);
            int green = Integer.parseInt(split1[1]);
            int blue = Integer.parseInt(split1[2]);
            shape.setLineStyleColor(red, green, blue);
        } else {
            // 缺省
            shape.setLineStyleColor(0, 0, 0);
        }
        if (!lineType.equals("lefttop")) {
            shape.getCTShape().getSpPr().getXfrm().setFlipV(true);
        }
        shape.setLineWidth(1);
    }

    /**
     * 返回字符串中包含另一个字符串的次数
     */
    public static int countOccurrences(String str, String str1) {
        // Overlapping matches count, so "aaa" with "aa" gives 2. An empty str1 matches at every
        // index and returns str.length().
        int num = 0;
        for (int i = 0; i < str.length(); i++) {
            int t = str.indexOf(str1, i);
            if (i == t) {
                num++;
            }
        }
        return num;
    }

    /**
     * Resolution order is an installed family matching fontFamily, then a family that resolves to
     * 宋体, then the font file bundled on the classpath, then whatever Java substitutes for
     * fontFamily. The installed family list is read again on every call. When fontFamily is
     * JmConst.FONT_FAMILY and 微软雅黑 is installed, the Font is still built with fontFamily and not
     * with 微软雅黑.
     */
    private static Font findFont(String fontFamily, Integer style, Integer fontSize) {
        //=====================根据系统支持选择字体=====================
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        String[] fontList = ge.getAvailableFontFamilyNames();
        log.debug("获取本地字体库： " + Arrays.toString(fontList));
        for (String f : fontList) {
            boolean flag = JmConst.FONT_FAMILY.equals(fontFamily) && "微软雅黑".equals(f);
            if (fontFamily.equals(f) || flag) {
                Font font = new Font(fontFamily, style, fontSize);
                log.debug("获取系统字体： " + font.getFontName());
                return font;
            }
        }
        //=====================如果没有，从jar中获取默认字体=====================
        Font songTiFont = new Font("宋体", style, fontSize);
        log.debug(songTiFont.getFontName());
        // An unknown family makes Java fall back to a logical font, so comparing the resolved name
        // is how the code tells whether 宋体 really exists.
        if ("宋体".equals(songTiFont.getFontName())) {
            return songTiFont;
        }
        //=====================jar中获取，适用jar包引入方式=====================
        String fontPath = "jmreport/font/SIMSUN.TTC,0".substring(0, "jmreport/font/SIMSUN.TTC,0".length() - 2);
        log.debug("fontPath： " + fontPath);
        String maven = "<dependency>\n" +
                "  <groupId>org.jeecgframework.jimureport</groupId>\n" +
                "  <artifactId>jimureport-font</artifactId>\n" +
                "  <version>1.1.0</version>\n" +
                "</dependency>";
        try {
            // A missing classpath resource makes getInputStream throw FileNotFoundException, an
            // IOException, so this path ends in the catch below and logs the jimureport-font
            // dependency coordinates.
            InputStream is = new ClassPathResource(fontPath).getInputStream();
            if (is != null) {
                Font dynamicFont = null;
                try {
                    dynamicFont = Font.createFont(Font.TRUETYPE_FONT, is);
                } catch (FontFormatException e) {
                    log.warn("字体导入失败，可能原因压缩文件损坏");
                }
                log.debug("初始化字体名称:" + dynamicFont.getFontName());
                log.debug("初始化字体:" + dynamicFont.getFamily());
                Font dynamicFontPt = dynamicFont.deriveFont(style, fontSize);
                return dynamicFontPt;
            } else {
                log.warn("获取不到中文字体：" + fontPath);
                log.warn("请引入jimureport-font jar包：\n" + maven);
                Font font = new Font(fontFamily, style, fontSize);
                log.warn("获取系统默认fontName:" + font.getFontName());
                return font;
            }
        } catch (IOException e) {
            log.warn(e.getMessage(), e);
            log.warn("请引入jimureport-font jar包：\n" + maven);
            Font font = new Font(fontFamily, style, fontSize);
            log.warn("获取系统默认fontName:" + font.getFontName());
            return font;
        } catch (NullPointerException e) {
            log.warn(e.getMessage(), e);
            log.warn("请引入jimureport-font jar包：\n" + maven);
            Font font = new Font(fontFamily, style, fontSize);
            log.warn("获取系统默认fontName:" + font.getFontName());
            return font;
        }
    }

    /**
     * 处理小数位数
     *
     * @param decimalPlaces
     * @param prefixStr
     * @param cellText
     * @return
     */
    public static String applyDecimalPlaces(Integer decimalPlaces, String prefixStr, String cellText) {
        // An explicit decimalPlaces wins. Otherwise the count is taken from the digits after the
        // first "." in cellText. For example, prefix "0" with "12.345" gives "0.000". Zero places
        // leaves the prefix unchanged.
        if (OkConvertUtils.isNotEmpty(decimalPlaces)) {
            prefixStr = appendZeros(decimalPlaces, prefixStr);
            return prefixStr;
        }
        if (cellText.indexOf(".") != -1) {
            Integer spot = cellText.substring(cellText.indexOf(".") + 1, cellText.length()).length();
            prefixStr = appendZeros(spot, prefixStr);
        }
        return prefixStr;
    }

    private static String appendZeros(Integer decimalPlaces, String prefixStr) {
        if (decimalPlaces > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(prefixStr).append(".");
            for (int i = 0; i < decimalPlaces; i++) {
                sb.append("0");
            }
            prefixStr = sb.toString();
        }
        return prefixStr;
    }

    /**
     * 生成水印图片
     *
     * @param waterMark  水印文本
     * @param fontSize   水印文字大小
     * @param color      水印颜色
     * @param tiltAngle  倾斜角度
     * @return
     */
    public static BufferedImage createWatermarkImage(String waterMark, int fontSize, String color, int tiltAngle) {
        //=====================水印换行=====================
        String[] textArray = waterMark.split("\n");
        // The TYPE_INT_RGB image only serves to reach the device configuration. It is replaced by
        // a translucent compatible image so that the areas outside the text stay transparent.
        int width = 300;
        int height = 200;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Font font = findFont("宋体", Font.PLAIN, fontSize);
        Graphics2D g2d = image.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        image = g2d.getDeviceConfiguration().createCompatibleImage(width, height, Transparency.TRANSLUCENT);
        g2d.dispose();
        g2d = image.createGraphics();
        // 设置颜色
        String rgbColor = JmReportUtil.toRgbColor(color);
        if (OkConvertUtils.isNotEmpty(rgbColor)) {
            String[] split1 = rgbColor.split(",");
            g2d.setColor(new Color(Integer.parseInt(split1[0]), Integer.parseInt(split1[1]), Integer.parseInt(split1[2])));
        } else {
            g2d.setColor(new Color(128, 128, 128));
        }

        // Text is drawn at 50% opacity. When the color does not convert, it falls back to mid
        // grey.
        AlphaComposite alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
        g2d.setComposite(alpha);
        g2d.setFont(font);
        FontMetrics fontMetrics = g2d.getFontMetrics(font);
        int x = width / 2;
        int y = height / 2;
        // Rotation is about the tile centre. Each line is centred horizontally on x, and the first
        // baseline sits at the centre, so additional lines extend downward by one font size each.
        g2d.rotate(Math.toRadians(tiltAngle), x, y);
        for (String s : textArray) {
            int textWidth = fontMetrics.stringWidth(s);
            g2d.drawString(s, x - textWidth / 2, y);
            y += font.getSize();
        }
        g2d.dispose();
        return image;
    }

    /**
     * 扩展日期格式化类型
     * @param dataText
     * @return
     */
    public static String getDateFormatPattern(String dataText) {
        // Same keys and patterns as getDateFormatByType, returned as text. Empty or unknown keys
        // give null.
        if(OkConvertUtils.isEmpty(dataText)){
            return null;
        }
        String initFormatText = "";
        String dataFormatText = "yyyy/MM/dd";
        String dataFormatText1 = "yyyy年MM月dd日";
        String timeFormatText = "HH:mm:ss";
        String dataTimeFormatText = "yyyy/MM/dd HH:mm:ss";
        String yearFormatText = "yyyy年";
        String monthFormatText = "MM月";
        String yearMonthFormatText = "yyyy年MM月";
        switch (dataText) {
            case "date":
                initFormatText = dataFormatText;
                break;
            case "date2":
                initFormatText = dataFormatText1;
                break;
            case "time":
                initFormatText = timeFormatText;
                break;
            case "datetime":
                initFormatText = dataTimeFormatText;
                break;
            case "year":
                initFormatText = yearFormatText;
                break;
            case "month":
                initFormatText = monthFormatText;
                break;
            case "yearMonth":
                initFormatText = yearMonthFormatText;
                break;
            default:
                initFormatText = null;
        }
        return initFormatText;
    }
}
