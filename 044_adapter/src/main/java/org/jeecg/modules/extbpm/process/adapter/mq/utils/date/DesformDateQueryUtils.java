/*
 * Turns date conditions of a designed form's query into period matches, and converts submitted
 * date values into their stored form. convertDateQuery parses the condition value with
 * detectDateFormat or as a millisecond timestamp. It then looks up the widget's stored and display
 * formats through the design form service, widens the date to a period with computePeriod, and
 * writes the bounds back with setQueryValues and formatRangeValues. convertDateFields walks the
 * submitted fields and replaces each date widget value with the result of convertStoreValue. The
 * class holds no state, and condition items and data objects are modified in place.
 */
package org.jeecg.modules.extbpm.process.adapter.mq.utils.date;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.jeecg.common.system.query.QueryRuleEnum;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.constant.WidgetTypes;
import org.jeecg.modules.online.desform.entity.DesignForm;
import org.jeecg.modules.online.desform.service.IDesignFormService;
import org.jeecg.modules.online.desform.util.DesformUtils;
import org.jeecg.modules.online.desform.vo.query.SuperQueryItem;
import org.jeecg.modules.online.desform.vo.widget.DesformOptions;
import org.jeecg.modules.online.desform.vo.widget.DesformWidget;

/**
 * 数字化表单日期条件通用处理工具
 * <p>
 * 日期条件值可为 yyyy-MM-dd / yyyy-MM-dd HH:mm:ss 等字符串或毫秒时间戳：
 * <ul>
 *   <li>组件为字符串存储格式（非时间戳模式）时，按存储格式生成时间段</li>
 *   <li>否则按毫秒时间戳生成时间段</li>
 * </ul>
 * 字符串存储格式的条件类型会被改写为输入框（input）。
 * <p>
 * 另外提供写入值转换能力：表单提交的日期字段（时间戳或字符串）按组件是否时间戳模式及 format
 * 配置转换为存储值。
 */
@Slf4j
public class DesformDateQueryUtils {

    /**
     * Private so the static helpers are never instantiated.
     */
    private DesformDateQueryUtils() {
    }

    /**
     * 尝试将日期条件转为时间段匹配，必要时直接改写条件项本身
     *
     * @param val      当前条件字段取值（值或区间）
     * @param item     条件项（原对象，可能被改写为输入框类型）
     * @param formKey  表单编码
     * @param valField 区间字段名（"beginVal"/"endVal"），单值时为 null
     * @return true 表示该字段按时间段处理（原条件已被改写），
     *         false 表示非日期字段、空值或条件值无法解析为日期
     */
    public static boolean convertDateQuery(Object val, SuperQueryItem item, String formKey, String valField) {
        // The type in the original JSON config takes precedence over the item's own type.
        String fieldType = item.getOriginalJson() != null ? item.getOriginalJson().getString("type") : item.getType();
        // Returning false here leaves the item untouched so the caller queries with the raw value.
        if (!WidgetTypes.DATE.getType().equals(fieldType) || ObjectUtils.isEmpty(val)) {
            return false;
        }
        // Stays null for timestamp values, so computePeriod then uses only the widget format's
        // precision.
        DateField valueUnit = null;
        String originalValue = val.toString().trim();
        // A seven-character value of form yyyy-MM yields format yyyy-MM and unit MONTH, so the
        // condition covers the whole month.
        String valueFormat = detectDateFormat(originalValue);
        java.util.Date date;
        try {
            if (valueFormat != null) {
                date = DateUtils.parseDate(originalValue, valueFormat);
                valueUnit = resolveDateUnit(valueFormat);
            } else {
                // 非字符串格式按数值毫秒时间戳处理
                date = new java.util.Date(Long.parseLong(originalValue));
            }
        } catch (Exception e) {
            log.warn("日期条件[{}] 条件值不是日期，按原值查询：{}", item.getField(), originalValue);
            return false;
        }
        // 存储格式（非时间戳模式）优先，其次为组件显示格式
        String strFormat = resolveStoredFormat(formKey, item.getField());
        // A null format (no dateFormat, no widget, or a failed lookup) gives second precision in
        // computePeriod. A yyyy-MM-dd storage format, as week and quarter formats are stored,
        // takes its period from the display format.
        String fieldFormat = strFormat != null && !"yyyy-MM-dd".equals(strFormat) ? strFormat : resolveDateFormat(item, formKey);
        java.util.Date[] period = computePeriod(date, fieldFormat, valueUnit);
        String begin;
        String end;
        // String storage mode formats both bounds in the stored format so they compare against
        // stored strings, and the item is switched to the input type.
        if (strFormat != null) {
            begin = DateUtils.formatDate(period[0], strFormat);
            end = DateUtils.formatDate(period[1], strFormat);
            // 字符串存储格式的条件改为输入框类型
            item.setType(WidgetTypes.INPUT.getType());
        } else {
            // Timestamp mode keeps the bounds as millisecond numbers in text form.
            begin = String.valueOf(period[0].getTime());
            end = String.valueOf(period[1].getTime());
        }
        log.info("日期条件[{}] 条件值：{}，时间段：{} ~ {}，组件格式：{}，字符串格式：{}",
                item.getField(), originalValue, begin, end, fieldFormat, strFormat);
        // The order matters: setQueryValues fills the bounds first, then formatRangeValues
        // converts any bound of a RANGE item that is still a raw timestamp, such as the other
        // bound of a range when only one side was set here.
        setQueryValues(item, begin, end, valField);
        if (strFormat != null) {
            formatRangeValues(item, strFormat);
        }
        return true;
    }

