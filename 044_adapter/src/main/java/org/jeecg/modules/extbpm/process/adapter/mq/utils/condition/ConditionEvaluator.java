/*
 * Static predicates decide whether an actual form field value satisfies a branch condition value
 * given as a string, and each returns a Boolean. The ordering checks (less, greater, range) first
 * ask compareDates, which works only when one side is a 13-digit millisecond timestamp and the
 * other a recognizable date string. They then fall back to BigDecimal, and then to plain string
 * order. Equality and containsAny first flatten arrays, JSON array text and comma lists, then try
 * dates, exact decimals and finally string matching. Most negated variants invert their positive
 * counterpart, but isNotInRange and notContainsAny return false on missing input instead. The
 * class holds no mutable state.
 */
package org.jeecg.modules.extbpm.process.adapter.mq.utils.condition;

import com.alibaba.fastjson.JSONArray;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.base.support.bootstrap.ConditionBootstrap;

/**
 * 流程条件计算器
 * <p>
 * 支持日期比较、数值比较、省市区前缀匹配、包含与相等等条件判断。
 * </p>
 */
@Slf4j
public class ConditionEvaluator {
    /**
     * 时间戳正则表达式（13位数字）
     */
    private static final Pattern timestampPattern = Pattern.compile("^\\d{13}$");
    /**
     * 数值正则表达式（支持整数和小数）
     */
    private static final Pattern numericPattern = Pattern.compile("^-?\\d+(\\.\\d+)?$");
    /**
     * 日期时间正则表达式（支持多种日期时间格式）
     * 匹配：年[分隔符]月[可选分隔符][可选日][可选时][可选分][可选秒][可选毫秒][可选分隔符]
     */
    private static final Pattern dateTimePattern = Pattern.compile("^(\\d{4})\\D+(\\d{1,2})(?:\\D+(\\d{1,2}))?(?:\\D+(\\d{1,2}))?(?:\\D+(\\d{1,2}))?(?:\\D+(\\d{1,2}))?(?:\\.\\d{1,3})?\\D*$");
    /**
     * 日期格式数组（用于自动匹配格式）
     */
    private static final String[] DATE_FORMATS = {"yyyy-MM", "yyyy-MM-dd", "yyyy-MM-dd HH", "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mm:ss"};

    /**
     * 比较时间戳与日期时间字符串
     * <p>
     * 仅当一方为13位时间戳、另一方为可识别的日期时间字符串时按日期比较，否则返回 null 表示不是日期比较
     *
     * @param dateA 日期A，可以是时间戳或日期时间字符串
     * @param dateB 日期B，可以是时间戳或日期时间字符串
     * @return 如果成功比较，返回负数（A < B）、0（A == B）或正数（A > B）；如果不是日期比较返回 null
     */
    private static Integer compareDates(String dateA, String dateB) {
        // A null result means "not a date comparison" and makes callers fall back to numeric or
        // string logic; a non-null result compares two strings with the same layout.
        if (oConvertUtils.isEmpty(dateA) || oConvertUtils.isEmpty(dateB)) {
            return null;
        }

        // 统一转换为标准日期时间字符串进行比较
        String normalizedA;
        String normalizedB;

        // 处理A（可能是时间戳或日期字符串）
        if (timestampPattern.matcher(dateA).matches()) {
            // A是时间戳，需要转换为日期字符串
            // 类型不匹配检查：如果另一个参数不是日期格式，返回 null 表示不是日期比较
            String[] normalizedBResult = normalizeDate(dateB);
            // A timestamp against a non-date, or against another timestamp, is not compared as a
            // date, because 13 bare digits fail the date pattern.
            if (normalizedBResult == null) {
                return null;
            }
            // The timestamp is rendered at the other side's precision, so against a day-only
            // string only the day is compared and the time of day is dropped.
            normalizedA = formatTimestamp(dateA, normalizedBResult[1]);
            normalizedB = normalizedBResult[0];
        } else {
            // A是日期时间字符串，需要标准化
            String[] normalizedAResult = normalizeDate(dateA);
            // Two date strings are never compared as dates here: A must parse and B must be a
            // timestamp, otherwise the method returns null.
            if (normalizedAResult == null) {
                // dateA 不是有效的日期格式，不按日期比较
                return null;
            }
            normalizedA = normalizedAResult[0];

            // 处理B（必须是时间戳）
            if (timestampPattern.matcher(dateB).matches()) {
                // A是日期时间格式，B是时间戳，需要将B转换为日期时间格式
                // 使用A的格式来转换B
                normalizedB = formatTimestamp(dateB, normalizedAResult[1]);
            } else {
                // 两者都不是时间戳，不按日期比较
                return null;
            }
        }

        // Lexicographic order matches time order because both strings use zero-padded fields and
        // the same separators, for example month "03" sorts before "11".
        return normalizedA.compareTo(normalizedB);
    }

