/*
 * Builds a MyBatis-Plus query from an entity used as a search form plus the request's parameter
 * map. initQueryWrapper collects the entity's persistent fields once and uses that map three
 * times: per-field ranges and values, then ordering, then one bracketed super-query group, so
 * request names that are not fields never become columns. Each condition passes through
 * addEasyQuery, which maps a QueryRuleEnum to a wrapper call. convert turns request text into the
 * field's Java type so that comparisons bind typed values. The system-variable helpers are
 * separate: they substitute logged-in user data into rule and SQL texts.
 */
package org.jeecg.common.system.query;

import com.alibaba.fastjson.JSON;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import lombok.extern.slf4j.Slf4j;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.SqlInjectionUtil;
import org.jeecg.common.util.oConvertUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a list request into a MyBatis-Plus {@link QueryWrapper}: the entity's filled fields
 * (equals; a text with {@code *} is a like; a comma-separated text is an in-list), the ranges
 * {@code field_begin}/{@code field_end}, the order {@code column}/{@code order}, and the super
 * query {@code superQueryParams}/{@code superQueryMatchType}. Only the entity's own fields become
 * columns; every value is bound as a parameter.
 */
@Slf4j
public class QueryGenerator {

    /**
     * Appended to a field name to form its range parameters, e.g. createTime_begin and
     * createTime_end.
     */
    public static final String BEGIN = "_begin";
    public static final String END = "_end";
    private static final String STAR = "*";
    private static final String COMMA = ",";
    private static final String ORDER_COLUMN = "column";
    private static final String ORDER_TYPE = "order";
    private static final String ORDER_TYPE_ASC = "asc";
    private static final String SUPER_QUERY_PARAMS = "superQueryParams";
    private static final String SUPER_QUERY_MATCH_TYPE = "superQueryMatchType";
    /**
     * Sorting by a field's dictionary-label column is mapped back to the field itself, so it sorts
     * by the stored code.
     */
    private static final String DICT_TEXT_SUFFIX = "_dictText";
    /**
     * Field used for the default newest-first order when the request names no sort column.
     */
    private static final String CREATE_TIME = "createTime";

    /**
     * Throws on a null search object, since its class is read first; the fields are walked
     * subclass first, in declaration order.
     */
    public static <T> QueryWrapper<T> initQueryWrapper(T searchObj, Map<String, String[]> parameterMap) {
        QueryWrapper<T> queryWrapper = new QueryWrapper<>();
        Map<String, Field> fields = entityFields(searchObj.getClass());
        for (Map.Entry<String, Field> e : fields.entrySet()) {
            String name = e.getKey();
            Field field = e.getValue();
            String column = columnOf(field);
            // Ranges are added before the value check, so a range applies even when the entity's
            // field is empty.
            addRange(queryWrapper, column, field.getType(), param(parameterMap, name + BEGIN), param(parameterMap, name + END));
            Object value;
            try {
                // entityFields has already made every field accessible, so this read normally
                // succeeds.
                value = field.get(searchObj);
            } catch (IllegalAccessException ex) {
                continue;
            }
            if (oConvertUtils.isEmpty(value)) {
                continue;
            }
            if (value instanceof String) {
                // Text values are trimmed, so " abc " matches as "abc".
                addTextCondition(queryWrapper, column, ((String) value).trim());
            } else {
                queryWrapper.eq(column, value);
            }
        }
        // Ordering is added before the super query, and the super query ends up as a single AND-ed
        // group after the field conditions.
        addOrder(queryWrapper, fields, parameterMap);
        addSuperQuery(queryWrapper, fields, parameterMap);
        return queryWrapper;
    }

    /**
     * Matches #{name} with optional spaces inside the braces; group 1 is the name, so "#{ sysDate
     * }" yields sysDate.
     */
    private static final Pattern SYSTEM_VARIABLE = Pattern.compile("#\\{\\s*(\\w+)\\s*\\}");

    /** A rule value with its system variables (#{sysUserCode}, #{sysDate}, ...) replaced by their values. */
    public static String getSqlRuleValue(String value) {
        return replaceSystemVariables(value, false);
    }

    /**
     * An SQL text with its system variables replaced; quotes in the values are doubled so that a
     * value stays inside the quotes the SQL puts around it.
     */
    public static String convertSystemVariables(String sql) {
        return replaceSystemVariables(sql, true);
    }