    /**
     * 获取日期组件的字符串存储格式（显式关闭时间戳模式时返回 format，缺省及周/季格式为 yyyy-MM-dd；否则返回 null）
     */
    public static String resolveStoredFormat(String formKey, String field) {
        // findWidget gives null on an empty form key or a failed lookup, which means null here.
        DesformWidget widget = findWidget(formKey, field);
        // Only an explicit FALSE counts as string storage; a null timestamp option is treated as
        // timestamp mode.
        if (widget != null && widget.getOptions() != null
                && Boolean.FALSE.equals(widget.getOptions().getTimestamp())) {
            String format = oConvertUtils.getString(widget.getOptions().getFormat(), "yyyy-MM-dd");
            // Week and quarter formats are stored as yyyy-MM-dd.
            return format.contains("Q") || format.contains("W") ? "yyyy-MM-dd" : format;
        }
        return null;
    }

    /**
     * 字符串格式的日期组件，将构造的区间值格式化为存储格式
     */
    public static void formatRangeValues(SuperQueryItem item, String strFormat) {
        // Only RANGE items are touched; other rules keep their values.
        if (item.getRule() == QueryRuleEnum.RANGE && !oConvertUtils.isEmpty(strFormat)) {
            item.setBeginVal(formatTimestamp(item.getBeginVal(), strFormat));
            item.setEndVal(formatTimestamp(item.getEndVal(), strFormat));
        }
    }

    /**
     * 将毫秒时间戳格式化为存储格式，非时间戳原样返回
     */
    private static String formatTimestamp(String val, String strFormat) {
        // The pattern needs at least ten digits with an optional minus, so a 13-digit millisecond
        // value is formatted, while a dashed date string or a short number is returned unchanged.
        if (oConvertUtils.isEmpty(val) || !val.trim().matches("-?\\d{10,}")) {
            return val;
        }
        return DateUtils.formatDate(new java.util.Date(Long.parseLong(val.trim())), strFormat);
    }

    /**
     * 表单提交数据的日期字段存储值转换
     * <p>
     * 按组件是否时间戳模式及 format 配置，将日期字段值（时间戳或字符串）转换为对应存储值后写回 data。
     * 非日期时间组件、空值、无法识别为日期的值均不做转换。
     *
     * @param data   表单提交的数据（会被原地修改）
     * @param formKey 表单编码（需与表单设计编码一致）
     * @param fields 需要处理的日期字段名集合
     */
    public static void convertDateFields(JSONObject data, String formKey, Collection<String> fields) {
        // Null data, an empty form key or no fields means nothing to convert.
        if (data == null || oConvertUtils.isEmpty(formKey) || fields == null || fields.isEmpty()) {
            return;
        }
        DesignForm designForm;
        try {
            // The design form is fetched once for all fields; a missing bean or a failed lookup
            // skips conversion entirely.
            IDesignFormService designFormService = SpringContextUtils.getBean(IDesignFormService.class);
            designForm = designFormService.getByCode(formKey);
        } catch (Exception e) {
            log.warn("获取表单设计失败，日期字段不做转换，formKey={}，{}", formKey, e.getMessage());
            return;
        }
        if (designForm == null) {
            return;
        }
        // Iterates over a copy of the field collection.
        for (String field : new ArrayList<>(fields)) {
            DesformWidget widget = DesformUtils.findWidget(designForm, field);
            // Fields without a widget or of a non-date widget type keep their submitted value.
            if (widget == null || widget.getType() != WidgetTypes.DATE) {
                continue;
            }
            Object value = data.get(field);
            Object storeValue = convertStoreValue(value, widget.getOptions());
            // A null result means the value is empty or not a date, so the original stays in data.
            if (storeValue != null) {
                log.info("日期字段[{}] 写入值转换：{} -> {}", field, value, storeValue);
                data.put(field, storeValue);
            }
        }
    }