    /**
     * 将日期字符串标准化为统一格式
     * <p>
     * 支持的日期格式示例：
     * <ul>
     *   <li>YYYY/MM/DD</li>
     *   <li>YYYY/M/D</li>
     *   <li>YYYY-MM-DD</li>
     *   <li>YYYY-M-D</li>
     *   <li>YYYY/MM/D H</li>
     *   <li>YYYY/M/DD H</li>
     *   <li>YYYY/M/D HH:MM</li>
     *   <li>YYYY-MM-DD HH:MM:SS</li>
     *   <li>YYYY-M-D HH:MM</li>
     *   <li>YYYY-MM-D HH:MM:SS</li>
     *   <li>YYYY/M/D HH:MM:SS</li>
     *   <li>YYYY-M-DD HH:MM:SS</li>
     *   <li>YYYY-MM-DD HH:MM:SS.SSS</li>
     * </ul>
     *
     * @param dateStr 原始日期字符串
     * @return 标准化后的日期字符串和匹配的格式模式，如果无法识别返回 null
     */
    private static String[] normalizeDate(String dateStr) {
        // Group 1 is the four-digit year, and groups 2 to 6 are month, day, hour, minute and
        // second of one or two digits, separated by any non-digits. An optional fraction of up to
        // three digits and any trailing non-digits are accepted and discarded.
        Matcher matcher = dateTimePattern.matcher(dateStr.trim());
        if (!matcher.matches()) {
            return null;
        }

        StringBuilder normalized = new StringBuilder();
        // 年（必须存在）
        normalized.append(matcher.group(1));

        // 月（必须存在），统一补零
        // 日期格式：YYYY-MM-DD HH:MM:SS
        String[] separators = {"-", "-", " ", ":", ":"};
        // formatIndex counts the fields captured after the year, and the loop stops at the first
        // absent group.
        int formatIndex = 0;
        for (int i = 2; i <= 6; i++) {
            if (matcher.group(i) == null) {
                break;
            }
            String value = matcher.group(i);
            // One-digit fields are zero-padded and joined with "-", "-", " ", ":", ":", so a month
            // of 3 and a day of 5 become -03-05 whatever separators the input used.
            normalized.append(separators[i - 2]).append(value.length() == 1 ? "0" + value : value);
            formatIndex++;
        }

        // The pattern requires group 2, so formatIndex is at least 1 and DATE_FORMATS[formatIndex
        // - 1] is in range. One field gives yyyy-MM and five give yyyy-MM-dd HH:mm:ss, which is
        // the pattern that renders a timestamp in the same layout.
        return new String[]{normalized.toString(), DATE_FORMATS[formatIndex - 1]};
    }

    /**
     * 将时间戳转换为日期时间字符串
     *
     * @param timestamp 13位时间戳字符串
     * @param format    目标格式
     * @return 格式化后的日期时间字符串
     */
    private static String formatTimestamp(String timestamp, String format) {
        // SimpleDateFormat renders in the JVM default time zone, and creating a new instance per
        // call means no formatter is shared between threads.
        return new SimpleDateFormat(format).format(new Date(Long.parseLong(timestamp)));
    }

