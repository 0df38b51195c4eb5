/*
 * Static helpers for empty checks, text-to-number conversion, name casing, list and value
 * comparison, random codes and copying. getString, getInt and getDouble first ask isEmpty, so
 * null, blank text and the text "null" all yield the caller's default before any parsing. Parse
 * failures are caught and also yield that default, so these getters never throw
 * NumberFormatException. The only shared state is one SecureRandom, which randomGen reads.
 */
package org.jeecg.common.util;

import com.alibaba.fastjson.JSONArray;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Conversions and empty checks that the parts use everywhere.
 */
public class oConvertUtils {

    /**
     * SecureRandom instances are thread-safe, so one instance serves every caller.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Null, "", "null" (any case), an empty string after trim, an empty collection, map or array. */
    public static boolean isEmpty(Object object) {
        if (object == null) {
            return true;
        }
        // Any CharSequence is trimmed first: "  NULL " and "   " are both empty, while "0" is not.
        if (object instanceof CharSequence) {
            String s = object.toString().trim();
            return s.isEmpty() || "null".equalsIgnoreCase(s);
        }
        if (object instanceof Collection) {
            return ((Collection<?>) object).isEmpty();
        }
        if (object instanceof Map) {
            return ((Map<?, ?>) object).isEmpty();
        }
        // Array.getLength measures primitive arrays such as int[] as well as object arrays.
        if (object.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(object) == 0;
        }
        // Any other value counts as present, including 0 and Boolean.FALSE.
        return false;
    }

    public static boolean isNotEmpty(Object object) {
        return !isEmpty(object);
    }

    public static boolean isObjectEmpty(Object object) {
        return isEmpty(object);
    }

    public static boolean isObjectNotEmpty(Object object) {
        return !isEmpty(object);
    }

    public static boolean listIsNotEmpty(Collection<?> list) {
        return list != null && !list.isEmpty();
    }

    public static boolean isEmptyIterable(Iterable<?> it) {
        return it == null || !it.iterator().hasNext();
    }

    public static int getCollectionSize(Collection<?> c) {
        return c == null ? 0 : c.size();
    }

    public static String getString(Object s) {
        return getString(s, "");
    }

    public static String getString(Object s, String defval) {
        return isEmpty(s) ? defval : s.toString().trim();
    }

    public static int getInt(String s, int defval) {
        if (isEmpty(s)) {
            return defval;
        }
        try {
            // Only whole numbers parse here: "12.5" falls to defval, unlike the Object overload.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defval;
        }
    }

    public static int getInt(String s) {
        return getInt(s, 0);
    }

    public static Integer getInt(Object object, Integer defval) {
        if (isEmpty(object)) {
            return defval;
        }
        try {
            // BigDecimal accepts decimals and exponents and intValue drops the fraction: "12.7"
            // gives 12 and "1e2" gives 100.
            return new BigDecimal(object.toString().trim()).intValue();
        } catch (NumberFormatException e) {
            return defval;
        }
    }

    public static Integer getInt(Object object) {
        return getInt(object, null);
    }

    public static Integer getInteger(String s, Integer defval) {
        // The cast selects the Object overload, so a null default comes back as null rather than
        // being unboxed, and decimal text is truncated.
        return getInt((Object) s, defval);
    }

    public static double getDouble(Object s, double defval) {
        if (isEmpty(s)) {
            return defval;
        }
        try {
            return Double.parseDouble(s.toString().trim());
        } catch (NumberFormatException e) {
            return defval;
        }
    }

    /** A new id (the same kind MyBatis-Plus assigns). */
    public static String id() {
        return IdWorker.getIdStr();
    }

    /** The next value of a numeric code: "0041" becomes "0042"; empty becomes "1". */
    public static String addOne(Object code) {
        if (isEmpty(code)) {
            return "1";
        }
        String s = code.toString().trim();
        // A code that is not an integer makes BigInteger throw NumberFormatException to the
        // caller.
        String next = new BigInteger(s).add(BigInteger.ONE).toString();
        // Zero padding keeps the width: "0041" becomes 42, padded with two zeros to "0042". "999"
        // gives "1000", which is longer and is not padded.
        if (next.length() < s.length()) {
            next = "0".repeat(s.length() - next.length()) + next;
        }
        return next;
    }

