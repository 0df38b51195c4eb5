// Stands in for the maker's Excel library (org.jeecgframework.poi), written from this project's callers on Apache POI.
// Inner part of the stand-in: one sheet column, from an @Excel field or an ExcelExportEntity.
package org.jeecgframework.poi.excel.export;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.jeecgframework.poi.excel.annotation.Excel;
import org.jeecgframework.poi.excel.annotation.ExcelIgnore;
import org.jeecgframework.poi.excel.entity.params.ExcelExportEntity;
import org.jeecgframework.poi.util.PoiPublicUtil;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.support.RequestContextUtils;

public class ExcelColumn {

    /** the system API beans that hold the dictionaries, looked up at run time */
    private static final String[] DICT_APIS = {"org.jeecg.common.system.api.ISysBaseAPI", "org.jeecg.common.api.CommonAPI"};
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    String name;
    Object key;
    double width;
    double height;
    String format;
    String suffix;
    /** stored value to the text written in its place */
    Map<String, String> texts;
    boolean image;
    String imageBasePath;
    String groupName;
    /** columns of a sub list held under {@link #key} */
    List<ExcelColumn> list;
    Field field;

    public String getName() {
        return name;
    }

    /** the {@code @Excel} fields of the class, superclass fields first */
    public static List<ExcelColumn> ofClass(Class<?> type) {
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            chain.add(0, c);
        }
        List<ExcelColumn> columns = new ArrayList<>();
        for (Class<?> c : chain) {
            for (Field f : c.getDeclaredFields()) {
                Excel excel = f.getAnnotation(Excel.class);
                if (excel == null || f.isAnnotationPresent(ExcelIgnore.class)) {
                    continue;
                }
                f.setAccessible(true);
                ExcelColumn column = new ExcelColumn();
                column.name = excel.name();
                column.key = f.getName();
                column.width = excel.width();
                column.format = excel.format();
                column.suffix = excel.suffix();
                column.field = f;
                if (!excel.dicCode().isEmpty()) {
                    column.texts = dictionary(excel.dicCode(), excel.dictTable(), excel.dicText());
                }
                columns.add(column);
            }
        }
        return columns;
    }

    /** an entry that stands over sub columns as their group head has no column of its own */
    public static List<ExcelColumn> ofEntities(List<ExcelExportEntity> entities) {
        List<ExcelColumn> columns = new ArrayList<>();
        for (ExcelExportEntity e : entities) {
            if (e.getSubColumnList() != null && !e.getSubColumnList().isEmpty()) {
                continue;
            }
            ExcelColumn column = new ExcelColumn();
            column.name = e.getName();
            column.key = e.getKey();
            column.width = e.getWidth();
            column.height = e.getHeight();
            column.format = e.getFormat();
            column.image = e.getType() == 1;
            column.imageBasePath = e.getImageBasePath();
            column.groupName = e.getGroupName();
            if (e.getReplace() != null) {
                column.texts = new LinkedHashMap<>();
                for (String pair : e.getReplace()) {
                    int at = pair.lastIndexOf('_');
                    column.texts.put(pair.substring(at + 1), at < 0 ? pair : pair.substring(0, at));
                }
            }
            if (e.getList() != null) {
                column.list = ofEntities(e.getList());
            }
            columns.add(column);
        }
        return columns;
    }

    /** this column's value in a row: a map entry or an entity field */
    Object valueOf(Object row) {
        if (row instanceof Map) {
            return ((Map<?, ?>) row).get(String.valueOf(key));
        }
        try {
            return row == null || field == null ? null : field.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** what the cell shows: dates formatted, dictionary codes as texts, the suffix added; numbers stay numbers */
    Object exportValue(Object value) {
        if (value == null) {
            return null;
        }
        boolean hasFormat = format != null && !format.isEmpty();
        if (value instanceof Date) {
            value = new SimpleDateFormat(hasFormat ? format : DATE_TIME).format((Date) value);
        } else if (value instanceof TemporalAccessor && hasFormat) {
            value = DateTimeFormatter.ofPattern(format).format((TemporalAccessor) value);
        }
        if (texts != null) {
            value = Arrays.stream(value.toString().split(","))
                    .map(code -> texts.getOrDefault(code, code)).collect(Collectors.joining(","));
        }
        if (suffix != null && !suffix.isEmpty()) {
            value = value + suffix;
        }
        return value;
    }

    /** sets the entity field from a read cell: suffix dropped, texts back to codes, converted to the field's type */
    public void importValue(Object target, Object cell) throws ReflectiveOperationException {
        if (cell == null) {
            return;
        }
        Class<?> type = field.getType();
        Object value;
        if (cell instanceof Date && type == Date.class) {
            value = cell;
        } else {
            String text = cell instanceof Double ? PoiPublicUtil.doubleToString((Double) cell)
                    : cell instanceof Date ? new SimpleDateFormat(format.isEmpty() ? DATE_TIME : format).format(cell)
                    : cell.toString().trim();
            if (!suffix.isEmpty() && text.endsWith(suffix)) {
                text = text.substring(0, text.length() - suffix.length());
            }
            if (texts != null) {
                text = Arrays.stream(text.split(",")).map(t -> texts.entrySet().stream()
                        .filter(e -> e.getValue().equals(t)).map(Map.Entry::getKey).findFirst().orElse(t))
                        .collect(Collectors.joining(","));
            }
            if (text.isEmpty()) {
                return;
            }
            value = convert(text, type);
        }
        field.set(target, value);
    }

    private Object convert(String text, Class<?> type) throws ReflectiveOperationException {
        if (type == String.class || type == Object.class) {
            return text;
        }
        if (type == Integer.class || type == int.class) {
            return new BigDecimal(text).intValue();
        }
        if (type == Long.class || type == long.class) {
            return new BigDecimal(text).longValue();
        }
        if (type == Double.class || type == double.class) {
            return Double.valueOf(text);
        }
        if (type == Float.class || type == float.class) {
            return Float.valueOf(text);
        }
        if (type == Short.class || type == short.class) {
            return new BigDecimal(text).shortValue();
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(text);
        }
        if (type == Boolean.class || type == boolean.class) {
            return "1".equals(text) || Boolean.parseBoolean(text);
        }
        if (type == Date.class) {
            return parseDate(text);
        }
        if (type == LocalDate.class || type == LocalDateTime.class) {
            LocalDateTime time = parseDate(text).toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
            return type == LocalDate.class ? time.toLocalDate() : time;
        }
        throw new ReflectiveOperationException("cannot set " + type.getName() + " field " + field.getName() + " from '" + text + "'");
    }

    private Date parseDate(String text) throws ReflectiveOperationException {
        for (String pattern : new String[]{format, DATE_TIME, "yyyy-MM-dd", "yyyy/MM/dd"}) {
            if (!pattern.isEmpty()) {
                try {
                    return new SimpleDateFormat(pattern).parse(text);
                } catch (ParseException e) {
                    // the next pattern
                }
            }
        }
        throw new ReflectiveOperationException("not a date for " + field.getName() + ": '" + text + "'");
    }

    /** a dictionary's value to text pairs, through the system API of the running program */
    private static Map<String, String> dictionary(String dicCode, String dictTable, String dicText) {
        Map<String, String> texts = new LinkedHashMap<>();
        ServletRequestAttributes request = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        WebApplicationContext context = request == null ? null : RequestContextUtils.findWebApplicationContext(request.getRequest());
        if (context == null) {
            return texts;
        }
        for (String apiType : DICT_APIS) {
            try {
                Object api = context.getBean(Class.forName(apiType));
                List<?> items = dictTable.isEmpty()
                        ? (List<?>) method(api, "queryDictItemsByCode", 1).invoke(api, dicCode)
                        : (List<?>) method(api, "queryTableDictItemsByCode", 3).invoke(api, dictTable, dicText, dicCode);
                if (items != null) {
                    for (Object item : items) {
                        texts.put(String.valueOf(method(item, "getValue", 0).invoke(item)),
                                String.valueOf(method(item, "getText", 0).invoke(item)));
                    }
                }
                return texts;
            } catch (ReflectiveOperationException | org.springframework.beans.BeansException e) {
                // not in this program; the next API
            }
        }
        return texts;
    }

    private static Method method(Object target, String name, int parameters) throws NoSuchMethodException {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == parameters
                    && Arrays.stream(m.getParameterTypes()).allMatch(t -> t == String.class)) {
                return m;
            }
        }
        throw new NoSuchMethodException(name);
    }
}