    private static String replaceSystemVariables(String text, boolean sql) {
        // Texts without "#{" are returned as they are, without running the regex.
        if (text == null || !text.contains("#{")) {
            return text;
        }
        Matcher m = SYSTEM_VARIABLE.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String v = oConvertUtils.getString(JwtUtil.getUserSystemData(m.group(1), null));
            // quoteReplacement keeps $ or \ inside a value from being read as group references; in
            // SQL mode O'Neil becomes O''Neil.
            m.appendReplacement(sb, Matcher.quoteReplacement(sql ? v.replace("'", "''") : v));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** Adds one condition of the given rule on a column. */
    public static void addEasyQuery(QueryWrapper<?> queryWrapper, String column, QueryRuleEnum rule, Object value) {
        if (rule == null || column == null) {
            return;
        }
        // Empty values add nothing, except for EMPTY and NOT_EMPTY, which need no value.
        if (rule != QueryRuleEnum.EMPTY && rule != QueryRuleEnum.NOT_EMPTY && oConvertUtils.isEmpty(value)) {
            return;
        }
        // Unlike the value, which is bound, the column text goes into the SQL itself; it is passed
        // to SqlInjectionUtil first.
        SqlInjectionUtil.getSqlInjectField(column);
        switch (rule) {
            case GT: queryWrapper.gt(column, value); break;
            case GE: queryWrapper.ge(column, value); break;
            case LT: queryWrapper.lt(column, value); break;
            case LE: queryWrapper.le(column, value); break;
            case NE: queryWrapper.ne(column, value); break;
            // The value is split on commas as it stands, so "a,b" gives [a, b], while "a, b" keeps
            // the leading space in " b".
            case IN: queryWrapper.in(column, asList(value)); break;
            case NOT_IN: queryWrapper.notIn(column, asList(value)); break;
            case LIKE: queryWrapper.like(column, value); break;
            case NOT_LIKE: queryWrapper.notLike(column, value); break;
            case LEFT_LIKE: queryWrapper.likeLeft(column, value); break;
            case RIGHT_LIKE: queryWrapper.likeRight(column, value); break;
            // Wrapped in and(...) so the null-or-empty pair stays in its own parentheses when the
            // outer group joins with OR.
            case EMPTY: queryWrapper.and(w -> w.isNull(column).or().eq(column, "")); break;
            case NOT_EMPTY: queryWrapper.and(w -> w.isNotNull(column).ne(column, "")); break;
            // EQ, together with every rule that has no case of its own above (for example RANGE or
            // NOT_LEFT_LIKE), ends up as equality.
            default: queryWrapper.eq(column, value);
        }
    }

    private static void addTextCondition(QueryWrapper<?> queryWrapper, String column, String value) {
        boolean starts = value.startsWith(STAR);
        // The length check means a lone "*" counts only as a leading star, so "*" and "**" both
        // leave an empty core and add nothing.
        boolean ends = value.endsWith(STAR) && value.length() > 1;
        if (starts || ends) {
            String core = value.substring(starts ? 1 : 0, value.length() - (ends ? 1 : 0));
            if (core.isEmpty()) {
                return;
            }
            // "*abc*" becomes LIKE abc, "*abc" LEFT_LIKE (ending in abc), and "abc*" RIGHT_LIKE
            // (starting with abc).
            addEasyQuery(queryWrapper, column, starts && ends ? QueryRuleEnum.LIKE
                    : starts ? QueryRuleEnum.LEFT_LIKE : QueryRuleEnum.RIGHT_LIKE, core);
        } else if (value.contains(COMMA)) {
            // Only text without stars gets here, so "a,b" becomes IN (a, b).
            addEasyQuery(queryWrapper, column, QueryRuleEnum.IN, value);
        } else {
            queryWrapper.eq(column, value);
        }
    }

    private static void addRange(QueryWrapper<?> queryWrapper, String column, Class<?> type, String begin, String end) {
        if (oConvertUtils.isNotEmpty(begin)) {
            // begin is inclusive from the start of its day and end inclusive to 23:59:59 of its
            // day when the text is date-only.
            queryWrapper.ge(column, convert(type, begin.trim(), false));
        }
        if (oConvertUtils.isNotEmpty(end)) {
            queryWrapper.le(column, convert(type, end.trim(), true));
        }
    }

    private static void addOrder(QueryWrapper<?> queryWrapper, Map<String, Field> fields, Map<String, String[]> parameterMap) {
        String column = param(parameterMap, ORDER_COLUMN);
        String order = param(parameterMap, ORDER_TYPE);
        // With no column parameter, the order parameter is ignored; entities with a createTime
        // field sort newest first, and others get no order.
        if (oConvertUtils.isEmpty(column)) {
            if (fields.containsKey(CREATE_TIME)) {
                queryWrapper.orderByDesc(columnOf(fields.get(CREATE_TIME)));
            }
            return;
        }
        // The direction defaults to desc, and anything other than asc, in any case, sorts
        // descending; one direction applies to every listed column.
        boolean asc = ORDER_TYPE_ASC.equalsIgnoreCase(SqlInjectionUtil.getSqlInjectOrderType(oConvertUtils.getString(order, "desc")));
        // column=name_dictText,age sorts by name then age; names that are not entity fields are
        // skipped.
        for (String name : column.split(COMMA)) {
            name = name.trim();
            if (name.endsWith(DICT_TEXT_SUFFIX)) {
                name = name.substring(0, name.length() - DICT_TEXT_SUFFIX.length());
            }
            Field field = fields.get(name);
            if (field == null) {
                continue;
            }
            queryWrapper.orderBy(true, asc, columnOf(field));
        }
    }

    private static void addSuperQuery(QueryWrapper<?> queryWrapper, Map<String, Field> fields, Map<String, String[]> parameterMap) {
        String params = param(parameterMap, SUPER_QUERY_PARAMS);
        if (oConvertUtils.isEmpty(params)) {
            return;
        }
        // Text that starts with "[" is taken as JSON; anything else is assumed to be URL-encoded
        // JSON and decoded as UTF-8 first.
        String json = params.trim().startsWith("[") ? params : URLDecoder.decode(params, StandardCharsets.UTF_8);
        List<QueryCondition> conditions = JSON.parseArray(json, QueryCondition.class);
        // A missing or unknown match type counts as AND.
        MatchTypeEnum matchType = MatchTypeEnum.getByValue(param(parameterMap, SUPER_QUERY_MATCH_TYPE));
        boolean or = matchType == MatchTypeEnum.OR;
        // Unusable conditions are removed before the group is built, so if all are dropped the
        // query gets no empty bracket group.
        conditions.removeIf(c -> {
            QueryRuleEnum rule = QueryRuleEnum.getByValue(c.getRule());
            return c.getField() == null || !fields.containsKey(c.getField()) || rule == null
                    || (rule != QueryRuleEnum.EMPTY && rule != QueryRuleEnum.NOT_EMPTY && oConvertUtils.isEmpty(c.getVal()));
        });
        if (conditions.isEmpty()) {
            return;
        }
        queryWrapper.and(w -> {
            for (int i = 0; i < conditions.size(); i++) {
                QueryCondition c = conditions.get(i);
                Field field = fields.get(c.getField());
                QueryRuleEnum rule = QueryRuleEnum.getByValue(c.getRule());
                // or() goes between conditions and never before the first one.
                if (or && i > 0) {
                    w.or();
                }
                // IN and NOT_IN keep their comma text for addEasyQuery to split; other values
                // become the field's type, and a null value can only be EMPTY or NOT_EMPTY here.
                Object value = rule == QueryRuleEnum.IN || rule == QueryRuleEnum.NOT_IN || c.getVal() == null
                        ? c.getVal() : convert(field.getType(), c.getVal(), false);
                addEasyQuery(w, columnOf(field), rule, value);
            }
        });
    }

    /** The entity's persistent fields by name, its superclasses' included. */
    private static Map<String, Field> entityFields(Class<?> clazz) {
        // A LinkedHashMap keeps declaration order, and because subclass fields are added first, a
        // subclass field hides a same-named superclass field.
        Map<String, Field> map = new LinkedHashMap<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                TableField tf = f.getAnnotation(TableField.class);
                // Static and transient fields, and fields marked exist=false, are not columns and
                // are skipped.
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())
                        || (tf != null && !tf.exist()) || map.containsKey(f.getName())) {
                    continue;
                }
                f.setAccessible(true);
                map.put(f.getName(), f);
            }
        }
        return map;
    }

    private static String columnOf(Field field) {
        TableField tf = field.getAnnotation(TableField.class);
        // The column is the TableField name, then the TableId name, and otherwise the field name
        // converted by camelToUnderline.
        if (tf != null && !tf.value().isEmpty()) {
            return tf.value();
        }
        TableId id = field.getAnnotation(TableId.class);
        if (id != null && !id.value().isEmpty()) {
            return id.value();
        }
        return oConvertUtils.camelToUnderline(field.getName());
    }

    private static String param(Map<String, String[]> parameterMap, String name) {
        String[] values = parameterMap == null ? null : parameterMap.get(name);
        // Only the first value of a repeated parameter is used; a missing parameter or empty array
        // gives null.
        return values == null || values.length == 0 ? null : values[0];
    }

    private static List<String> asList(Object value) {
        return Arrays.asList(value.toString().split(COMMA));
    }

    /** A request text as the field's type; a date-only end of a range means the end of that day. */
    private static Object convert(Class<?> type, String value, boolean endOfDay) {
        try {
            if (Date.class.isAssignableFrom(type)) {
                // Ten characters are taken to be a date-only yyyy-MM-dd text; anything else must
                // be a full yyyy-MM-dd HH:mm:ss timestamp.
                if (value.length() == 10) {
                    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value + (endOfDay ? " 23:59:59" : " 00:00:00"));
                }
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value);
            }
            if (type == Integer.class || type == int.class) {
                return Integer.valueOf(value);
            }
            if (type == Long.class || type == long.class) {
                return Long.valueOf(value);
            }
            if (type == Double.class || type == double.class) {
                return Double.valueOf(value);
            }
            if (type == BigDecimal.class) {
                return new BigDecimal(value);
            }
        } catch (ParseException | NumberFormatException e) {
            // Text that doesn't parse is logged and bound as plain text; types not listed above
            // are bound as text from the start.
            log.warn("query value {} does not fit {}", value, type.getSimpleName());
        }
        return value;
    }
}
