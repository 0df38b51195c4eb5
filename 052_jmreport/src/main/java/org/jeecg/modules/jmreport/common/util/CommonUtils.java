/*
 * Static helpers for the report module: per-thread date formatting, file-name cleaning and uploads
 * routed by type to MinioUploader or OssUploader, and database-type lookup for the default
 * DataSource or a dynamic one keyed by dbKey. They also cover emptiness checks, BigDecimal
 * comparisons, string and regex utilities, a recursive fragment search over JSONObject trees, and
 * placeholder substitution in JSON-like text. Most emptiness-based helpers call isEmpty2, directly
 * or through isNotEmpty, isAnyEmpty and the rest, so its type rules decide their null and blank
 * handling. Shared state is the two ThreadLocal formatters, the static cachedDatabaseType and
 * dbTypeCache fields, and the public placeholderPatterns and placeholderReplacements arrays read
 * by replaceWithRegex.
 */
package org.jeecg.modules.jmreport.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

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

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.modules.jmreport.common.util.upload.OssUploader;
import org.jeecg.modules.jmreport.common.util.upload.MinioUploader;
import org.jeecg.modules.jmreport.dyndb.JmreportDataSourceCachePool;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

/**
 * 公共util
 *
 */
public class CommonUtils {

    private static final Logger logger = LoggerFactory.getLogger(CommonUtils.class);

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance, created lazily
     * through initialValue on that thread's first get().
     */
    public static ThreadLocal<SimpleDateFormat> dateOnlyFormat = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat createFormatter() {
            return new SimpleDateFormat("yyyy-MM-dd");
        }

