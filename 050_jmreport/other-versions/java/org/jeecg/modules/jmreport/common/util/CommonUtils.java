/*
 * Static helpers shared by the report module: per-thread date formatters, file-name cleaning and
 * upload dispatch to MinIO or OssBootUtil, request-parameter and default-value readers, BigDecimal
 * comparisons, and small string and array conversions. Most helpers rely on isEmpty, which treats
 * null and zero-length arrays, strings, collections and maps as empty. So an empty string or list
 * counts the same as null wherever they test for emptiness.
 */
package org.jeecg.modules.jmreport.common.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.jeecgframework.minidao.util.MiniDaoUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

public class CommonUtils {

    private static final Logger log = LoggerFactory.getLogger(CommonUtils.class);

    /**
     * SimpleDateFormat is not thread-safe, so each thread lazily gets its own instance through
     * initialValue.
     */
    public static ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd");
        }
    };

    public static ThreadLocal<SimpleDateFormat> dateTimeFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
    };


    /**
     * A null date means the current time; output uses the pattern yyyy-MM-dd HH:mm:ss from the
     * calling thread's formatter.
     */
    public static String getCurrentDateTimeString(Date now) {
        if (now == null) {
            now = new Date();
        }
        return dateTimeFormat.get().format(now);
    }
    public static String getCurrentDateString(Date now) {
        if (now == null) {
            now = new Date();
        }
        return dateFormat.get().format(now);
    }

    /**
     * 获取文件名
     * 过滤一些影响正则表达得到注入
     * @param fileName
     * @return
     */
    public static String getFileName(String fileName) {
        // Keeps the part after the last / or \, whichever comes later. It then deletes =, comma, &
        // and #, plus every character in the class below (underscore included), and trims. The dot
        // is not in the class, so an extension survives, e.g. C:\dir/a=b(1).txt gives ab1.txt. A
        // null name throws.
        int unixSep = fileName.lastIndexOf('/');
        int winSep = fileName.lastIndexOf('\\');
        int pos = (winSep > unixSep ? winSep : unixSep);
        if (pos != -1)  {
            fileName = fileName.substring(pos + 1);
        }
        //替换上传文件名字的特殊字符
        fileName = fileName.replace("=","").replace(",","").replace("&","").replace("#","");
        //替换上传文件名字中的文件分隔符等特殊字符
        String specialStr = "`_《》~!@%^&*()+=|{}':;',\\[\\]<>?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？";
        String regex = "[" +specialStr+ "]";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(fileName);
        fileName = matcher.replaceAll("");
        return fileName.trim();
    }

    /**
     * 文件上传
     *
     * @param file
     * @param bizPath
     * @param uploadType
     * @return
     */
    public static String upload(MultipartFile file, String bizPath, String uploadType) {
        // Only the exact lowercase string minio selects MinioUtil; any other value, including
        // null, sends the file to OssBootUtil, whose returned URL is passed back.
        String url = "";
        if ("minio".equals(uploadType)) {
            url = MinioUtil.upload(file, bizPath);
        } else {
            url = OssBootUtil.upload(file, bizPath);
        }
        return url;
    }

    /**
     * 文件上传到自定义桶中
     *
     * @param file
     * @param bizPath
     * @param uploadType
     * @return
     */
    public static String upload(MultipartFile file, String bizPath, String uploadType,String customBucket) {
        // Same dispatch as the three-argument upload, with the bucket name passed through to the
        // chosen uploader.
        String url = "";
        if ("minio".equals(uploadType)) {
            url = MinioUtil.upload(file, bizPath,customBucket);
        } else {
            url = OssBootUtil.upload(file, bizPath,customBucket);
        }
        return url;
    }

    private static String DB_TYPE = "";

    /**
     * 获取数据库类型
     *
     * @return
     */
    public static String getDatabaseType() {
        // A non-empty DB_TYPE is returned as is. Otherwise the type is read on each call from the
        // Spring DataSource bean through MiniDaoUtil, and any failure is logged and yields an
        // empty string.
        if (oConvertUtils.isNotEmpty(DB_TYPE)) {
            return DB_TYPE;
        }
        try {
            return MiniDaoUtil.getDbType((DataSource) JimuSpringContextUtils.getApplicationContext().getBean(DataSource.class));
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        }
        return "";
    }

    /**
     * 从request中获取int类型参数值
     */
    public static Integer getIntParameter(String params, Integer def) {
        // Reads from the current request held by JimuSpringContextUtils; a missing or empty value
        // returns def, and a non-numeric value throws NumberFormatException.
        String param = JimuSpringContextUtils.getHttpServletRequest().getParameter(params);
        if (isNotEmpty(param)) {
            return Integer.parseInt(param.toString());
        }
        return def;
    }

    /**
     * 从request中获取int类型参数值
     */
    public static Integer getIntParameter(HttpServletRequest request,String params, Integer def) {
        String param = request.getParameter(params);
        if (isNotEmpty(param)) {
            return Integer.parseInt(param.toString());
        }
        return def;
    }

    /**
     * @param text
     * @return
     * @throws PatternSyntaxException
     */
    public static String filter(String text) throws PatternSyntaxException {
        // Unlike getFileName, this class also removes the dot before trimming, e.g. a.b_c! becomes
        // abc; null text throws.
        String speChar = "`_《》~!@#$%^&*()+=|{}':;',\\[\\].<>?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？";
        Pattern p = Pattern.compile("[" + speChar + "]");
        Matcher m = p.matcher(text);
        text = m.replaceAll("").trim();
        return text;
    }

    /**
     * 如果任何一个参数为空 则返回true
     *
     * @param params
     * @return
     */
    public static boolean anyOneIsNull(final Object... params) {
        // Uses isEmpty, so an empty string, array, collection or map counts as null; with no
        // arguments it returns false.
        for (Object obj : params) {
            if (isEmpty(obj)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 如果任何一个参数不为空 则返回true
     *
     * @param params
     * @return
     */
    public static boolean anyOneIsNotNull(final Object... params) {
        for (Object obj : params) {
            if (isNotEmpty(obj)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 如果所有参数为空 则返回true
     *
     * @param params
     * @return
     */
    public static boolean allIsNull(final Object... params) {
        // Counts empty arguments and compares that count with the total, so calling it with no
        // arguments returns true.
        int length = params.length;
        int i = 0;
        for (Object obj : params) {
            if (isEmpty(obj)) {
                i++;
            }
        }
        if (i == length) {
            return true;
        }
        return false;
    }

    /**
     * List 转Long[]
     *
     * @param list
     * @return
     */
    public static <T> Long[] listToLong(List<T> list) {
        // Fails with ArrayStoreException if the list holds anything other than Long.
        return list.toArray(new Long[list.size()]);
    }

    /**
     * 比较大小
     *
     * @param comparatorValue
     * @param comparatoredValue
     * @return
     */
    public static Boolean gt(BigDecimal comparatorValue, BigDecimal comparatoredValue) {

        // compareTo ignores scale, so 2.0 and 2.00 are equal. A null first argument throws
        // NullPointerException here and in ge and lt, while eq and le return false for it.
        Boolean result = false;
        switch (comparatorValue.compareTo(comparatoredValue)) {
            case 1:
                result = true;
                break;
            case 0:
                result = false;
                break;
            case -1:
                result = false;
                break;
        }
        return result;
    }

    /**
     * 比较大小
     *
     * @param comparatorValue
     * @param comparatoredValue
     * @return
     */
    public static Boolean ge(BigDecimal comparatorValue, BigDecimal comparatoredValue) {
        // True when the first value is greater or equal by compareTo, e.g. ge(1.50, 1.5) is true.
        Boolean result = false;
        //A.compareTo(B) A大于B返回1，A小于B返回-1，相等返回0
        switch (comparatorValue.compareTo(comparatoredValue)) {
            case 1:
                result = true;
                break;
            case 0:
                result = true;
                break;
            case -1:
                result = false;
                break;
        }
        return result;
    }

    /**
     * 比较大小
     *
     * @param comparatorValue
     * @param comparatoredValue
     * @return
     */
    public static Boolean lt(BigDecimal comparatorValue, BigDecimal comparatoredValue) {

        Boolean result = false;
        switch (comparatorValue.compareTo(comparatoredValue)) {
            case 1:
                result = false;
                break;
            case 0:
                result = false;
                break;
            case -1:
                result = true;
                break;
        }
        return result;
    }

    /**
     * 比较大小
     *
     * @param comparatorValue
     * @param comparatoredValue
     * @return
     */
    public static Boolean eq(BigDecimal comparatorValue, BigDecimal comparatoredValue) {
        // A null first argument returns false instead of throwing; a null second argument still
        // throws.
        Boolean result = false;
        if (isNotEmpty(comparatorValue)) {
            switch (comparatorValue.compareTo(comparatoredValue)) {
                case 1:
                    result = false;
                    break;
                case 0:
                    result = true;
                    break;
                case -1:
                    result = false;
                    break;
            }
        }
        return result;
    }

    /**
     * 比较大小
     *
     * @param comparatorValue
     * @param comparatoredValue
     * @return
     */
    public static Boolean le(BigDecimal comparatorValue, BigDecimal comparatoredValue) {
        //A.compareTo(B) A大于B返回1，A小于B返回-1，相等返回0
        Boolean result = false;
        if (isNotEmpty(comparatorValue)) {
            switch (comparatorValue.compareTo(comparatoredValue)) {
                case 1:
                    result = false;
                    break;
                case 0:
                    result = true;
                    break;
                case -1:
                    result = true;
                    break;
            }
        }
        return result;
    }

    /**
     * 比较大小
     *
     * @param value
     * @return
     */
    public static Boolean gtzero(BigDecimal value) {
        // Tests through doubleValue, so a null or non-positive value returns false.
        Boolean result = false;
        if (isNotEmpty(value)) {
            if (value.doubleValue() > 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 比较大小
     *
     * @param value
     * @return
     */
    public static Boolean gezero(BigDecimal value) {
        // The two compareTo checks give true for zero and positive values; null returns false.
        Boolean result = false;
        if (isNotEmpty(value)) {
            if (value.compareTo(BigDecimal.ZERO) == 0) {
                result = true;
            } else if (value.compareTo(BigDecimal.ZERO) == 1) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 比较大小
     *
     * @param value
     * @return
     */
    public static Boolean eqzero(BigDecimal value) {
        // Scale is ignored, so 0.00 counts as zero; null gives false.
        Boolean result = false;
        if (isNotEmpty(value)) {
            if (value.compareTo(BigDecimal.ZERO) == 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 比较大小
     *
     * @param value
     * @return
     */
    public static Boolean nezero(BigDecimal value) {
        // The default is true, so a null value counts as non-zero.
        Boolean result = true;
        if (isNotEmpty(value)) {
            if (value.compareTo(BigDecimal.ZERO) == 0) {
                result = false;
            }
        }
        return result;
    }

    /**
     * 比较大小
     *
     * @param value
     * @return
     */
    public static Boolean ltzero(BigDecimal value) {
        Boolean result = false;
        if (isNotEmpty(value)) {
            if (value.doubleValue() < 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 比较大小，小于或等于零返回true，否则返回false
     * @param value
     * @return
     */
    public static Boolean lezero(BigDecimal value) {
        // True for zero or negative values, false for positive values and null.
        Boolean result = false;
        if (isNotEmpty(value)) {
            if (value.compareTo(BigDecimal.ZERO) == 0) {
                result = true;
            } else if (value.compareTo(BigDecimal.ZERO) == -1) {
                result = true;
            }
        }
        return result;
    }


    /**
     * 判断数组中是否有该字符串
     *
     * @param stringArray 字符串数组
     * @param source      源
     * @return
     */
    public static boolean contains(String[] stringArray, String source) {
        // Wraps the array and matches with equals, so a null source is found if the array holds a
        // null; a null array throws.
        List<String> asList = Arrays.asList(stringArray);
        if (asList.contains(source)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 判断list中是否有该字符串
     *
     * @param stringArray 字符串数组
     * @param source      源
     * @return
     */
    public static boolean contains(List<String> stringArray, String source) {
        if (stringArray.contains(source)) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Shares anyOneIsNull's meaning of empty, so an empty string makes it false.
     */
    public static boolean allNotNull(Object... obj) {
        return !anyOneIsNull(obj);
    }


    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    /**
     * 判断一个对象是否为空
     *
     * @param obj
     * @return Boolean 返回的布尔值
     */
    public static boolean isEmpty(Object obj) {
        // Checks run in order. Since String is a CharSequence, it is judged by length, so a string
        // of spaces is not empty. Any other type, such as a number, is never empty.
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
            return ((String) obj).trim().equals("");
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map<?, ?>) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        return false;
    }

    /**
     * 生成新的随机文件名
     *
     * @param fileName
     * @return
     */
    public static String renamePic(String fileName) {
        // Keeps everything from the last dot, e.g. a.b.png becomes 32 hex characters plus .png; a
        // name with no dot throws StringIndexOutOfBoundsException.
        String filename = fileName.substring(fileName.lastIndexOf("."));
        String newname = UUID.randomUUID().toString().replace("-", "") + filename;
        return newname;
    }

    /**
     * 获取BigDecimal值 没有给Default
     *
     * @param value
     * @param def
     * @return
     */
    public static BigDecimal getBigDecimal(BigDecimal value, String def) {
        // def is parsed only when value is null, so an invalid def throws NumberFormatException
        // only then.
        if (isEmpty(value)) {
            return new BigDecimal(def);
        }
        return value;
    }

    public static BigDecimal getBigDecimal(BigDecimal value, BigDecimal def) {
        if (isEmpty(value)) {
            return def;
        }
        return value;
    }

    /**
     * Null or empty input becomes an empty string, so callers never get null.
     */
    public static String getString(String v) {
        String out = "";
        if (isEmpty(v)) {
            return out;
        }
        return v;
    }

    public static String getString(String v, String defval) {
        if (isEmpty(v)) {
            return defval;
        }
        return v;
    }

    /**
     * For an Integer, isEmpty is true only for null, so zero is returned as is.
     */
    public static Integer getInteger(Integer v, Integer defval) {
        if (isEmpty(v)) {
            return defval;
        }
        return v;
    }

    /**
     * A non-numeric string throws NumberFormatException rather than falling back to defval.
     */
    public static Integer getInteger(String v, Integer defval) {
        if (isEmpty(v)) {
            return defval;
        }
        return Integer.parseInt(v + "");
    }

    /**
     * 数字字符串转中文数字
     *
     * @param chineseNumber
     * @return
     */
    public static String chineseNumber2Int(String chineseNumber) {
        // Turns a string of decimal digits into Chinese numerals. Each non-zero digit gets its
        // numeral plus the unit at En[len - 2 - i]; a zero is written only when it is the whole
        // string or the next digit is non-zero. Trace 105: 一 with 百, then 零 since 5 follows, then
        // 五, giving 一百零五. En has 11 units, so more than 12 digits, or a non-digit character, can
        // throw ArrayIndexOutOfBoundsException. Each step is printed to standard output.
        String[] Cn = {"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
        String[] En = {"十", "百", "千", "万", "十", "百", "千", "亿", "十", "百", "千"};
        String answer = "";
        int num = 0;
        int len = chineseNumber.length();
        for (int i = 0; i < len; ++i) {
            num = chineseNumber.charAt(i) - '0';
            if (i != len - 1 && num != 0) {
                answer += Cn[num] + En[len - 2 - i];
            } else if (num != 0 || len == 1 || (i != len - 1 && chineseNumber.charAt(i + 1) != '0')) {
                answer += Cn[num];
            }
            System.out.println("  " + answer);
        }
        return answer;
    }


    /**
     * table_name-> tn
     *
     * @param tableName
     * @return
     */
    public static String getAlias(String tableName) {
        // More than two underscore-separated parts give their first letters, e.g. sys_user_role
        // becomes sur; otherwise the last part is returned, so sys_user becomes user. An empty
        // part among three or more, as in a__b_c, throws.
        String[] split = tableName.split("_");
        String alias = "";
        if (split.length > 2) {
            for (String str : split) {
                alias = alias + str.substring(0, 1);
            }
        } else {
            alias = split[split.length - 1];
        }
        return alias;
    }

    /**
     * 字符串转Unicode
     *
     * @return
     */
    public static String string2Unicode(String string) {
        String unicodeStr = "";
        if (isNotEmpty(string)) {
            StringBuffer unicode = new StringBuffer();
            for (int i = 0; i < string.length(); i++) {
                char c = string.charAt(i);
                unicode.append("\\u" + Integer.toHexString(c));
            }
            unicodeStr = unicode.toString();
        }
        return unicodeStr;
    }

    /**
     * Entries that fail to parse are skipped after printing the stack trace, so 1, x, 3 gives [1,
     * 3]; a null entry is also skipped.
     */
    public static Long[] StringArray2LongArray(String[] stringArray) {
        List<Long> list = new ArrayList<>();
        for (String s : stringArray) {
            try {
                list.add(Long.parseLong(s));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return list.toArray(new Long[list.size()]);
    }

    /**
     * Emptiness here comes from oConvertUtils rather than from this class's isEmpty.
     */
    public static String getString(Object obj, String def) {
        return oConvertUtils.isNotEmpty(obj) ? obj.toString() : def;
    }

    public static Long getLong(Object obj, Long def) {
        // A non-empty value that is not a whole number throws NumberFormatException.
        return oConvertUtils.isNotEmpty(obj) ? Long.parseLong(obj.toString()) : def;
    }

}
