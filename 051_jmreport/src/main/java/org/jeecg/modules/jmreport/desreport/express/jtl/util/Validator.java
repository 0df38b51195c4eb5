/*
 * Static checks for emptiness and for values. All emptiness checks go through isNotEmpty, which
 * treats null, the string "undefined", empty strings, empty collections, empty maps and
 * zero-length arrays as empty. Its isBlank flag also trims strings first. isIn and isNotIn build
 * on isAllEmpty and isEqual.
 */
package org.jeecg.modules.jmreport.desreport.express.jtl.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class Validator {

    private static final Pattern PHONE_PATTERN = Pattern.compile("^1[3456789][0-9]{9}$");

    private static final Pattern EMAIL_PATTERN = Pattern.compile("^([a-z0-9A-Z]+[-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$");

    /**
     * A string equal to this counts as empty in all emptiness checks.
     */
    private static final String UNDEFINED_VALUE = "undefined";

    public static boolean allNotEmpty(final Object... objs) {
        // A null varargs array gives false, while an empty argument list skips the loop and
        // returns true.
        if (null == objs) {
            return false;
        }
        for (final Object obj : objs) {
            if (!isNotEmpty(obj, false)) {
                return false;
            }
        }
        return true;
    }

    public static boolean anyNotBlank(final Object... objs) {
        // Uses blank mode, so "  " counts as blank here but as non-empty in allNotEmpty and
        // isAllEmpty.
        return !isAllBlank(objs);
    }

    public static boolean isAllEmpty(final Object... objs) {
        if (null == objs) {
            return true;
        }
        for (final Object obj : objs) {
            if (isNotEmpty(obj, false)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isAllBlank(final Object... objs) {
        if (null == objs) {
            return true;
        }
        for (final Object obj : objs) {
            if (isNotEmpty(obj, true)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isNotEmpty(Object obj, final boolean isBlank) {
        if (null == obj) {
            return false;
        }
        if (obj instanceof String) {
            if (isBlank) {
                // Trimming happens before the "undefined" test, so in blank mode " undefined " is
                // empty as well.
                obj = StringUtils.trim((String) obj);
            }
            if (UNDEFINED_VALUE.equals(obj) || ((String) obj).isEmpty()) {
                return false;
            }
        }
        if (obj instanceof Collection) {
            if (((Collection<?>) obj).isEmpty()) {
                return false;
            }
        }
        if (obj instanceof Map) {
            if (((Map<?, ?>) obj).isEmpty()) {
                return false;
            }
        }
        // Arrays of any component type, primitive ones included, are measured through reflection;
        // any other non-null object counts as non-empty.
        if (obj.getClass().isArray()) {
            if (0 == Array.getLength(obj)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isPhone(final String str) {
        // Matches exactly 11 digits: a leading 1, a second digit from 3 to 9, then nine more. A
        // null input throws from the matcher.
        return PHONE_PATTERN.matcher(str).matches();
    }

    public static boolean isEmail(final String str) {
        return EMAIL_PATTERN.matcher(str).matches();
    }

    /**
     * BigDecimal parsing accepts forms such as "-1.5" and "1e3" but rejects surrounding spaces. A
     * null input also returns false, because the thrown exception is caught.
     */
    public static boolean isNumeric(final String value) {
        try {
            new BigDecimal(value).toString();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean greaterThan(final Number left, final Number right) {
        if (null == left || null == right) {
            throw new IllegalArgumentException("参数不能为空");
        }
        if (left.doubleValue() > right.doubleValue()) {
            return true;
        }
        return false;
    }

    public static boolean greaterOrEqual(final Number left, final Number right) {
        if (null == left || null == right) {
            throw new IllegalArgumentException("参数不能为空");
        }
        // Implemented as "not less than", so equal values return true.
        if (left.doubleValue() < right.doubleValue()) {
            return false;
        }
        return true;
    }

    public static boolean isEqual(final Object obj1, final Object obj2) {
        if (obj1 == null) {
            return obj2 == null;
        }
        return equalsNonNull(obj1, obj2);
    }

    public static boolean equalsNonNull(final Object obj1, final Object obj2) {
        // obj1 must be non-null; isEqual handles the null case before it delegates here.
        return obj1.equals(obj2);
    }

    @SafeVarargs
    public static <T> boolean isIn(final T t, final T... objs) {
        // the array itself is checked as a single value, not its elements
        if (!isAllEmpty(new Object[]{objs})) {
            // A null or zero-length objs counts as empty, so the loop is skipped and false is
            // returned. Otherwise each element is compared with isEqual, which lets t be null.
            for (Object obj : objs) {
                if (isEqual(t, obj)) {
                    return true;
                }
            }
        }
        return false;
    }

    @SafeVarargs
    public static <T> boolean isNotIn(final T t, final T... objs) {
        return !isIn(t, objs);
    }
}