    /**
     * 将表单日期值 value 按选项配置转换为存储值，无法识别为日期返回 null（保持原值）
     */
    private static Object convertStoreValue(Object value, DesformOptions options) {
        if (ObjectUtils.isEmpty(value)) {
            return null;
        }
        java.util.Date date;
        // Numbers are taken as epoch milliseconds.
        if (value instanceof Number) {
            date = new java.util.Date(((Number) value).longValue());
        } else if (value instanceof java.util.Date) {
            date = (java.util.Date) value;
        } else {
            String str = value.toString().trim();
            String valueFormat = detectDateFormat(str);
            try {
                // Same parsing as convertDateQuery: a recognised date string by its detected
                // format, otherwise a numeric millisecond string.
                date = valueFormat != null ? DateUtils.parseDate(str, valueFormat) : new java.util.Date(Long.parseLong(str));
            } catch (Exception e) {
                log.warn("日期字段写入值不是日期，保持原值：{}", str);
                return null;
            }
        }
        String format = options != null ? options.getFormat() : null;
        // Timestamp mode requires the option to be explicitly TRUE here; a null option falls
        // through to string mode.
        if (options != null && Boolean.TRUE.equals(options.getTimestamp())) {
            // 时间戳模式：取所填值对应精度段起始的毫秒时间戳
            return computePeriod(date, format, null)[0].getTime();
        }
        // 字符串模式：按组件格式格式化（周/季格式回退为标准日期格式）
        boolean weekOrQuarter = format != null && (format.contains("Q") || format.contains("W"));
        // An empty format, or a week or quarter format, is stored as yyyy-MM-dd.
        String strFormat = !oConvertUtils.isEmpty(format) && !weekOrQuarter ? format : "yyyy-MM-dd";
        return DateUtils.formatDate(date, strFormat);
    }

    /**
     * 根据字段名查找表单组件定义
     */
    private static DesformWidget findWidget(String formKey, String field) {
        // An empty form key returns null without calling the service.
        if (oConvertUtils.isEmpty(formKey)) {
            return null;
        }
        try {
            IDesignFormService designFormService = SpringContextUtils.getBean(IDesignFormService.class);
            // Any exception, including a missing bean or form, is logged and gives null.
            return DesformUtils.findWidget(designFormService.getByCode(formKey), field);
        } catch (Exception e) {
            log.warn("获取表单组件失败，formKey={}，field={}，{}", formKey, field, e.getMessage());
            return null;
        }
    }

    /**
     * 将计算得到的时间段写回条件项
     *
     * @param item     条件项
     * @param begin    时间段起始（字符串格式值或毫秒时间戳）
     * @param end      时间段结束
     * @param valField 区间字段名（"beginVal"/"endVal"），单值时为 null
     */
    public static void setQueryValues(SuperQueryItem item, String begin, String end, String valField) {
        // For a range bound only the matching side is set, begin for beginVal and end for endVal.
        if ("beginVal".equals(valField)) {
            item.setBeginVal(begin);
            return;
        }
        if ("endVal".equals(valField)) {
            item.setEndVal(end);
            return;
        }
        QueryRuleEnum rule = item.getRule();
        // Equality becomes a match on the whole period: EQ turns into RANGE and NE into NOT_RANGE,
        // with the single value cleared.
        if (QueryRuleEnum.EQ.equals(rule) || QueryRuleEnum.NE.equals(rule)) {
            // 等于/不等于转为区间匹配（等于→区间，不等于→不在区间）
            item.setVal(null);
            // Cleared above because the rule is now range based and reads only the bounds.
            item.setRule(QueryRuleEnum.EQ.equals(rule) ? QueryRuleEnum.RANGE : QueryRuleEnum.NOT_RANGE);
            item.setBeginVal(begin);
            item.setEndVal(end);
        } else if (QueryRuleEnum.GT.equals(rule) || QueryRuleEnum.LE.equals(rule)) {
            // 大于/小于等于取所在时间段的结束边界
            item.setVal(end);
        } else {
            // 其他规则取所在时间段的起始边界
            item.setVal(begin);
        }
    }

