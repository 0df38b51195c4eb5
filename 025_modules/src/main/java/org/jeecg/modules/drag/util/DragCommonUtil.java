/*
 * Static helpers for emptiness checks, lenient number and string conversion, case-insensitive
 * search, snake-case naming, field reflection, and copying lists or JSON objects. Most converters
 * go through isEmptyObject, so null, a zero-length or "null" string, an empty map, collection,
 * iterator or array all count as empty and yield the default. Parsing failures are caught and
 * turned into defaults rather than thrown.
 */
package org.jeecg.modules.drag.util;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DragCommonUtil {

    private static final Logger LOG = LoggerFactory.getLogger(DragCommonUtil.class);

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0 || "null".equals(str) || "".equals(str);
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return null == map || map.isEmpty();
    }

    public static boolean isEmpty(Iterable<?> iterable) {
        return null == iterable || isEmptyObject(iterable.iterator());
    }

    public static boolean isEmpty(Iterator<?> iterator) {
        return null == iterator || false == iterator.hasNext();
    }

    public static boolean isArray2(Object obj) {
        if (null == obj) {
            return false;
        }
        return obj.getClass().isArray();
    }

    /**
     * Null counts as an empty array; any non-null value that is not an array throws
     * JimuReportException.
     */
    public static boolean isEmptyArray(Object array) {
        if (null == array) {
            return true;
        }
        if (isArray2(array)) {
            return 0 == Array.getLength(array);
        }
        throw new JimuReportException("Object to provide is not a Array !");
    }

    /**
     * 判断一个对象是否为空
     *
     * isEmptyObject(null) = true; <br>
     * isEmptyObject("") = true; <br>
     * isEmptyObject(" ") = false;
     *
     * @param obj
     *            Object值
     * @return boolean true:是空; false:不是空
     */
    public static boolean isEmptyObject(Object obj) {
        if (null == obj) {
            return true;
        }
        // A value matching several of these types is judged by the first check it meets, so a Map
        // that is also Iterable is judged as a Map. Any other non-null object, such as a number,
        // is never empty.
        if (obj instanceof CharSequence) {
            return isEmpty((CharSequence) obj);
        }
        if (obj instanceof Map) {
            return isEmpty((Map<?, ?>) obj);
        }
        if (obj instanceof Iterable) {
            return isEmpty((Iterable<?>) obj);
        }
        if (obj instanceof Iterator) {
            return isEmpty((Iterator<?>) obj);
        }
        if (isArray2(obj)) {
            return isEmptyArray(obj);
        }
        return false;
    }

    /** The opposite of {@link #isEmptyObject(Object)}. */
    public static boolean isNotEmpty(Object obj) {
        return !isEmptyObject(obj);
    }

    /**
     * 字符集转换
     *
     * @param text
     * @param from
     * @param to
     * @return
     */
    public static String convertCharset(String text, String from, String to) {
        return convert(text, from, to);
    }

    /**
     * 判断字符串是否为数字（浮点数）
     *
     * @param str
     *            字符串
     * @return boolean true:是数字; false:不是数字
     */
    public static boolean isNumeric(String str) {
        // Accepts an optional minus, digits, an optional dot and optional digits: "-3", "12." and
        // "4.50" match, while ".5", "+1" and "1e3" do not. A null str throws NullPointerException.
        return str.matches("-?[0-9]+\\.?[0-9]*");
    }

    // ---------------------------------------------------------------- 隐藏方法
    /**
     * 转换<br>
     * 将字符串按起始字符集取字节，再按目标字符集重新构造
     *
     * @param source
     *            字符串
     * @param srcCharset
     *            起始字符集
     * @param destCharset
     *            目标字符集
     * @return 转换后的字符串，转换失败时为null
     */
    private static String convert(String source, String srcCharset, String destCharset) {
        String out = null;

        // Null or whitespace-only text is returned as it came in, so a source of " " gives " "
        // back without any charset work.
        if ((source == null) || ("".equals(source.trim()))) {
            return source;
        }

        try {
            byte[] bytes = source.getBytes(srcCharset);
            for (int i = 0; i < bytes.length; i++) {

                System.out.print(bytes[i] + "  ");
            }
            out = new String(bytes, destCharset);
        } catch (Exception e) {
            // When a charset name is not supported, the exception is printed and out stays null,
            // so the caller gets null. Before that, each byte of the source encoding is printed to
            // standard output.
            e.printStackTrace();
        }
        return out;
    }

    /**
     * 序列转换
     *
     * @param str
     * @param defValue
     * @return
     */
    public static int toInt(String str, int defValue) {
        // The == compares references, so an empty string that is not the identical literal goes on
        // to parseInt. That throws NumberFormatException and still yields defValue.
        if (str == null || str == "") {
            return defValue;
        }
        try {
            // parseInt does not trim or accept decimals, so " 5" and "5.0" both give defValue.
            return Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
            return defValue;
        }
    }

    public static int toInt(String str) {
        if (str == null || str == "") {
            return 0;
        }
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    public static int toInt(String str, Integer defValue) {
        if (str == null || str == "") {
            return defValue;
        }
        // On a parse failure this overload returns defValue, or 0 when defValue is null. A null
        // defValue with a null str throws on unboxing.
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException nfe) {
            return defValue != null ? defValue : 0;
        }
    }

    /**
     * 序列转换
     *
     * @param obj
     * @return
     */
    public static int toInt(Object obj, int defValue) {
        // Empty input by isEmptyObject gives defValue. A Float is truncated toward zero (3.9f
        // gives 3); any other type is parsed from toString, so Integer 7 gives 7 but Double 3.0
        // becomes "3.0" and falls back to defValue. DragLocalCache.increment reads the counters it
        // stored as Integer through this path.
        if (isEmptyObject(obj)) {
            return defValue;
        }
        try {
            if (obj instanceof Float) {
                Float df = (Float) obj;
                return df.intValue();
            }
            return Integer.parseInt(obj.toString());
        } catch (NumberFormatException nfe) {
            return defValue;
        }
    }

    /**
     * 序列转换
     *
     * @param obj
     * @return
     */
    public static Integer toInteger(Object obj) {
        if (isEmptyObject(obj)) {
            return null;
        }
        try {
            if (obj instanceof Float) {
                Float df = (Float) obj;
                return df.intValue();
            }
            return Integer.parseInt(obj.toString());
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    public static int toInt(BigDecimal obj, int defValue) {
        if (obj == null) {
            return defValue;
        }
        // BigDecimal.intValue drops the fraction, so 2.7 gives 2; a value outside int range keeps
        // only its low 32 bits.
        return obj.intValue();
    }

    /**
     * 字符串去前后空白空格,并在为null的情况下默认为空字符串
     * 
     * @param str
     * @return
     */
    public static String trimToEmpty(String str) {
        return trimOrDefault(str, "");
    }

    public static String toTrimmedString(Object obj) {
        if (isEmptyObject(obj)) {
            return "";
        }
        return obj.toString().trim();
    }

    public static String intToString(int i) {
        return String.valueOf(i);
    }

    public static String floatToString(float i) {
        return String.valueOf(i);
    }

    /**
     * 字符串去前后空白
     * 
     * @param str
     * @param defValue
     * @return
     */
    public static String trimOrDefault(String str, String defValue) {
        // Only empty input takes the default. trimOrDefault("  ", "x") returns "" because blank
        // text is not empty by isEmptyObject, while trimOrDefault("null", "x") returns "x".
        if (isEmptyObject(str)) {
            return defValue;
        }
        return str.trim();
    }

    public static String trimOrDefault(Object obj, String defValue) {
        if (isEmptyObject(obj)) {
            return defValue;
        }
        return obj.toString().trim();
    }

    /**
     * 对象转字符串
     * 
     * @param obj
     * @return
     */
    public static String toStringSafe(Object obj) {
        // An empty collection or array gives "" rather than its toString form; for example, an
        // empty List gives "" and not "[]".
        if (isEmptyObject(obj)) {
            return "";
        }
        return obj.toString();
    }

    /**
     * Returns the address of the local host name. When that lookup fails, the stack trace is
     * printed and null is returned.
     */
    public static String getIp() {
        InetAddress addr = null;
        String ip = null;
        try {
            addr = InetAddress.getLocalHost();
            ip = addr.getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return ip;
    }

    /**
     * 把HelloWorld的字符串变成hello_world
     * 规则：从第三个字符起在大写字母前插入_，再整体转换成小写
     * 
     * @param name
     * @return
     */

    public static String toSnakeCase(String name) {
        // Underscores go before upper-case letters from index 2 on. For "HelloWorld", 'W' sits at
        // 5 with offset 0, so "_" goes in at 5, giving "hello_world". offset counts the
        // underscores already inserted, because each one shifts later builder positions by one, so
        // "userID" becomes "user_i_d". Null throws.
        if (name.length() < 3) {
            return name.toLowerCase();
        }
        StringBuilder result = new StringBuilder(name);
        int offset = 0;
        for (int i = 2; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isUpperCase(c)) {
                result.insert(i + offset, '_');
                offset++;
            }
        }
        return result.toString().toLowerCase();
    }

    public static byte[] decodeBase64(String encodedData) {
        // Uses commons-codec, which skips characters outside the Base64 alphabet instead of
        // failing.
        return Base64.decodeBase64(encodedData);
    }

    /**
     * 获取该类的所有属性
     *
     * @param object
     * @return
     */
    public static Field[] getAllFields(Object object) {
        // Walks from the runtime class up through every superclass, subclass fields first. Static
        // and private fields are included, and a name declared at two levels appears twice. A null
        // object throws.
        Class clazz = object.getClass();
        List<Field> fieldList = new ArrayList<>();
        while (clazz != null) {
            fieldList.addAll(new ArrayList<>(Arrays.asList(clazz.getDeclaredFields())));
            clazz = clazz.getSuperclass();
        }
        Field[] fields = new Field[fieldList.size()];
        fieldList.toArray(fields);
        return fields;
    }

    /**
     * 从包含默认配置的开始索引到包含结束索引构建一个字符串。
     *
     * @param array
     *            要使用的数组，当前可能为空<code>null</code>
     * @param separator
     *            分隔符，当前可能为空<code>null</code>
     * @param startIndex
     *            第一个索引; 默认包含值
     * @param endIndex
     *            最后一个索引；独占值
     * @return 生成的字符串
     */
    public static String join(Object[] array, String separator, int startIndex, int endIndex) {
        if (array == null) {
            return null;
        }
        if (separator == null) {
            separator = "";
        }

        // endIndex - startIndex > 0: 所以输出不是空字符串
        int bufSize = (endIndex - startIndex);
        // An empty or reversed range, such as start 3 and end 3, gives "" before the array is
        // read.
        if (bufSize <= 0) {
            return "";
        }

        StringBuilder buf = newBuilder(bufSize);
        // Null elements add nothing but keep their separators: ["a", null, "c"] with "," over 0 to
        // 3 gives "a,,c". Indexes are not clamped, so a range outside the array throws
        // ArrayIndexOutOfBoundsException.
        for (int i = startIndex; i < endIndex; i++) {
            if (i > startIndex) {
                buf.append(separator);
            }
            if (array[i] != null) {
                buf.append(array[i]);
            }
        }
        return buf.toString();
    }

    private static StringBuilder newBuilder(int size) {
        return new StringBuilder(size * 16);
    }

    /**
     * Matching ignores case through regionMatches2. With cs "xABab" and search "ab", total is 4,
     * so positions 0 to 3 are tried and 1 is returned. A negative start becomes 0, and an empty
     * search returns start.
     */
    public static int indexOf(final CharSequence cs, final CharSequence searchChar, int start) {
        if (cs == null || searchChar == null) {
            return -1;
        }
        if (start < 0) {
            start = 0;
        }
        final int sz = cs.length();
        final int searchLen = searchChar.length();
        final int total = sz - searchLen + 1;
        if (start > total) {
            return -1;
        }
        if (searchLen == 0) {
            return start;
        }
        for (int i = start; i < total; i++) {
            if (regionMatches2(cs, true, i, searchChar, 0, searchLen)) {
                return i;
            }
        }
        return -1;
    }

    public static boolean regionMatches2(final CharSequence cs, final boolean ignoreCase, final int thisStart,
            final CharSequence substring, final int start, final int length) {
        if (cs instanceof String && substring instanceof String) {
            return ((String) cs).regionMatches(ignoreCase, thisStart, (String) substring, start, length);
        }
        int index1 = thisStart;
        int index2 = start;
        int tmpLen = length;

        // 不能直接返回，它需要一个控制长度的循环
        final int srcLen = cs.length() - thisStart;
        final int otherLen = substring.length() - start;

        // Negative offsets or length, or a region that runs past either sequence, give false
        // instead of throwing.
        if (thisStart < 0 || start < 0 || length < 0) {
            return false;
        }

        if (srcLen < length || otherLen < length) {
            return false;
        }

        while (tmpLen-- > 0) {
            final char c1 = cs.charAt(index1++);
            final char c2 = substring.charAt(index2++);

            if (c1 == c2) {
                continue;
            }

            if (!ignoreCase) {
                return false;
            }

            // Both case mappings are compared, as String.regionMatches does, since some characters
            // agree only under one of them.
            if (Character.toUpperCase(c1) != Character.toUpperCase(c2)
                    && Character.toLowerCase(c1) != Character.toLowerCase(c2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 使用对象序列化和反序列化实现List深拷贝
     * 序列化需要类实现 serializable 接口
     * 克隆值为null的对象，应该克隆后为null还是没有值的新对象？
     * 这个应该让调用者自己决定，因为再调用之前，调用者应该看到对象原本的样子？
     *
     * @param srcList
     * @return 如果克隆失败，为了简化调用者的操作，返回一个空的list避免npe
     */
    public static <T> List<T> deepCopy(List<T> srcList) {
        // Writes the whole list to bytes and reads it back, so every element and everything it
        // refers to must be Serializable. Any failure logs a warning and returns the immutable
        // Collections.emptyList(), which looks the same as a copy of an empty list.
        try {
            try (ByteArrayOutputStream outByteObject = new ByteArrayOutputStream();
                    ObjectOutputStream outObject = new ObjectOutputStream( outByteObject)){

                // 写入字节流
                outObject.writeObject(srcList);

                try(ByteArrayInputStream inByteObject = new ByteArrayInputStream(outByteObject.toByteArray());
                        ObjectInputStream inObject = new ObjectInputStream(inByteObject)) {
                    return  (List<T>) inObject.readObject();
                }

            }
        } catch (Exception e) {
            LOG.warn(e.getMessage());
            return Collections.emptyList();
        }
    }

    public static JSONObject cloneJsonObject(JSONObject originalJsonObject){
        // Null or empty input gives a new empty object. Otherwise the copy is made by writing JSON
        // text and parsing it, so nested objects and arrays become new instances.
        if(null == originalJsonObject || originalJsonObject.size()<=0){
            return new JSONObject();
        }
        return JSONObject.parseObject(originalJsonObject.toJSONString());
    }

}