    /**
     * 判断是否使用 BigDecimal 进行十进制比较
     * <p>
     * 需要传入两个值来判断，避免在使用单个值时做出错误的判断（例如："3" 和 "3.0" 应该被认为是相等的）
     *
     * @param fieldValue  字段实际值对象
     * @param fieldValueA 字段实际值（字符串形式）
     * @param fieldValueB 条件值（字符串形式）
     * @return 如果两个值都可以解析为数字，且其中一个是数值类型或包含小数点，返回 true
     */
    private static boolean isDecimalComparison(Object fieldValue, String fieldValueA, String fieldValueB) {
        // "3" and "3.0" pass because one has a dot, and then compare equal as decimals. "3" and
        // "03" from a String field fail the third test and are compared as text, while the same
        // pair from an Integer field passes.
        return numericPattern.matcher(fieldValueA).matches() &&
                numericPattern.matcher(fieldValueB).matches() &&
                (fieldValue instanceof Number || fieldValueA.contains(".") || fieldValueB.contains("."));
    }

    /**
     * 将字段值转换为 JSONArray（如果是数组类型）
     *
     * @param fieldValue 字段实际值，可能是 JSONArray、Collection、数组或字符串
     * @return 如果是数组类型，返回 JSONArray；否则返回 null
     */
    private static JSONArray toJsonArray(Object fieldValue) {
        // Anything that is not array-like returns null, including text that looks like an array
        // but fails to parse, so callers treat it as a plain value.
        if (fieldValue instanceof JSONArray) {
            return (JSONArray) fieldValue;
        } else if (fieldValue instanceof Collection) {
            JSONArray jsonArray = new JSONArray();
            // Collections and Java arrays are copied element by element into a new JSONArray.
            jsonArray.addAll((Collection<?>) fieldValue);
            return jsonArray;
        } else if (fieldValue != null && fieldValue.getClass().isArray()) {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < Array.getLength(fieldValue); i++) {
                jsonArray.add(Array.get(fieldValue, i));
            }
            return jsonArray;
        } else if (fieldValue instanceof String) {
            String str = ((String) fieldValue).trim();
            if (str.startsWith("[") && str.endsWith("]")) {
                try {
                    return JSONArray.parseArray(str);
                } catch (Exception e) {
                    // 不是有效的 JSON 数组，当作普通字符串处理
                    log.debug("实际值不是JSON数组，按字符串比较：{}", str);
                }
            }
        }
        return null;
    }

    /**
     * Y大于等于A且小于等于B
     * 支持日期比较，优先尝试日期比较，如果都无法识别为日期则使用数字比较
     */
    public static Boolean isInRange(Object fieldValue, String fieldValueOther) {
        // ConditionBootstrap.init() runs before any check, as it does in isLessOrEqual.
        ConditionBootstrap.init();
        if (fieldValue == null) {
            return false;
        }
        if (oConvertUtils.isEmpty(fieldValueOther)) {
            return false;
        }
        // String.split drops trailing empty strings. "10,20" checks both bounds, "10," yields one
        // part and means at least 10, and ",20" yields an empty first part and means at most 20.
        // "," yields no parts and returns false, and any parts after the second are ignored.
        String[] arr = fieldValueOther.split(",");
        if (arr.length == 0) {
            return false;
        }
        if (arr.length == 1) {
            return isGreaterOrEqual(fieldValue, arr[0]);
        }
        String fieldValueA = arr[0];
        String fieldValueB = arr[1];
        if (oConvertUtils.isNotEmpty(fieldValueA) && oConvertUtils.isEmpty(fieldValueB)) {
            return isGreaterOrEqual(fieldValue, fieldValueA);
        }
        if (oConvertUtils.isEmpty(fieldValueA) && oConvertUtils.isNotEmpty(fieldValueB)) {
            return isLessOrEqual(fieldValue, fieldValueB);
        }
        // Both bounds are inclusive, and each bound goes through the date, decimal and string
        // cascade on its own.
        return isLessOrEqual(fieldValue, fieldValueB) && isGreaterOrEqual(fieldValue, fieldValueA);
    }

    /**
     * Y大于等于A且小于等于B 的相反条件
     */
    public static Boolean isNotInRange(Object fieldValue, String fieldValueOther) {
        // A null field or an empty range returns false instead of the inverse of isInRange, so a
        // missing value satisfies neither the range nor its negation.
        if (fieldValue == null) {
            return false;
        }
        if (oConvertUtils.isEmpty(fieldValueOther)) {
            return false;
        }
        return !isInRange(fieldValue, fieldValueOther);
    }

    /**
     * 字段值不为空就走这个条件
     */
    public static Boolean isNotEmpty(Object fieldValue, String fieldValueOther) {
        return !isEmpty(fieldValue, fieldValueOther);
    }

    /**
     * 字段值为空就走这个条件
     */
    public static Boolean isEmpty(Object fieldValue, String fieldValueOther) {
        // The condition value is ignored: null, an empty string and anything whose text is "[]",
        // such as an empty JSON array, count as empty.
        if (fieldValue == null) {
            return true;
        }
        if (fieldValue.toString().length() == 0) {
            return true;
        }
        if ("[]".equals(fieldValue.toString())) {
            return true;
        }
        return false;
    }

    /**
     * 小于等于
     * 支持日期比较，优先尝试日期比较，如果都无法识别为日期则使用数字比较
     */
    public static Boolean isLessOrEqual(Object fieldValue, String fieldValueOther) {
        ConditionBootstrap.init();
        // An empty value on either side gives false, never an error.
        if (oConvertUtils.isEmpty(fieldValue)) {
            return false;
        }
        String fieldValueA = fieldValue.toString();
        if (oConvertUtils.isEmpty(fieldValueOther)) {
            return false;
        }
        // 优先尝试日期比较
        Integer dateResult = compareDates(fieldValueA, fieldValueOther);
        if (dateResult != null) {
            // 日期比较成功，dateResult <= 0 表示 fieldValueA <= fieldValueOther
            return dateResult <= 0;
        }
        // 日期比较失败，使用数字比较
        try {
            // Comparing as decimals makes "10" <= "9" false, whereas plain string order would make
            // it true.
            BigDecimal dbData = new BigDecimal(fieldValueA);
            BigDecimal ruleData = new BigDecimal(fieldValueOther);
            // 调用compareTo方法比较大小，小于返回-1，等于返回0，大于返回1
            return dbData.compareTo(ruleData) <= 0;
        } catch (Exception e) {
            // 极端情况下 不是数值和时间比较 就按照字符比较
            log.warn("大小比较转换数值报错,{},{}", fieldValueA, fieldValueOther);
            // Reached when either side is not a number; for example "abc" <= "abd" is true by
            // character order.
            int c = fieldValueA.compareTo(fieldValueOther);
            return c <= 0;
        }
    }

    /**
     * 小于
     * 支持日期比较，优先尝试日期比较，如果都无法识别为日期则使用数字比较
     */
    public static Boolean isLessThan(Object fieldValue, String fieldValueOther) {
        // Same cascade as isLessOrEqual with a strict test at each stage, so equal values give
        // false.
        if (oConvertUtils.isEmpty(fieldValue)) {
            return false;
        }
        String fieldValueA = fieldValue.toString();
        if (oConvertUtils.isEmpty(fieldValueOther)) {
            return false;
        }
        // 优先尝试日期比较
        Integer dateResult = compareDates(fieldValueA, fieldValueOther);
        if (dateResult != null) {
            // 日期比较成功，dateResult < 0 表示 fieldValueA < fieldValueOther
            return dateResult < 0;
        }
        // 日期比较失败，使用数字比较
        try {
            BigDecimal dbData = new BigDecimal(fieldValueA);
            BigDecimal ruleData = new BigDecimal(fieldValueOther);
            // 调用compareTo方法比较大小，小于返回-1，等于返回0，大于返回1
            return dbData.compareTo(ruleData) < 0;
        } catch (Exception e) {
            // 极端情况下 不是数值和时间比较 就按照字符比较
            log.warn("大小比较转换数值报错,{},{}", fieldValueA, fieldValueOther);
            int c = fieldValueA.compareTo(fieldValueOther);
            return c < 0;
        }
    }

    /**
     * 大于等于
     * 支持日期比较，优先尝试日期比较，如果都无法识别为日期则使用数字比较
     */
    public static Boolean isGreaterOrEqual(Object fieldValue, String fieldValueOther) {
        // Same cascade with >=; for an Integer 5 against "5.0", the decimal stage finds them equal
        // and returns true.
        if (oConvertUtils.isEmpty(fieldValue)) {
            return false;
        }
        String fieldValueA = fieldValue.toString();
        if (oConvertUtils.isEmpty(fieldValueOther)) {
            return false;
        }
        // 优先尝试日期比较
        Integer dateResult = compareDates(fieldValueA, fieldValueOther);
        if (dateResult != null) {
            // 日期比较成功，dateResult >= 0 表示 fieldValueA >= fieldValueOther
            return dateResult >= 0;
        }
        // 日期比较失败，使用数字比较
        try {
            BigDecimal dbData = new BigDecimal(fieldValueA);
            BigDecimal ruleData = new BigDecimal(fieldValueOther);
            // 调用compareTo方法比较大小，小于返回-1，等于返回0，大于返回1
            return dbData.compareTo(ruleData) >= 0;
        } catch (Exception e) {
            // 极端情况下 不是数值和时间比较 就按照字符比较
            log.warn("大小比较转换数值报错,{},{}", fieldValueA, fieldValueOther);
            int c = fieldValueA.compareTo(fieldValueOther);
            return c >= 0;
        }
    }

    /**
     * 大于
     * 支持日期比较，优先尝试日期比较，如果都无法识别为日期则使用数字比较
     */
    public static Boolean isGreaterThan(Object fieldValue, String fieldValueOther) {
        // Strict counterpart of isGreaterOrEqual; values that fail every parse fall back to
        // String.compareTo, where "b" > "a" is true.
        if (oConvertUtils.isEmpty(fieldValue)) {
            return false;
        }
        String fieldValueA = fieldValue.toString();
        if (oConvertUtils.isEmpty(fieldValueOther)) {
            return false;
        }
        // 优先尝试日期比较
        Integer dateResult = compareDates(fieldValueA, fieldValueOther);
        if (dateResult != null) {
            // 日期比较成功，dateResult > 0 表示 fieldValueA > fieldValueOther
            return dateResult > 0;
        }
        // 日期比较失败，使用数字比较
        try {
            BigDecimal dbData = new BigDecimal(fieldValueA);
            BigDecimal ruleData = new BigDecimal(fieldValueOther);
            // 调用compareTo方法比较大小，小于返回-1，等于返回0，大于返回1
            return dbData.compareTo(ruleData) > 0;
        } catch (Exception e) {
            // 极端情况下 不是数值和时间比较 就按照字符比较
            log.warn("大小比较转换数值报错,{},{}", fieldValueA, fieldValueOther);
            int c = fieldValueA.compareTo(fieldValueOther);
            return c > 0;
        }
    }

    /**
     * 不相等
     */
    public static Boolean isNotEqual(Object fieldValue, String fieldValueOther) {
        // A pure inversion, so a null field against an empty condition counts as equal and
        // therefore gives false here.
        return !isEqual(fieldValue, fieldValueOther);
    }

    /**
     * 相等
     * 支持单选、多选、JSONArray 的灵活比较，支持时间戳与日期比较，支持精确类型数值比较
     *
     * @param fieldValue      字段实际值，可能是 JSONArray（多选）、Collection、数组或字符串（单选）
     * @param fieldValueOther 条件值，可能是 JSON 字符串数组格式 ["a","b","c"] 或逗号分隔字符串 "a,b,c"
     */
    public static Boolean isEqual(Object fieldValue, String fieldValueOther) {
        // A null field equals only an empty condition.
        if (fieldValue == null) {
            if (oConvertUtils.isEmpty(fieldValueOther)) {
                return true;
            }
            return false;
        }

        // 将字段值转换为字符串，支持单选、多选
        String fieldValueA = "";
        // 检查是否是数组类型
        JSONArray jsonArray = toJsonArray(fieldValue);
        if (jsonArray != null) {
            // A multi-select ["a","b"] becomes "a,b", a single element is used as it is, and an
            // empty array leaves "".
            if (jsonArray.size() > 1) {
                // 多选场景：将数组转换为逗号分隔的字符串进行比较
                List<String> listString = JSONArray.parseArray(jsonArray.toString(), String.class);
                fieldValueA = String.join(",", listString);
            } else if (jsonArray.size() > 0) {
                // 只有一个元素，使用第一个元素的值（单选场景）
                fieldValueA = jsonArray.getString(0);
            }
        } else {
            // 普通字段值，转换为字符串（单选场景）
            fieldValueA = fieldValue.toString();
        }

        // 处理条件值为空的情况
        if (oConvertUtils.isEmpty(fieldValueOther)) {
            // An empty condition matches only an empty actual value, including an empty array.
            if (oConvertUtils.isEmpty(fieldValueA)) {
                return true;
            }
            return false;
        }

        // 将条件值转换为字符串进行比较，支持 JSON 数组格式 ["a","b","c"] 和逗号分隔字符串 "a,b,c"
        String fieldValueB = fieldValueOther;
        // A JSON array condition such as ["a","b"] is joined to "a,b" so it lines up with a
        // flattened multi-select; a plain comma list is used unchanged.
        if (fieldValueOther.startsWith("[") && fieldValueOther.endsWith("]")) {
            // JSON 字符串数组格式，如 ["a", "b", "c"]
            List<String> lst = JSONArray.parseArray(fieldValueOther, String.class);
            fieldValueB = String.join(",", lst);
        }
        // 逗号分隔字符串格式，直接使用，无需转换

        // 优先尝试日期比较
        Integer dateResult = compareDates(fieldValueA, fieldValueB);
        if (dateResult != null) {
            // 日期比较成功，dateResult == 0 表示 fieldValueA == fieldValueB
            return dateResult == 0;
        }

        // 日期比较失败，检查是否是精确的十进制比较
        if (isDecimalComparison(fieldValue, fieldValueA, fieldValueB)) {
            // 使用 BigDecimal 比较（用于浮点数值）
            BigDecimal decimalA = new BigDecimal(fieldValueA);
            BigDecimal decimalB = new BigDecimal(fieldValueB);
            // compareTo ignores scale, so 3 equals 3.00; both sides already matched the numeric
            // pattern, so the constructors above cannot throw.
            return decimalA.compareTo(decimalB) == 0;
        }

        // 普通字符串比较
        return oConvertUtils.equalityOfStringArrays(fieldValueA, fieldValueB);
    }

    /**
     * 判断a是否是b开头
     * 字符串的开头位置必须有b
     */
    public static Boolean startsWith(Object fieldValue, String fieldValueOther) {
        if (fieldValue == null) {
            return false;
        }
        String fieldValueA = fieldValue.toString();
        if (fieldValueOther == null) {
            return false;
        }
        // A null on either side gives false, while an empty prefix matches any non-null value
        // because String.startsWith("") is true.
        return fieldValueA.startsWith(fieldValueOther);
    }

    /**
     * 判断 fieldValue 是否以 fieldValueOther 中任意一个值（逗号分隔）开头。
     * 用于"省市区属于"条件，fieldValueOther 存储为逗号分隔的区域 code 前缀列表。
     *
     * @param fieldValue      表单实际值（省市区编码）
     * @param fieldValueOther 条件设置的逗号分隔前缀列表
     */
    public static Boolean startsWithAnyCode(Object fieldValue, String fieldValueOther) {
        // An empty field or condition gives false. Prefixes are trimmed and blank ones skipped, so
        // field 330106 with condition "11, 33" matches on "33".
        if (oConvertUtils.isEmpty(fieldValue) || oConvertUtils.isEmpty(fieldValueOther)) {
            return false;
        }
        String fieldValueA = fieldValue.toString();
        for (String prefix : fieldValueOther.split(",")) {
            prefix = prefix.trim();
            if (!prefix.isEmpty() && fieldValueA.startsWith(prefix)) {
                log.info("【省市区属于】实际值:{}，条件值:{}，命中前缀:{}", fieldValueA, fieldValueOther, prefix);
                return true;
            }
        }
        log.info("【省市区属于】实际值:{}，条件值:{}，未命中", fieldValueA, fieldValueOther);
        return false;
    }

    /**
     * 判断a是否是b结尾
     * 字符串的末尾位置必须有b
     */
    public static Boolean endsWith(Object fieldValue, String fieldValueOther) {
        if (fieldValue == null) {
            return false;
        }
        String fieldValueA = fieldValue.toString();
        if (fieldValueOther == null) {
            return false;
        }
        // An empty suffix matches any non-null value.
        return fieldValueA.endsWith(fieldValueOther);
    }

    /**
     * 判断fieldValue是否包含fieldValueOther
     */
    public static Boolean contains(Object fieldValue, String fieldValueOther) {
        if (fieldValue == null) {
            return false;
        }
        String fieldValueA = fieldValue.toString();
        if (fieldValueOther == null) {
            return false;
        }
        // Substring test on the value's text; an empty condition is contained in every value and
        // yields true.
        return fieldValueA.indexOf(fieldValueOther) >= 0;
    }

    /**
     * 不包含任意一个
     */
    public static Boolean notContainsAny(Object fieldValue, String fieldValueOther) {
        // A null condition gives false rather than the inverse of containsAny.
        if (fieldValueOther == null) {
            return false;
        }
        return !containsAny(fieldValue, fieldValueOther);
    }

    /**
     * 包含任意一个
     */
    public static Boolean containsAny(Object fieldValue, String fieldValueOther) {
        if (fieldValue == null) {
            return false;
        }
        // A value that is not an array becomes a one-element array holding its text.
        JSONArray jsonArrayA = toJsonArray(fieldValue);
        if (jsonArrayA == null) {
            jsonArrayA = new JSONArray();
            String fieldValueA = fieldValue.toString();
            jsonArrayA.add(fieldValueA);
        }

        if (fieldValueOther == null) {
            return false;
        }
        JSONArray jsonArrayB = new JSONArray();
        // JSON array text is parsed; any other text is split on commas without trimming, so "a, b"
        // yields "b" with a leading space.
        if (fieldValueOther.startsWith("[") && fieldValueOther.endsWith("]")) {
            jsonArrayB = JSONArray.parseArray(fieldValueOther);
        } else {
            String[] arr = fieldValueOther.split(",");
            for (String jsonToken : arr) {
                jsonArrayB.add(jsonToken);
            }
        }
        boolean matched = false;
        // 判断jsonArrayB中有一个跟jsonArrayA相同
        for (int i = 0; i < jsonArrayA.size(); i++) {
            String itemA = jsonArrayA.getString(i);
            for (int j = 0; j < jsonArrayB.size(); j++) {
                String itemB = jsonArrayB.getString(j);
                // Equal text sets matched; break leaves only the inner loop, so the outer loop
                // keeps running but cannot clear the result.
                if (itemA != null && itemA.equals(itemB)) {
                    matched = true;
                    break;
                }
                // A Number field is used itself for the decimal check, so Integer 5 matches "5.00"
                // even though the texts differ.
                Object originalValue = fieldValue instanceof Number ? fieldValue : jsonArrayA.get(i);
                if (itemA != null && itemB != null && isDecimalComparison(originalValue, itemA, itemB)
                        && new BigDecimal(itemA).compareTo(new BigDecimal(itemB)) == 0) {
                    matched = true;
                    break;
                }
            }
        }
        return matched;
    }

}
