package org.jeecg.modules.extbpm.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import lombok.Generated;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateMatchUtil {

    @Generated
    private static final Logger log = LoggerFactory.getLogger(DateMatchUtil.class);

    /**
     * 语义日期比较：根据 actualValue 和 expectedValue 的格式自动判断精度
     *
     * <p>比较策略（按 expectedValue 格式自动选择）：
     * <ul>
     *   <li>yyyy → 按年比较</li>
     *   <li>yyyy-MM / yyyy/MM → 按年月比较</li>
     *   <li>yyyy-W周 / yyyy/W周 → 按周比较</li>
     *   <li>yyyy-Q* / yyyy/Q* → 按季度比较</li>
     *   <li>yyyy-MM-dd / yyyy/MM/dd → 按天比较</li>
     *   <li>有时间信息 → 精确时间戳比较</li>
     * </ul>
     *
     * @param actualValue  实际值
     * @param expectedValue 期望值
     * @return true 表示语义匹配
     */
    public static boolean matchesDateSemantic(String actualValue, String expectedValue) {
        try {
            long actualTs = parseTimestamp(actualValue);
            
            // 按年比较
            if (isYearOnly(expectedValue)) {
                int actualYear = extractYear(actualTs);
                int expectedYear = Integer.parseInt(expectedValue.trim());
                boolean result = actualYear == expectedYear;
                log.debug("【日期语义-按年比较】actualValue={} expectedValue={} result={}", actualValue, expectedValue, result);
                return result;
            }
            
            // 按年月比较
            if (isYearMonth(expectedValue)) {
                int[] actualYm = extractYearMonth(actualTs);
                String[] expectedParts = expectedValue.trim().split("[-/]");
                boolean result = actualYm[0] == Integer.parseInt(expectedParts[0]) &&
                                 actualYm[1] == Integer.parseInt(expectedParts[1]);
                log.debug("【日期语义-按年月比较】actualValue={} expectedValue={} result={}", actualValue, expectedValue, result);
                return result;
            }
            
            // 按周比较
            if (isYearWeek(expectedValue)) {
                boolean result = isInWeek(actualTs, expectedValue.trim());
                log.debug("【日期语义-按周比较】actualValue={} expectedValue={} result={}", actualValue, expectedValue, result);
                return result;
            }
            
            // 按季度比较
            if (isYearQuarter(expectedValue)) {
                boolean result = isInQuarter(actualTs, expectedValue.trim());
                log.debug("【日期语义-按季度比较】actualValue={} expectedValue={} result={}", actualValue, expectedValue, result);
                return result;
            }
            
            // 按天比较（如果期望值是或实际值是日期格式）
            long expectedTs = parseTimestamp(expectedValue);
            boolean expectedIsDateOnly = isFullDate(expectedValue);
            boolean actualIsDateOnly = isFullDate(actualValue) || isStartOfDay(actualTs);
            
            if (expectedIsDateOnly || actualIsDateOnly) {
                long offsetMs = TimeZone.getDefault().getOffset(actualTs);
                long actualDay = (actualTs + offsetMs) / 86400000L;
                long expectedDay = (expectedTs + offsetMs) / 86400000L;
                boolean result = actualDay == expectedDay;
                log.debug("【日期语义-按天比较】actualValue={} expectedValue={} result={}", actualValue, expectedValue, result);
                return result;
            }
            
            // 精确时间戳比较
            boolean result = actualTs == expectedTs;
            log.debug("【日期语义-精确比较】actualValue={} expectedValue={} result={}", actualValue, expectedValue, result);
            return result;
            
        } catch (Exception e) {
            log.debug("【日期语义比较】解析失败，跳过日期兜底比较: actualValue={}, expectedValue={}, msg={}", actualValue, expectedValue, e.getMessage());
            return false;
        }
    }

    /**
     * 时间戳比较
     *
     * @param actualValue   左值（业务实际值）
     * @param expectedValue 右值（期望值）
     * @param operator      比较操作符：gt / lt / gte / lte / eq
     * @return <0 表示小于, 0 表示等于, >0 表示大于
     */
    public static int compareTimestamp(String actualValue, String expectedValue, String operator) {
        // 步骤1: 解析 actualValue 和 expectedValue 为毫秒数
        try {
            long actualTimestamp = parseTimestamp(actualValue);

            // expectedValue 支持 10 位、13 位时间戳、日期字符串
            DateRange expectedRange = resolveRange(expectedValue);

            if (expectedRange.isSinglePoint()) {
                return Long.compare(actualTimestamp, expectedRange.getStart());
            }

            String op = operator == null ? "" : operator.toLowerCase();
            switch (op) {
                case "gt":
                case "greater_than":
                    return actualTimestamp > expectedRange.getEnd() ? 1 : -1;
                case "gte":
                case "greater_than_or_equal":
                    return actualTimestamp >= expectedRange.getStart() ? 1 : -1;
                case "lt":
                case "less_than":
                    return actualTimestamp < expectedRange.getStart() ? -1 : 1;
                case "lte":
                case "less_than_or_equal":
                    return actualTimestamp <= expectedRange.getEnd() ? -1 : 1;
                case "eq":
                case "equals":
                    return actualTimestamp >= expectedRange.getStart() &&
                            actualTimestamp <= expectedRange.getEnd() ? 0 : (actualTimestamp < expectedRange.getStart() ? -1 : 1);
                default:
                    return Long.compare(actualTimestamp, expectedRange.getStart());
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("时间戳比较失败: actualValue=" + actualValue + ", expectedValue=" + expectedValue, e);
        }
    }

    /**
     * 智能解析时间戳，支持毫秒时间戳、秒级时间戳和日期字符串
     */
    public static long parseTimestamp(String value) throws Exception {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("值不能为空");
        }

        String trimmed = value.trim();

        // 步骤1: 尝试解析为毫秒时间戳（10 位为秒，13 位为毫秒）
        if (trimmed.matches("^\\d{10}$") || trimmed.matches("^\\d{13}$")) {
            try {
                return parseMillisTimestamp(trimmed);
            } catch (Exception e) {
                log.debug("时间戳解析失败，尝试日期字符串解析: {}", trimmed);
            }
        }

        // 步骤2: 尝试解析为日期字符串
        try {
            return parseDateString(trimmed);
        } catch (Exception e) {
            log.debug("日期字符串解析失败: {}", trimmed);

            // 步骤3: 如果包含数字，尝试直接提取数字作为时间戳
            if (trimmed.matches(".*\\d+.*")) {
                String digitOnly = trimmed.replaceAll("[^\\d]", "");
                if (digitOnly.length() == 10 || digitOnly.length() == 13) {
                    try {
                        return parseMillisTimestamp(digitOnly);
                    } catch (Exception e2) {
                        log.debug("提取数字时间戳解析失败: {}", digitOnly);
                    }
                }
            }
        }

        // 步骤4: 如果都失败，抛出异常
        throw new IllegalArgumentException("无法解析的时间格式: " + value);
    }

    /**
     * 解析毫秒时间戳，支持10位秒级时间戳和13位毫秒时间戳
     */
    public static long parseMillisTimestamp(String timestampStr) throws NumberFormatException {
        if (timestampStr == null || timestampStr.trim().isEmpty()) {
            throw new NumberFormatException("时间戳字符串不能为空");
        }

        String trimmed = timestampStr.trim();
        long timestamp = Long.parseLong(trimmed);

        // 根据长度判断是秒级还是毫秒级时间戳
        if (trimmed.length() == 10) {
            timestamp *= 1000L;
        } else if (trimmed.length() != 13) {
            throw new NumberFormatException("不支持的时间戳格式，长度应为10位或13位: " + timestampStr);
        }

        if (timestamp < 0 || timestamp > 4102444800000L) {
            throw new NumberFormatException("时间戳超出合理范围: " + timestampStr);
        }

        return timestamp;
    }

    /**
     * 尝试多种常见日期格式进行解析，任一格式成功即返回
     */
    public static long parseDateString(String dateStr) throws IllegalArgumentException {
        // 尝试的日期格式数组
        String[] dateFormats = {
                "yyyy-MM-dd HH:mm:ss",      // 标准格式 (2025-12-01 00:00:00)
                "yyyy-MM-dd'T'HH:mm:ss",    // ISO日期时间格式 (2025-12-01T00:00:00)
                "yyyy-MM-dd HH:mm",         // 无秒格式 (2025-12-01 00:00)
                "yyyy-MM-dd'T'HH:mm",       // ISO无秒格式 (2025-12-01T00:00)
                "yyyy-MM-dd",               // ISO日期格式 (2025-12-01)
                "yyyy/MM/dd HH:mm:ss",        // 斜杠分隔 (2025/12/01 00:00:00)
                "yyyy/MM/dd HH:mm",           // 斜杠分隔无秒 (2025/12/01 00:00)
                "yyyy/MM/dd",                 // 斜杠分隔日期 (2025/12/01)
                "yyyy-MM",                     // 年月格式 (2025-12)
                "yyyy/MM",                     // 斜杠年月格式 (2025/12)
                "yyyy",                       // 年份格式 (2025)
                "MM/dd/yyyy HH:mm:ss",       // 美式日期格式
                "MM/dd/yyyy",                // 美式日期格式
                "dd-MM-yyyy HH:mm:ss",       // 欧式日期格式
                "dd-MM-yyyy",                // 欧式日期格式
                "dd/MM/yyyy HH:mm:ss",       // 欧式日期格式
                "dd/MM/yyyy",                // 欧式日期格式
                "HH:mm:ss",                  // 仅时间格式
                "HH:mm"                      // 仅时分格式
        };

        for (String format : dateFormats) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(format);
                sdf.setLenient(false); // 严格模式解析
                Date date = sdf.parse(dateStr);
                return date.getTime();
            } catch (Exception e) {
                // 继续尝试下一个格式
                continue;
            }
        }

        // 尝试处理特殊格式：周格式 yyyy-W 或 yyyy-W周
        if (isYearWeek(dateStr)) {
            try {
                String[] parts = dateStr.trim().split("[-/]");
                int year = Integer.parseInt(parts[0]);
                int week = Integer.parseInt(parts[1].replaceAll("周$", ""));
                Calendar cal = weekStartCalendar(year, week);
                return cal.getTimeInMillis();
            } catch (Exception e) {
                log.debug("周格式解析失败: {}", dateStr);
            }
        }

        // 尝试处理特殊格式：季度格式 yyyy-Q*
        if (isYearQuarter(dateStr)) {
            try {
                String[] parts = dateStr.trim().split("[-/]");
                int year = Integer.parseInt(parts[0]);
                int quarter = Integer.parseInt(parts[1].substring(1));
                Calendar cal = Calendar.getInstance();
                cal.setLenient(false);
                cal.set(year, (quarter - 1) * 3, 1, 0, 0, 0);
                cal.set(Calendar.MILLISECOND, 0);
                return cal.getTimeInMillis();
            } catch (Exception e) {
                log.debug("季度格式解析失败: {}", dateStr);
            }
        }

        throw new IllegalArgumentException("无法解析日期格式: " + dateStr);
    }

    // ========== 日期语义判断方法 ==========

    /**
     * 判断字符串是否为日期相关格式（已扩展支持周和季度）
     */
    public static boolean isDateLike(String value) {
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        String trimmed = value.trim();

        // yyyy
        if (trimmed.matches("^\\d{4}$")) {
            return true;
        }

        // yyyy-MM 或 yyyy/MM
        if (trimmed.matches("^\\d{4}[-/]\\d{1,2}$")) {
            return true;
        }

        // yyyy-W 或 yyyy-W周 (周)
        if (trimmed.matches("^\\d{4}[-/]\\d{1,2}周?$")) {
            return true;
        }

        // yyyy-Q* 或 yyyy/Q* (季度)
        if (trimmed.matches("^\\d{4}[-/][Qq]\\d$")) {
            return true;
        }

        // yyyy-MM-dd 或 yyyy/MM/dd
        if (trimmed.matches("^\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}$")) {
            return true;
        }

        // yyyy-MM-dd HH:mm:ss 或 yyyy-MM-dd HH:mm
        if (trimmed.matches("^\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}[T ]\\d{2}:\\d{2}(:\\d{2})?$")) {
            return true;
        }

        // 10 位或 13 位时间戳
        if (trimmed.matches("^\\d{10}$") || trimmed.matches("^\\d{13}$")) {
            return true;
        }

        return false;
    }

    /**
     * 判断字符串是否为单独年份（yyyy）
     */
    public static boolean isYearOnly(String value) {
        if (value == null) return false;
        return value.trim().matches("^\\d{4}$");
    }

    /**
     * 判断字符串是否为年月格式（yyyy-MM 或 yyyy/MM）
     */
    public static boolean isYearMonth(String value) {
        if (value == null) return false;
        return value.trim().matches("^\\d{4}[-/]\\d{1,2}$");
    }

    /**
     * 判断字符串是否为年周格式（yyyy-W 或 yyyy-W周）
     */
    public static boolean isYearWeek(String value) {
        if (value == null) return false;
        return value.trim().matches("^\\d{4}[-/]\\d{1,2}周?$");
    }

    /**
     * 判断字符串是否为年季度格式（yyyy-Q* 或 yyyy-q*）
     */
    public static boolean isYearQuarter(String value) {
        if (value == null) return false;
        return value.trim().matches("^\\d{4}[-/][Qq]\\d$");
    }

    /**
     * 判断字符串是否为完整年月日格式（yyyy-MM-dd 或 yyyy/MM/dd）
     */
    public static boolean isFullDate(String value) {
        if (value == null) return false;
        String trimmed = value.trim();
        return trimmed.matches("^\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}$");
    }

    /**
     * 判断时间戳是否为当天开始时刻（00:00:00.000）
     */
    private static boolean isStartOfDay(long timestampMs) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestampMs);
        return cal.get(Calendar.HOUR_OF_DAY) == 0 &&
               cal.get(Calendar.MINUTE) == 0 &&
               cal.get(Calendar.SECOND) == 0 &&
               cal.get(Calendar.MILLISECOND) == 0;
    }

    /**
     * 从毫秒时间戳中提取年份
     */
    private static int extractYear(long timestampMs) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestampMs);
        return cal.get(Calendar.YEAR);
    }

    /**
     * 从毫秒时间戳中提取年月（返回 [年, 月] 双元素数组，月从1开始）
     */
    private static int[] extractYearMonth(long timestampMs) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestampMs);
        return new int[]{cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1};
    }

    /**
     * 根据日期字符串解析出时间范围（支持年/年月/周/季度区间或精确时间点）
     */
    private static DateRange resolveRange(String dateValue) throws Exception {
        String trimmed = dateValue == null ? "" : dateValue.trim();

        // 10 位和 13 位时间戳按单点时间处理
        if (trimmed.matches("^\\d{10}$") || trimmed.matches("^\\d{13}$")) {
            long ts = parseMillisTimestamp(trimmed);
            return new DateRange(ts, ts, true);
        }

        Calendar startCal = Calendar.getInstance();
        startCal.setLenient(false);
        Calendar endCal = Calendar.getInstance();
        endCal.setLenient(false);

        // 年份区间（例如 2024 表示 2024-01-01 到 2024-12-31）
        if (isYearOnly(trimmed)) {
            int year = Integer.parseInt(trimmed);
            startCal.set(year, Calendar.JANUARY, 1, 0, 0, 0);
            startCal.set(Calendar.MILLISECOND, 0);
            endCal.set(year, Calendar.DECEMBER, 31, 23, 59, 59);
            endCal.set(Calendar.MILLISECOND, 999);
            return new DateRange(startCal.getTimeInMillis(), endCal.getTimeInMillis(), false);
        }

        // 年月区间（例如 2024-06 表示 2024-06-01 到 2024-06-30）
        if (isYearMonth(trimmed)) {
            String[] parts = trimmed.split("[-/]");
            int year = Integer.parseInt(parts[0]);
            int month = Integer.parseInt(parts[1]) - 1;
            startCal.set(year, month, 1, 0, 0, 0);
            startCal.set(Calendar.MILLISECOND, 0);
            endCal.set(year, month, startCal.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59);
            endCal.set(Calendar.MILLISECOND, 999);
            return new DateRange(startCal.getTimeInMillis(), endCal.getTimeInMillis(), false);
        }

        // 周区间（例如 2024-34周）
        if (isYearWeek(trimmed)) {
            String[] parts = trimmed.split("[-/]");
            int year = Integer.parseInt(parts[0]);
            String weekStr = parts[1].replaceAll("周$", "");
            int week = Integer.parseInt(weekStr);
            Calendar weekStart = weekStartCalendar(year, week);
            Calendar weekEnd = (Calendar) weekStart.clone();
            weekEnd.add(Calendar.DAY_OF_WEEK, 6);
            weekEnd.set(Calendar.HOUR_OF_DAY, 23);
            weekEnd.set(Calendar.MINUTE, 59);
            weekEnd.set(Calendar.SECOND, 59);
            weekEnd.set(Calendar.MILLISECOND, 999);
            return new DateRange(weekStart.getTimeInMillis(), weekEnd.getTimeInMillis(), false);
        }

        // 季度区间（例如 2024-Q1 或 2024-q4）
        if (isYearQuarter(trimmed)) {
            String[] parts = trimmed.split("[-/]");
            int year = Integer.parseInt(parts[0]);
            int quarter = Integer.parseInt(parts[1].substring(1));
            int startMonth = (quarter - 1) * 3;
            int endMonth = startMonth + 2;
            startCal.set(year, startMonth, 1, 0, 0, 0);
            startCal.set(Calendar.MILLISECOND, 0);
            // 季度末日取结束月份的最大天数
            endCal.set(year, endMonth, 1, 23, 59, 59);
            endCal.set(Calendar.DAY_OF_MONTH, endCal.getActualMaximum(Calendar.DAY_OF_MONTH));
            endCal.set(Calendar.MILLISECOND, 999);
            return new DateRange(startCal.getTimeInMillis(), endCal.getTimeInMillis(), false);
        }

        // 其他可解析为时间点的格式，按单点处理
        long ts = parseTimestamp(trimmed);
        return new DateRange(ts, ts, true);
    }

    /**
     * 获取某年某周的周首日零点日历
     */
    private static Calendar weekStartCalendar(int year, int week) {
        Calendar cal = Calendar.getInstance();
        cal.setLenient(false);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.WEEK_OF_YEAR, week);
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /**
     * 检查时间戳是否在指定周内
     */
    private static boolean isInWeek(long timestampMs, String weekValue) {
        String[] parts = weekValue.split("[-/]");
        int year = Integer.parseInt(parts[0]);
        int week = Integer.parseInt(parts[1].replaceAll("周$", ""));
        Calendar weekStart = weekStartCalendar(year, week);
        Calendar weekEnd = (Calendar) weekStart.clone();
        weekEnd.add(Calendar.DAY_OF_WEEK, 6);
        weekEnd.set(Calendar.HOUR_OF_DAY, 23);
        weekEnd.set(Calendar.MINUTE, 59);
        weekEnd.set(Calendar.SECOND, 59);
        weekEnd.set(Calendar.MILLISECOND, 999);
        return timestampMs >= weekStart.getTimeInMillis() && timestampMs <= weekEnd.getTimeInMillis();
    }

    /**
     * 检查时间戳是否在指定季度内
     */
    private static boolean isInQuarter(long timestampMs, String quarterValue) {
        String[] parts = quarterValue.split("[-/]");
        int year = Integer.parseInt(parts[0]);
        int quarter = Integer.parseInt(parts[1].substring(1));
        int startMonth = (quarter - 1) * 3;
        int endMonth = startMonth + 2;
        Calendar startCal = Calendar.getInstance();
        startCal.setLenient(false);
        startCal.set(year, startMonth, 1, 0, 0, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        Calendar endCal = Calendar.getInstance();
        endCal.setLenient(false);
        // 季度末日取结束月份的最大天数
        endCal.set(year, endMonth, 1, 23, 59, 59);
        endCal.set(Calendar.DAY_OF_MONTH, endCal.getActualMaximum(Calendar.DAY_OF_MONTH));
        endCal.set(Calendar.MILLISECOND, 999);
        return timestampMs >= startCal.getTimeInMillis() && timestampMs <= endCal.getTimeInMillis();
    }

    private static class DateRange {
        private final long start;
        private final long end;
        private final boolean singlePoint;

        public DateRange(long start, long end, boolean singlePoint) {
            this.start = start;
            this.end = end;
            this.singlePoint = singlePoint;
        }

        public long getStart() {
            return start;
        }

        public long getEnd() {
            return end;
        }

        public boolean isSinglePoint() {
            return singlePoint;
        }
    }
}