        @Override
        protected SimpleDateFormat initialValue() {
            return createFormatter();
        }
    };
    /**
     * Same per-thread scheme as dateOnlyFormat, with a 24-hour date-time pattern.
     */
    public static ThreadLocal<SimpleDateFormat> dateTimeFormat = new ThreadLocal<SimpleDateFormat>() {
        protected SimpleDateFormat createFormatter() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }

        @Override
        protected SimpleDateFormat initialValue() {
            return createFormatter();
        }
    };

    /**
     * 获得时间字符串，为空时取当前时间
     *
     * @param now
     * @return
     */
    public static String formatDateTime(Date now) {
        // A null argument means "now", so callers never get an exception for a missing date.
        if (now == null) {
            now = new Date();
        }
        return dateTimeFormat.get().format(now);
    }

    /**
     * 获得日期字符串，为空时取当前时间
     *
     * @param now
     * @return
     */
    public static String formatDate(Date now) {
        if (now == null) {
            now = new Date();
        }
        return dateOnlyFormat.get().format(now);
    }


    /**
     * 去除非法字符
     *
     * @param fileName
     * @return
     */
    public static String sanitizeFileName(final String fileName) {
        // Keeps only the text after the later of the last '/' or '\\'. For example, "a/b\\c.txt"
        // gives unixSep=1, winSep=3, pos=3 and so "c.txt". A null name throws NullPointerException
        // here.
        int unixSep = fileName.lastIndexOf('/');
        int winSep = fileName.lastIndexOf('\\');
        int pos = (winSep > unixSep ? winSep : unixSep);
        String cleanName = fileName;
        if (pos != -1) {
            cleanName = fileName.substring(pos + 1);
        }
        cleanName = cleanName.replace("=", "").replace(",", "").replace("&", "").replace("#", "");
        // '.', '_', '-' and spaces are not in this class, so extensions survive. For example,
        // "my_file (1).txt" becomes "my_file 1.txt". A name made only of listed characters ends up
        // as "".
        String regEx = "[`《》~!@%^&*()+=|{}':;',\\[\\]<>?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(cleanName);
        return m.replaceAll("").trim();
    }

    /**
     * 上传文件
     *
     * @param file
     * @param bizPath
     * @param uploadType
     * @return
     */
    public static String uploadFile(MultipartFile file, String bizPath, String uploadType) {
        String url = "";
        // Any uploadType other than exactly "minio", including null, goes to OssUploader.
        if ("minio".equals(uploadType)) {
            url = MinioUploader.upload(file, bizPath);
        } else {
            url = OssUploader.upload(file, bizPath);
        }
        return url;
    }

    /**
     * 上传文件到指定bucket
     *
     * @param file       文件
     * @param bizPath    业务路径
     * @param uploadType 上传类型
     * @param customBucket 自定义bucket名称
     * @return 文件URL
     */
    public static String uploadFileToBucket(MultipartFile file, String bizPath, String uploadType, String customBucket) {
        String url = "";
        // Same dispatch rule as uploadFile: only the exact string "minio" selects MinioUploader,
        // and customBucket is passed through to whichever uploader runs.
        if ("minio".equals(uploadType)) {
            url = MinioUploader.upload(file, bizPath, customBucket);
        } else {
            url = OssUploader.upload(file, bizPath, customBucket);
        }
        return url;
    }

    /**
     * getDatabaseType returns this value whenever it is non-empty, skipping the DataSource lookup;
     * the empty string means nothing is cached.
     */
    private static String cachedDatabaseType = "";

    /**
     * 通过数据源获取数据库类型
     *
     * @return
     */
    public static String getDatabaseType() {
        if (OkConvertUtils.isNotEmpty(cachedDatabaseType)) {
            return cachedDatabaseType;
        }
        try {
            // The type comes from the Spring context's single DataSource bean. Any failure, such
            // as no context or no bean, is logged at warn and the method returns "".
            DataSource dataSource = JimuSpringContextUtils.getApplicationContext().getBean(DataSource.class);
            return MiniDaoUtil.getDbType(dataSource);
        } catch (Exception ex) {
            logger.warn(ex.getMessage(), ex);
        }
        return "";
    }


    /**
     * Database type per dbKey, filled lazily by getDbTypeByKey. It is a concurrent map because
     * report requests may resolve keys in parallel. Nothing in this class removes entries.
     */
    private static final Map<String, String> dbTypeCache = new ConcurrentHashMap<>();

    /**
     * 通过dbKey获取数据库类型
     *
     * @param dbKey
     * @return
     */
    public static String getDbTypeByKey(String dbKey) {
        // A null or empty key falls back to the default DataSource's type.
        if (OkConvertUtils.isEmpty(dbKey)) {
            return getDatabaseType();
        }
        if (dbTypeCache.containsKey(dbKey)) {
            return dbTypeCache.get(dbKey);
        }

        try {
            JmreportDynamicDataSourceVo dbSourceVO = JmreportDataSourceCachePool.getCacheDynamicDataSourceModel(dbKey);
            // FILES data sources yield "" and are not cached, so each call for such a key goes
            // back to the pool. A null model throws NullPointerException here, which the catch
            // turns into "".
            if ("FILES".equals(dbSourceVO.getDbType())) {
                return ""; // 直接过滤掉文件类型的数据集
            }
            // The type is inferred from the JDBC URL string, so no connection is opened.
            String dbType = MiniDaoUtil.getDbType(dbSourceVO.getDbUrl());
            dbTypeCache.put(dbKey, dbType);
            return dbType;
        } catch (Exception ex) {
            logger.warn(ex.getMessage(), ex);
        }
        return "";
    }

    /**
     * 从请求中获取参数，没有用系统默认值
     *
     * @param params
     * @param def
     * @return
     */
    public static Integer getIntParameter(String params, Integer def) {
        // Uses the current request from the context. A blank value such as " " counts as non-empty
        // under isEmpty2, so it reaches parseInt and throws NumberFormatException, as does "abc".
        HttpServletRequest request = JimuSpringContextUtils.getHttpServletRequest();
        Object value = request.getParameter(params);
        if (isNotEmpty(value)) {
            return Integer.parseInt(value.toString());
        }
        return def;
    }

    /**
     * 从指定请求中获取整型参数，没有用默认值
     *
     * @param request
     * @param params
     * @param def
     * @return
     */
    public static Integer getIntParameter(HttpServletRequest request, String params, Integer def) {
        // Same rules as the other overload, but on a caller-supplied request.
        Object value = request.getParameter(params);
        if (isNotEmpty(value)) {
            return Integer.parseInt(value.toString());
        }
        return def;
    }

    /**
     * 去除非法字符
     *
     * @param text
     * @return
     */
    public static String removeSpecialChars(String text) throws PatternSyntaxException {
        // Stricter than sanitizeFileName: it also removes '_', '$', '.' and '#', so "a_b.c"
        // becomes "abc". A null text throws NullPointerException.
        String regEx = "[`_《》~!@#$%^&*()+=|{}':;',\\[\\].<>?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(text);
        return m.replaceAll("").trim();
    }

    /**
     * 检测是否存在空的参数
     *
     * @param objs
     * @return 如果存在空白参数，返回true，否则返回false
     */
    public static boolean isAnyEmpty(Object... objs){
        // Stops at the first empty argument; with no arguments the loop never runs and the result
        // is false.
        for (Object o : objs
        ) {
            if(isEmpty2(o)){
                return true;
            }
        }
        return false;
    }

    /**
     * 检测是否存在非空参数
     *
     * @param objs
     * @return 如果存在非空参数，返回true，否则返回false
     */
    public static boolean isAnyNotEmpty(Object... objs){
        for (Object o : objs
        ) {
            // Stops at the first non-empty argument; with no arguments the result is false.
            if(isNotEmpty(o)){
                return true;
            }
        }
        return false;
    }

    /**
     * 检测全部是否全部为空
     *
     * @param objs
     * @return 如果全部为空，返回true，否则返回false
     */
    public static boolean isAllEmpty(Object... objs){
        // Counts empty arguments and compares the count with the array length, so calling with no
        // arguments gives 0 == 0 and returns true.
        int t = 0;
        for (Object o : objs
        ) {
            if(isEmpty2(o)){
                t++;
            }
        }
        if(t == objs.length){
            return true;
        }
        return false;
    }

    /**
     * 集合转为Long数组
     *
     * @param list
     * @return
     */
    public static <T> Long[] toLongArray(List<T> list) {
        // toArray into Long[] throws ArrayStoreException if any element is not a Long.
        return list.toArray(new Long[list.size()]);
    }

    /**
     * 判断两个大数是否大小
     **/
    public static Boolean isGreaterThan(BigDecimal oneBig, BigDecimal twoBig) {
        // BigDecimal.compareTo returns -1, 0 or 1 and ignores scale, so 2.0 and 2.00 compare as
        // equal. A null operand throws NullPointerException.
        Boolean tag = false;
        if (oneBig.compareTo(twoBig) == 1) tag = true;
        return tag;
    }

    /**
     * 判断两个大数是否大小
     **/
    public static Boolean isGreaterThanOrEqual(BigDecimal oneBig, BigDecimal twoBig) {
        // Either check can set tag, so the result is true for greater-than or equal.
        Boolean tag = false;
        if (oneBig.compareTo(twoBig) == 1) tag = true;//big1大于big2,big1.compareTo(big2)返回1
        if (oneBig.compareTo(twoBig) == 0) tag = true;//big1等于big2,big1.compareTo(big2)返回0
        return tag;
    }

    /**
     * 判断两个大数是否大小
     **/
    public static Boolean isLessThan(BigDecimal oneBig, BigDecimal twoBig) {
        Boolean tag = false;
        if (oneBig.compareTo(twoBig) == -1) tag = true;
        return tag;
    }

    /**
     * 判断两个大数是否相等
     **/
    public static Boolean isEqual(BigDecimal oneBig, BigDecimal twoBig) {
        // A null oneBig gives false without comparing. A null twoBig still throws
        // NullPointerException from compareTo.
        Boolean tag = false;
        if (isNotEmpty(oneBig)) {
            if (oneBig.compareTo(twoBig) == 0) tag = true;
        }
        return tag;
    }

    /**
     * 判断两个大数是否大小
     **/
    public static Boolean isLessThanOrEqual(BigDecimal oneBig, BigDecimal twoBig) {
        // Same null handling as isEqual, with true for less-than or equal.
        Boolean tag = false;
        if (isNotEmpty(oneBig)) {
            if (oneBig.compareTo(twoBig) == -1) tag = true;//big1小于big2,big1.compareTo(big2)返回-1
            if (oneBig.compareTo(twoBig) == 0) tag = true;//big1等于big2,big1.compareTo(big2)返回0
        }
        return tag;
    }

    /**
     * 是否为正数，大于0
     *
     * @param value
     * @return
     */
    public static Boolean isPositive(BigDecimal value) {
        // Null gives false. The sign test goes through doubleValue rather than compareTo.
        Boolean tag = false;
        if (isNotEmpty(value)) {
            if (value.doubleValue() > 0) tag = true;
        }
        return tag;
    }

    /**
     * 是否为非负数，大于等于0
     *
     * @param value
     * @return
     */
    public static Boolean isNonNegative(BigDecimal value) {
        // Null gives false; zero or above, by compareTo, gives true.
        Boolean tag = false;
        if (isNotEmpty(value)) {
            if (value.compareTo(new BigDecimal(0)) == 0) tag = true;
            if (value.compareTo(new BigDecimal(0)) == 1) tag = true;
        }
        return tag;
    }

    /**
     * 判断0值
     *
     * @param value
     * @return
     */
    public static Boolean isZero(BigDecimal value) {
        Boolean tag = false;
        if (isNotEmpty(value)) {
            // Scale is ignored, so 0.00 counts as zero.
            if (value.compareTo(new BigDecimal(0)) == 0) tag = true;//big的值为0，返回0
        }
        return tag;
    }

    /**
     * 判断非0值
     *
     * @param value
     * @return
     */
    public static Boolean isNotZero(BigDecimal value) {
        // Starts from true, so null is reported as "not zero". This is the opposite of the other
        // sign checks, which return false for null.
        Boolean tag = true;
        if (isNotEmpty(value)) {
            if (value.compareTo(new BigDecimal(0)) == 0) tag = false;//big的值为0，返回0
        }
        return tag;
    }

    /**
     * 是否为负数，小于0
     *
     * @param value
     * @return
     */
    public static Boolean isNegative(BigDecimal value) {
        Boolean tag = false;
        if (isNotEmpty(value)) {
            // Null gives false; the test uses doubleValue.
            if (value.doubleValue() < 0) tag = true;
        }
        return tag;
    }

    /**
     * 是否为非正数，小于等于0
     *
     * @param value
     * @return
     */
    public static Boolean isNonPositive(BigDecimal value) {
        Boolean tag = false;
        if (isNotEmpty(value)) {
            // Null gives false; zero or below, by compareTo, gives true.
            if (value.compareTo(new BigDecimal(0)) == 0) tag = true;
            if (value.compareTo(new BigDecimal(0)) == -1) tag = true;
        }
        return tag;
    }

    /**
     * 检测数组是否包摄某个字符串
     *
     * @param stringArray 源字符串数组
     * @param source      查找的字符串
     * @return
     */
    public static boolean arrayContains(String[] stringArray, String source) {
        // Arrays.asList wraps the array without copying, and contains uses equals, so a null
        // source matches a null element. A null array throws NullPointerException.
        List elements = Arrays.asList(stringArray);
        if (elements.contains(source)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 检测数组是否包摄某个字符串
     *
     * @param stringArray 源字符串数组
     * @param source      查找的字符串
     * @return
     */
    public static boolean listContains(List<String> stringArray, String source) {
        if (stringArray.contains(source)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 是否没有空参数
     *
     * @param obj
     * @return
     */
    public static boolean isAllNotEmpty(Object...obj ) {
        // The negation of isAnyEmpty, so calling with no arguments returns true.
        return isAnyEmpty(obj) == false;
    }

    /**
     * 是否不为空
     *
     * @param obj
     * @return
     */
    public static boolean isNotEmpty(Object obj) {
        return  !isEmpty2(obj);
    }

    /**
     * 对象或字符串是否为空
     * 未识别的类型视为非空
     */
    public static boolean isEmpty2(Object obj) {

        // Checks run in order: null, then arrays of any component type through reflection, then
        // character sequences, collections and maps. Every other type, numbers included, is
        // non-empty, so BigDecimal zero or Integer 0 is not empty.
        if(obj == null)
            return true;

        if( obj.getClass().isArray())
            return Array.getLength(obj) == 0;

        // String is a CharSequence, so strings are judged by length: " " is not empty.
        if(obj instanceof CharSequence)
            return ((CharSequence)obj).length() == 0;

        if(obj instanceof String)
            return "".equals(((String)obj).trim());

        if(obj instanceof Collection)
            return ((Collection)obj).isEmpty();

        if(obj instanceof Map)
            return ((Map)obj).isEmpty();

        //未识别为空
        return false;
    }

    /**
     * 生成一个唯一的文件名，只需传入文件名称即可
     *
     * @param fileName abc.jpg
     * @return
     */
    public static String generateUniqueFileName(String fileName) {
        // The extension starts at the last '.', dot included, so "abc.jpg" becomes 32 hex
        // characters plus ".jpg". A name without a dot makes substring(-1) throw
        // StringIndexOutOfBoundsException.
        String extName = fileName.substring(fileName.lastIndexOf("."));
        return UUID.randomUUID().toString().replace("-", "") + extName;
    }

    /**
     * 数字不存在，返回默认数字
     *
     * @param value
     * @param def
     * @return
     */
    public static BigDecimal defaultDecimal(BigDecimal value, String def) {
        // Only null triggers the default, because BigDecimal is an unrecognised type for isEmpty2.
        // def is parsed on each call and throws NumberFormatException if it is not numeric.
        if (isEmpty2(value)) {
            return new BigDecimal(def);
        }
        return value;
    }

    /**
     * 数字不存在，返回默认数字
     *
     * @param value
     * @param def
     * @return
     */
    public static BigDecimal orDefaultDecimal(BigDecimal value, BigDecimal def) {
        if (isEmpty2(value)) {
            return def;
        }
        return value;
    }

    /**
     * 将null字符串转为空字符串
     *
     * @param value
     * @return
     */
    public static String emptyToBlank(String value) {
        // Null or "" becomes ""; whitespace-only strings are returned as they are.
        if (isEmpty2(value)) {
            return "";
        }
        return value;
    }

    /**
     * 字符不存在，返回默认字符
     *
     * @param value
     * @param defval
     * @return
     */
    public static String defaultIfEmpty(String value, String defval) {
        if (isEmpty2(value)) {
            return defval;
        }
        return value;
    }

    /**
     * 整型不存在，返回默认整型
     *
     * @param value 整型值
     * @param defval 默认值
     * @return
     */
    public static Integer orDefaultInteger(Integer value, Integer defval) {
        // For an Integer only null counts as empty, so 0 is returned as is.
        if (isEmpty2(value)) {
            return defval;
        }
        return value;
    }

    /**
     * 字符串值或默认值
     *
     * @param value 值
     * @param defval 默认值
     * @return 如果值为空，则返回默认值
     */
    public static Integer parseIntOrDefault(String value, Integer defval) {
        // Null or "" gives defval. " " or "12a" reaches parseInt and throws NumberFormatException.
        if (isEmpty2(value)) {
            return defval;
        }
        return Integer.parseInt(value);
    }


    /**
     * 阿拉伯数字转中文数字
     *
     * @param chineseNumber
     * @return
     */
    public static String toChineseNumeral(String chineseNumber) {
        // Expects digits only, since num indexes digitNames directly. The unit is unitNames[n-2-i], so at most 12
        // digits fit. For example, "105" gives "一百零五": 一百, then 零, then 五.
        String[] digitNames = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
        String[] unitNames = {"十", "百", "千", "万", "十", "百", "千", "亿", "十", "百", "千",};

        String result = "";

        int n = chineseNumber.length();
        for (int i = 0; i < n; i++) {
            int num = chineseNumber.charAt(i) - '0';
            // A non-zero digit that is not last gets its name plus its place unit. Otherwise the
            // branch below writes the digit only if it is non-zero, the input is one digit long
            // ("0" gives 零), or a zero is followed by a non-zero digit. Runs of zeros therefore
            // yield one 零: "1010" gives 一千, 零, 一十, so 一千零一十, and "1000" gives 一千.
            if (i != n - 1 && num != 0) {
                result += digitNames[num] + unitNames[n - 2 - i];
            } else if (num != 0 || n == 1 || (i != n - 1 && chineseNumber.charAt(i + 1) != '0')) {
                result += digitNames[num];
            }
            // Each pass prints the partial result to standard output.
            System.out.println("  " + result);
        }
        return result;
    }

    /**
     * 通过数据库表别表生成一个别名
     *
     * @param tableName 表名
     * @return 表别名
     */
    public static String tableAlias(String tableName) {
        // With more than two '_' parts the alias is their first letters ("sys_user_role" gives
        // "sur"); otherwise it is the last part ("sys_user" gives "user"). An empty part, as from
        // a double underscore, makes substring throw when there are over two parts.
        String[] parts = tableName.split("_");
        String alias = "";
        if (parts.length > 2) {
            for (String p : parts
            ) {
                alias += p.substring(0, 1);
            }
        } else {
            alias = parts[parts.length - 1];
        }
        return alias;
    }

    /**
     * 字符串转Unicode
     *
     * @param string
     * @return
     */
    public static String toUnicodeEscape(String string) {
        String result = "";
        if(isNotEmpty(string)){
            StringBuffer unicode = new StringBuffer();
            for (int i = 0; i < string.length(); i++) {
                // 取出每一个字符
                char c = string.charAt(i);
                // 转换为unicode
                unicode.append("\\u" + Integer.toHexString(c));
            }
            result = unicode.toString();
        }
        return result;
    }

    /**
     * 字符串数组转为Long数组，无法解析的值跳过
     *
     * @return
     */
    public static Long[] toLongArray(String[] stringArray) {

        // Unparseable entries, null included since parseLong(null) throws NumberFormatException,
        // are skipped after printing a stack trace. So {"1","x","3"} gives {1, 3}.
        List list = new ArrayList();
        for (String value : stringArray
        ) {
            try {
                list.add(Long.parseLong(value));
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }

        Long[] longArray = (Long[]) list.toArray(new Long[list.size()]);

        return longArray;
    }

    /**
     * 如果对象为空则返回默认值
     *
     * @param obj
     * @param def
     * @return
     */
    public static String toStringOrDefault(Object obj, String def) {
        // Emptiness here is decided by OkConvertUtils, not by this class's isEmpty2.
        return OkConvertUtils.isNotEmpty(obj) ? obj.toString() : def;
    }

    /**
     * 如果长数值为空则返回默认值
     *
     * @param obj
     * @param def
     * @return
     */
    public static Long toLongOrDefault(Object obj, Long def) {
        // A non-empty but non-numeric value throws NumberFormatException from parseLong.
        return OkConvertUtils.isNotEmpty(obj) ? Long.parseLong(obj.toString()) : def;
    }

    /**
     * 处理文字中的换行
     * 将文中的 '\n' 字符序列替换成 '\\n'
     *
     * @param str
     * @return
     */
    public static String escapeNewlines(String str) {
        // 检查字符串是否为空白
        if (StringUtils.isNotBlank(str)) {
            // 检查字符串是否包含转义字符
            if (str.contains("\\n")) {
                // 替换转义字符
                str = str.replaceAll("\\\\n", "\\\\\\\\n");
            }
        }
        // Only the two-character sequence backslash-n is doubled, so a\\nb comes back with two
        // backslashes before the n. Real line-feed characters, and null or blank input, are
        // returned unchanged.
        return str;
    }


    /**
     * 判断当前用户的角色是否包含开发角色
     *
     * @param userRoles
     * @param devRoles
     * @return
     */
    public static boolean hasAnyRole(String[] userRoles, String[] devRoles) {

        // A null or empty userRoles gives false before devRoles is touched. A null devRoles with
        // non-empty userRoles throws NullPointerException in the loop.
        if (userRoles == null || userRoles.length <= 0) {
            return false;
        }
        // 将数组转换为集合，这样可以更快速地查找元素
        Set<String> userRolesSet = new HashSet<>(Arrays.asList(userRoles));
        for (String devRole : devRoles) {
            if (userRolesSet.contains(devRole)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 替换路径中的/和\为/
     * @param requestPath
     * @return
     */
    public static String normalizePath(String requestPath) {
        String url = "";
        if (OkConvertUtils.isNotEmpty(requestPath)) {
            // Backslashes become '/' first. replace collapses non-overlapping pairs, so "///"
            // becomes "//", and the recursion repeats until no "//" is left. For example,
            // "a\\\\\\b" becomes "a///b", then "a//b", then "a/b". Null or "" returns "".
            url = requestPath.replace("\\", "/");
            url = url.replace("//", "/");
            if (url.indexOf("//") >= 0) {
                url = normalizePath(url);
            }
        }
        return url;
    }


    /**
     * 按指定格式格式化日期
     *
     * @param date
     * @param format 格式化格式，如：yyyy-MM-dd
     * @return
     */
    public static String formatDate(Date date, String format) {
        // A new formatter per call, so no thread sharing; an invalid pattern throws
        // IllegalArgumentException.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        return simpleDateFormat.format(date);
    }

    /**
     * 对象转json，json encode
     *
     * @param obj
     * @return
     */
    public static String urlEncodeJson(Object obj) {
        try {
            // Lists are serialized, parsed back into a JSONArray and serialized again before
            // encoding. URLEncoder turns spaces into '+'.
            if (obj instanceof List) {
                JSONArray jsonArray = JSONArray.parseArray(JSON.toJSONString(obj));
                return URLEncoder.encode(jsonArray.toJSONString(), "UTF-8");
            } else {
                return URLEncoder.encode(JSON.toJSONString(obj), "UTF-8");
            }

        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a required charset on every Java platform, so this wrap only satisfies the
            // checked exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * 批量替换占位符为实际值
     *
     * @param originalString 原始字符串
     * @param replacements   包含占位符和对应值的映射
     * @return 替换后的字符串
     */
    public static String replacePlaceholders(String originalString, Map<String, String> replacements) {
        // 遍历替换映射中的每对占位符和值，并替换字符串中的占位符
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            String placeholder = entry.getKey();
            String value = entry.getValue();
            // replace is literal, not regex, and runs in the map's iteration order. So a later key
            // can match text produced by an earlier value: {"a"→"b", "b"→"c"} applied in that
            // order turns "a" into "c". A null value throws NullPointerException.
            originalString = originalString.replace(placeholder, value);
        }
        return originalString;
    }

    /**
     * 获取正则匹配的所有分组的值
     *
     * @param regex      正则
     * @param content    被匹配的内容
     * @param groupIndex 正则中分组的索引
     * @param collection 存放结果的集合
     * @param <T>        集合类型
     * @return 结果集合
     */
    public static <T extends Collection<String>> T findGroupMatches(String regex, CharSequence content, int groupIndex, T collection) {
        // A null regex returns the collection untouched. DOTALL lets '.' match line breaks.
        if (null == regex) {
            return collection;
        } else {
            return findGroupMatches(Pattern.compile(regex, Pattern.DOTALL), content, groupIndex, collection);
        }
    }

    /**
     * 获取正则对应分组的所有内容<br>
     * 此方法返回匹配内容中所有匹配的内容，内容放置于传入的集合中<br>
     * 正则或内容为空时返回null
     *
     * @param pattern    {@link Pattern}
     * @param content    内容
     * @param groupIndex 匹配正则的分组序号，0表示整个匹配内容，1表示第一个括号分组
     * @param collection 存放结果的集合
     * @param <T>        集合类型
     * @return 匹配后得到的所有指定分组
     */
    public static <T extends Collection<String>> T findGroupMatches(Pattern pattern, CharSequence content, int groupIndex, T collection) {
        // Null pattern or content returns null, unlike the String overload, which returns the
        // collection for a null regex. The collection is checked only after that.
        if (null == pattern || null == content) {
            return null;
        }
        if (null == collection) {
            throw new NullPointerException("Null collection param provided!");
        }

        Matcher matcher = pattern.matcher(content);
        // Each match adds the chosen group. A group that took no part in a match adds null, and an
        // index beyond the group count throws IndexOutOfBoundsException.
        while (matcher.find()) {
            collection.add(matcher.group(groupIndex));
        }
        return collection;
    }

    /**
     *
     * JSONObject对象中检测字符串中是否包含片段
     *
     * @param jsonObject
     * @param fragments
     * @return
     */
    public static boolean containsFragment(JSONObject jsonObject, String... fragments) {
        if (jsonObject == null) {
            return false;
        }
        // Descends into nested JSONObject values and tests String values. Arrays, numbers and
        // other values are not inspected. For example, {"a":{"b":"select x"}} with fragment
        // "select" returns true.
        for (String key : jsonObject.keySet()) {
            Object value = jsonObject.get(key);
            if (value != null) {
                if (value instanceof JSONObject) {
                    if (containsFragment((JSONObject) value, fragments)) {
                        return true;
                    }
                } else if (value instanceof String) {
                    if (containsAnyFragment((String) value, fragments)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * 检测字符串中是否包含片段
     *
     * @param str
     * @param fragments
     * @return
     */
    private static boolean containsAnyFragment(String str, String... fragments) {
        // With no fragments the result is false; a null fragment throws NullPointerException from
        // contains.
        for (String fragment : fragments) {
            if (str.contains(fragment)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Paired by index with placeholderReplacements, and %s takes the key here and the value there.
     * The first pair rewrites "{key." and the second a colon, optional whitespace and a quote
     * before key. The loop in replaceWithRegex indexes both arrays up to this array's length, so
     * both need at least that many entries.
     */
    public static String[] placeholderPatterns = {"\\{%s\\.", ":\\s*\"%s"};
    public static String[] placeholderReplacements = {"{%s.", ": \"%s"};

    /**
     * 批量替换占位符为实际值
     *
     * @param originalString 原始字符串
     * @param replacements   包含键值对的Map
     * @return 替换后的JSON字符串
     */
    public static String replaceWithRegex(String originalString, Map<String, String> replacements) {
        // 遍历替换映射中的每对键值，并替换字符串中的占位符
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            String placeholder = entry.getKey();
            String value = entry.getValue();

            for (int i = 0; i < placeholderPatterns.length; i++) {
                // The key goes into the regex unescaped and the value into the replacement, so
                // regex metacharacters in a key, and '$' or '\\' in a value, keep their special
                // meaning. For example, key "user" and value "u2" turn {user.name} into {u2.name},
                // and "x":  "userId" into "x": "u2Id".
                String jsonPlaceholder = String.format(placeholderPatterns[i], placeholder);
                String jsonReplacement = String.format(placeholderReplacements[i], value);
                originalString = originalString.replaceAll(jsonPlaceholder, jsonReplacement);
            }
        }
        return originalString;
    }


}
