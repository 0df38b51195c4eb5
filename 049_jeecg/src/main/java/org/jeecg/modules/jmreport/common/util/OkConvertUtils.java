package org.jeecg.modules.jmreport.common.util;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.common.util.oConvertUtils;

/**
 * The report module's conversions and empty checks; where the program's own
 * {@link oConvertUtils} has the same member, it does the work.
 */
public class OkConvertUtils {

    public static boolean isEmpty(Object object) {
        return oConvertUtils.isEmpty(object);
    }

    public static boolean isNotEmpty(Object object) {
        return oConvertUtils.isNotEmpty(object);
    }

    public static boolean isEmptyIterable(Iterable<?> it) {
        return oConvertUtils.isEmptyIterable(it);
    }

    public static String getString(Object s) {
        return oConvertUtils.getString(s);
    }

    public static String getString(Object s, String defval) {
        return oConvertUtils.getString(s, defval);
    }

    public static int getInt(String s, int defval) {
        return oConvertUtils.getInt(s, defval);
    }

    public static int getInt(String s) {
        return oConvertUtils.getInt(s);
    }

    public static Integer getInt(Object object, Integer defval) {
        return oConvertUtils.getInt(object, defval);
    }

    public static Integer getInt(Object object) {
        return oConvertUtils.getInt(object);
    }

    public static String camelToUnderline(String para) {
        return oConvertUtils.camelToUnderline(para);
    }

    /** The text without leading and trailing blanks; null stays null. */
    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    public static <T> boolean isIn(T value, T... values) {
        return value != null && values != null && Arrays.asList(values).contains(value);
    }

    /** Equal, or both null. */
    public static boolean isEqualsRegardingNull(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** left &gt; right; false when either is null. */
    public static boolean isGt(Number left, Number right) {
        return left != null && right != null && new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString())) > 0;
    }

    /** left &gt;= right; false when either is null. */
    public static boolean isGe(Number left, Number right) {
        return left != null && right != null && new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString())) >= 0;
    }

    public static boolean isGt(Date left, Date right) {
        return left != null && right != null && left.after(right);
    }

    public static boolean isGe(Date left, Date right) {
        return left != null && right != null && !left.before(right);
    }

    /** The elements start (inclusive) to end (exclusive) joined by the separator (none when null). */
    public static String join(Object[] array, String separator, int startIndex, int endIndex) {
        return StringUtils.join(array, separator, startIndex, endIndex);
    }

    /** Base64 text (line breaks allowed) to bytes. */
    public static byte[] decodeBase64(String text) {
        return Base64.getMimeDecoder().decode(text);
    }

    /** A copy of the JSON object that shares no nested object or array with it (keys keep their order). */
    public static JSONObject jsonDeepClone(JSONObject json) {
        return json == null ? null : JSONObject.parseObject(json.toJSONString(), Feature.OrderedField);
    }

    /** A copy of the list whose elements are copies too (through serialisation). */
    @SuppressWarnings("unchecked")
    public static <T> List<T> deepCopy(List<T> list) {
        return list == null ? null : (List<T>) oConvertUtils.deepCopy(new ArrayList<>(list));
    }

    /** The map as an object of the class, its keys naming the properties (null for null). */
    @SuppressWarnings("unchecked")
    public static <T> T createFromMap(Map<String, ?> map, Class<T> type) {
        return map == null ? null : new JSONObject((Map<String, Object>) map).toJavaObject(type);
    }

    /** Each map becomes an object of the class, its keys naming the properties. */
    public static <T> List<T> createFromListMap(List<? extends Map<String, ?>> list, Class<T> type) {
        List<T> objects = new ArrayList<>();
        if (list != null) {
            for (Map<String, ?> map : list) {
                objects.add(createFromMap(map, type));
            }
        }
        return objects;
    }
}
