/*
 * Static helpers for formula widgets. They tell DATEADD date formulas from DATEIF-family ones and
 * format date results using the widget's print format. They also parse numeric results that may
 * carry a Chinese unit suffix, and display plain numbers with the configured unit appended. The
 * methods share only the regex, mode and unit constants and can be called in any order.
 */
package org.jeecg.modules.online.desform.util;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Month;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * 数据管理模块的公式处理工具。
 * <p>包括日期公式、时间格式判断以及公式数值格式化等逻辑。</p>
 */
@Slf4j
public final class DesformFormulaUtils {

    /**
     * 日期上限时间戳（10000 年 1 月 1 日零点，系统默认时区）。
     */
    public static final long MAX_EPOCH_MILLIS = LocalDate.of(10000, Month.JANUARY, 1)
            .atStartOfDay(ZoneId.systemDefault())
            .toInstant()
            .toEpochMilli();

    /** 数值公式的单位尾缀匹配规则。 */
    private static final Pattern NUMBER_WITH_UNIT_PATTERN = Pattern.compile(
            "^\\s*(-?\\d+(?:\\.\\d+)?)\\s*(年|月|天|小时|分钟)?\\s*$"
    );
    /** 判断公式结果是否适合追加单位后缀的正则。 */
    private static final Pattern NUMBER_PATTERN = Pattern.compile(
            "^-?\\d+(\\.\\d+)?$"
    );
    /**
     * Mode names are matched exactly, including case.
     */
    private static final List<String> DATE_FORMULA_MODES = Arrays.asList(
            "DATEIF", "NOW_DATEIF", "PAST_NOW_DATEIF"
    );
    /**
     * Maps datePrintUnit codes to display suffixes; "Y" and "y" both mean year, while case
     * separates "M" (month) from "m" (minute). Unknown codes get no suffix.
     */
    private static final Map<String, String> UNIT_SUFFIXES = Map.of(
            "Y", "年",
            "y", "年",
            "M", "月",
            "d", "天",
            "h", "小时",
            "m", "分钟"
    );

    private DesformFormulaUtils() {
    }

    /**
     * 判断组件是否为日期变更公式。
     */
    public static boolean isDateAddFormula(DesformWidget widget) {
        // The options type goes through String.valueOf, so a null type becomes "null" and fails
        // the check.
        return widget != null
                && widget.getType() == WidgetTypes.FORMULA
                && widget.getOptions() != null
                && "date".equals(String.valueOf(widget.getOptions().getType()))
                && "DATEADD".equals(widget.getOptions().getMode());
    }

    /**
     * 判断日期公式是否配置为时间格式。
     */
    public static boolean isTimeFormat(String datePrintFormat) {
        // Only these two exact patterns count as time formats.
        return "HH:mm".equals(datePrintFormat) || "HH:mm:ss".equals(datePrintFormat);
    }

    /**
     * 按组件配置的打印格式格式化日期公式结果。
     * <p>时间格式直接返回原值，日期格式兼容表单公式中常见的 Y/D 占位符。</p>
     */
    public static String formatDateResult(DesformWidget widget, Object value) {
        // Expects widget, options and value to be non-null.
        String datePrintFormat = widget.getOptions().getDatePrintFormat();
        if (isTimeFormat(datePrintFormat)) {
            // Time results are already display text and are returned as they are.
            return value.toString();
        }
        try {
            // A Number or numeric string is taken as epoch milliseconds; a non-numeric string
            // throws, and the catch returns the raw text.
            long timestamp = value instanceof Number
                    ? ((Number) value).longValue()
                    : Long.parseLong(value.toString());
            // Converts form-style letters, for example "YYYY-MM-DD" becomes "yyyy-MM-dd".
            String javaFormat = datePrintFormat.replace("Y", "y").replace("D", "d");
            return DateUtils.formatDate(new Date(timestamp), javaFormat);
        } catch (Exception e) {
            log.warn("日期公式结果格式化失败，field={}, value={}", widget.getModel(), value, e);
            return value.toString();
        }
    }

    /**
     * 解析带单位后缀的公式数字结果。
     * <p>例如“1年”会被解析为 1。</p>
     */
    public static BigDecimal parseNumber(Object value) {
        if (value == null) {
            return null;
        }

        // The whole text must match: " 3.5 天 " gives 3.5 and "-2" gives -2, but "1.5周" or "1e3"
        // give null. The unit itself is dropped.
        Matcher matcher = NUMBER_WITH_UNIT_PATTERN.matcher(value.toString());
        return matcher.matches()
                ? new BigDecimal(matcher.group(1))
                : null;
    }

    /**
     * 为公式数字结果按配置追加单位显示。
     */
    public static String formatNumberWithUnit(DesformOptions options, Object value) {
        // Values that oConvertUtils treats as empty give null.
        if (oConvertUtils.isEmpty(value)) {
            return null;
        }

        String text = value.toString();
        // Text that is not a plain number, such as text already carrying a unit, is returned
        // unchanged.
        if (!NUMBER_PATTERN.matcher(text).matches()) {
            return text;
        }

        // Falls back to "d" (days) when no unit is configured.
        String unit = oConvertUtils.getString(options.getDatePrintUnit(), "d");
        // For example, "2.50" with unit "h" gives "2.5小时". toPlainString keeps "100" from turning
        // into "1E+2" after stripTrailingZeros.
        return new BigDecimal(text).stripTrailingZeros().toPlainString()
                + oConvertUtils.getString(UNIT_SUFFIXES.get(unit), "");
    }

    /**
     * 判断组件是否为 DATEIF 类的日期公式。
     */
    public static boolean isDateFormula(DesformWidget widget) {
        // Same checks as isDateAddFormula, except that the mode must be one of the DATEIF-family
        // names.
        return widget != null
                && widget.getType() == WidgetTypes.FORMULA
                && widget.getOptions() != null
                && "date".equals(String.valueOf(widget.getOptions().getType()))
                && DATE_FORMULA_MODES.contains(widget.getOptions().getMode());
    }
}