    /** userName -> user_name. */
    public static String camelToUnderline(String para) {
        // Text under three characters is only lowercased, so "aB" gives "ab".
        if (para == null || para.length() < 3) {
            return para == null ? null : para.toLowerCase();
        }
        StringBuilder sb = new StringBuilder();
        for (char c : para.toCharArray()) {
            // Each capital gets an underscore, including a leading one: "UserName" gives
            // "_user_name".
            if (Character.isUpperCase(c)) {
                sb.append('_').append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** user_name -> userName. */
    public static String camelName(String name) {
        if (name == null || name.isEmpty()) {
            return "";
        }
        if (!name.contains("_")) {
            // Without an underscore, every letter after the first is lowercased too, so "UserName"
            // gives "username".
            return name.substring(0, 1).toLowerCase() + name.substring(1).toLowerCase();
        }
        StringBuilder sb = new StringBuilder();
        for (String part : name.split("_")) {
            // Empty pieces from leading or doubled underscores are skipped: "_user__name" gives
            // "userName".
            if (part.isEmpty()) {
                continue;
            }
            if (sb.length() == 0) {
                sb.append(part.toLowerCase());
            } else {
                sb.append(part.substring(0, 1).toUpperCase()).append(part.substring(1).toLowerCase());
            }
        }
        return sb.toString();
    }

    public static JSONArray list2JSONArray(List<String> list) {
        JSONArray array = new JSONArray();
        if (list != null) {
            array.addAll(list);
        }
        return array;
    }

    /** True when every element of the first list is in the second. */
    public static boolean isAllInList(List<?> list, List<?> in) {
        return list != null && in != null && in.containsAll(list);
    }

    /** True when both lists hold the same elements. */
    public static boolean isEqList(List<?> a, List<?> b) {
        // Sizes must match and each list must contain the other; order is ignored.
        return a != null && b != null && a.size() == b.size() && a.containsAll(b) && b.containsAll(a);
    }

    /** True when two comma-separated texts hold the same values, in any order. */
    public static boolean equalityOfStringArrays(String a, String b) {
        if (a == null || b == null) {
            return a == b;
        }
        // Values are not trimmed, so "a,b" and "b, a" differ. Trailing empty values are dropped by
        // split, so "a,b," equals "b,a".
        String[] x = a.split(",");
        String[] y = b.split(",");
        Arrays.sort(x);
        Arrays.sort(y);
        return Arrays.equals(x, y);
    }

    public static boolean isEqual(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean isIn(String s, String... values) {
        return s != null && values != null && Arrays.asList(values).contains(s);
    }

    public static boolean isIn(String s, Collection<String> values) {
        return s != null && values != null && values.contains(s);
    }

    /** True when one of the values is in the array. */
    public static boolean isArrayIn(String[] array, String[] values) {
        if (array == null || values == null) {
            return false;
        }
        List<String> list = Arrays.asList(array);
        return Arrays.stream(values).anyMatch(list::contains);
    }

    /** True when one of the values is in the JSON array. */
    public static boolean isJsonArrayIn(JSONArray array, String[] values) {
        if (array == null || values == null) {
            return false;
        }
        // Elements are compared by their text, so the number 5 in the JSON array matches the value
        // "5".
        return Arrays.stream(values).anyMatch(v -> array.stream().anyMatch(o -> o != null && v.equals(o.toString())));
    }

    public static String randomGen(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        // A length of zero or less gives "".
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /** A URL-encoded text, decoded as UTF-8. */
    public static String decodeString(String s) {
        // URLDecoder turns "+" into a space and throws IllegalArgumentException on a malformed "%"
        // escape.
        return s == null ? null : URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** Bytes to megabytes, two decimals. */
    public static Double calculateFileSizeToMb(Long size) {
        // The result is rounded half up to two places: 1,500,000 bytes / 1,048,576 gives 1.43, and
        // null gives 0.0.
        return BigDecimal.valueOf(size == null ? 0 : size).divide(BigDecimal.valueOf(1024L * 1024L), 2, RoundingMode.HALF_UP).doubleValue();
    }

    /** A deep copy through serialisation. */
    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T deepCopy(T object) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Closing the object stream flushes it, so the byte array holds the whole graph before
            // it is read back.
            try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
                out.writeObject(object);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()))) {
                // Every object reachable from the argument must be Serializable. A null argument
                // is written and read back as null.
                return (T) in.readObject();
            }
        } catch (Exception e) {
            // Any serialisation or class-loading failure reaches the caller as an unchecked
            // IllegalStateException that wraps the cause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stand-in for the decoder of the strings that the project keeps encoded in its files (the
     * process module's service account, the form designer's keys); that decoding belongs to the
     * project's encrypted classes, which are not part of this code base. It decodes none: every
     * call ends in an {@link IllegalStateException}.
     */
    public static String decodeBase64Str(String encoded) {
        throw new IllegalStateException("the project's encoded strings are not decoded in this code base");
    }
}