    /**
     * 计算日期所在的时间段，返回 [段起始, 段结束]
     *
     * @param date      条件值日期
     * @param format    组件显示格式（周/季优先级更高）
     * @param valueUnit 条件值自身精度，取其与组件格式中精度更低的一方
     */
    public static java.util.Date[] computePeriod(java.util.Date date, String format, DateField valueUnit) {
        // Quarter and week periods are detected by the letters Q and W in the display format.
        boolean quarter = format != null && format.contains("Q");
        boolean week = format != null && format.contains("W");
        // A quarter format wins unless the value itself has only year precision.
        if (quarter && valueUnit != DateField.YEAR) {
            return new java.util.Date[]{DateUtil.beginOfQuarter(date), DateUtil.endOfQuarter(date)};
        }
        // 条件值精度为年或月时不按周取段
        if (week && valueUnit != DateField.YEAR && valueUnit != DateField.MONTH) {
            return new java.util.Date[]{DateUtil.beginOfWeek(date), DateUtil.endOfWeek(date)};
        }
        // The coarser of the format unit and the value unit wins; DateField values follow Calendar
        // constants, where a lower number is coarser. With format yyyy-MM-dd HH:mm:ss (SECOND, 13)
        // and value unit MONTH (2), the unit becomes MONTH and the period spans the whole month.
        DateField unit = resolveDateUnit(format);
        if (valueUnit != null && valueUnit.getValue() < unit.getValue()) {
            unit = valueUnit;
        }
        // truncate gives the start of the unit and ceiling its end.
        return new java.util.Date[]{DateUtil.truncate(date, unit), DateUtil.ceiling(date, unit)};
    }

    /**
     * 解析条件字段日期组件显示格式：优先使用条件配置的 dateFormat，其次查表单设计的组件 format
     */
    public static String resolveDateFormat(SuperQueryItem item, String formKey) {
        // The condition's own dateFormat is used first.
        String format = item.getOriginalJson() != null ? item.getOriginalJson().getString("dateFormat") : null;
        if (oConvertUtils.isEmpty(format)) {
            try {
                // Falls back to the widget format of the design form; failures are logged and
                // leave the format null.
                IDesignFormService designFormService = SpringContextUtils.getBean(IDesignFormService.class);
                DesformWidget widget = DesformUtils.findWidget(designFormService.getByCode(formKey), item.getField());
                if (widget != null && widget.getOptions() != null) {
                    format = widget.getOptions().getFormat();
                }
            } catch (Exception e) {
                log.warn("获取日期组件格式失败，formKey={}，field={}，{}", formKey, item.getField(), e.getMessage());
            }
        }
        return format;
    }

    /**
     * 根据日期格式解析精度单位
     */
    public static DateField resolveDateUnit(String format) {
        // No format means second precision.
        if (oConvertUtils.isEmpty(format)) {
            return DateField.SECOND;
        }
        // Checked from finest to coarsest, and lowercase m (minute) before uppercase M (month). So
        // yyyy-MM-dd HH:mm gives MINUTE, yyyy-MM-dd gives DAY_OF_MONTH, yyyy-MM gives MONTH and
        // yyyy gives YEAR.
        if (format.contains("s")) {
            return DateField.SECOND;
        }
        if (format.contains("m")) {
            return DateField.MINUTE;
        }
        if (format.contains("H")) {
            return DateField.HOUR_OF_DAY;
        }
        if (format.contains("d")) {
            return DateField.DAY_OF_MONTH;
        }
        if (format.contains("M")) {
            return DateField.MONTH;
        }
        return DateField.YEAR;
    }

    /**
     * 识别日期字符串对应的格式，非日期字符串返回 null
     */
    public static String detectDateFormat(Object value) {
        // Non-string values give null, which callers treat as a millisecond timestamp.
        if (!(value instanceof String)) {
            return null;
        }
        String str = ((String) value).trim();
        // Accepts a four-digit year optionally followed, in order, by two-digit month, day, hour,
        // minute and second parts.
        if (!str.matches("\\d{4}(-\\d{2}(-\\d{2}( \\d{2}(:\\d{2}(:\\d{2})?)?)?)?)?")) {
            return null;
        }
        // Each accepted shape has its own length (4, 7, 10, 13, 16 or 19), so the length alone
        // picks the format.
        String[] formats = {"yyyy", "yyyy-MM", "yyyy-MM-dd", "yyyy-MM-dd HH", "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mm:ss"};
        for (String format : formats) {
            if (format.length() == str.length()) {
                return format;
            }
        }
        return null;
    }
}
