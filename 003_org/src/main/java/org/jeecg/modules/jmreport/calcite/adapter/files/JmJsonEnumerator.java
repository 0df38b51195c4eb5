/*
 * Turns a JSON file into Calcite rows. deduceRowType parses the file once, collects column names
 * in first-seen order across all objects and widens each column's type over its values. It returns
 * the column types with the rows rebuilt as ordered maps whose values fit those types. The
 * constructor turns such a list into Object arrays, which the Enumerator methods step through.
 */
package org.jeecg.modules.jmreport.calcite.adapter.files;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.linq4j.Enumerator;
import org.apache.calcite.linq4j.Linq4j;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.Source;
import org.apache.commons.io.IOUtils;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.jeecg.modules.jmreport.calcite.adapter.JmCalciteDataConverter;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;

/**
 * Rows of a JSON file (an array of objects, or one object): each object is a row, its keys the
 * columns. A column whose values are all whole numbers is a Long, all numbers a Double, all
 * booleans a Boolean, else text.
 */
public class JmJsonEnumerator implements Enumerator<@Nullable Object[]> {

    private final Enumerator<@Nullable Object[]> enumerator;

    /**
     * Each element becomes one row: a collection's items, a map's values in the map's own order,
     * or the element alone. Map rows from deduceRowType hold every column in column order, so
     * positions match the row type.
     */
    public JmJsonEnumerator(List<? extends @Nullable Object> list) {
        List<@Nullable Object[]> objs = new ArrayList<>();
        for (Object obj : list) {
            if (obj instanceof Collection) {
                objs.add(((Collection<?>) obj).toArray());
            } else if (obj instanceof Map) {
                objs.add(((Map<?, ?>) obj).values().toArray());
            } else {
                objs.add(new Object[]{obj});
            }
        }
        this.enumerator = Linq4j.enumerator(objs);
    }

    static JmCalciteDataConverter deduceRowType(final RelDataTypeFactory typeFactory, Source source) {
        Object json;
        try (Reader reader = source.reader()) {
            json = JSON.parse(IOUtils.toString(reader));
        } catch (IOException | RuntimeException e) {
            throw new JimuReportException("解析文件失败:" + e.getMessage());
        }
        // An array gives its elements and a single object gives one row; any other top-level value
        // gives no rows. Read and parse failures are wrapped in JimuReportException above.
        List<Object> rows = json instanceof JSONArray ? new ArrayList<>((JSONArray) json) : new ArrayList<>();
        if (json instanceof Map) {
            rows.add(json);
        }
        if (rows.isEmpty() || !(rows.get(0) instanceof Map)) {
            // Not rows of objects: one column, which the table refuses when it reads the rows.
            RelDataType type = typeFactory.createStructType(Pair.zip(List.of("line"), List.of(typeFactory.createJavaType(String.class))));
            return new JmCalciteDataConverter(type, rows);
        }
        // Types are merged with widen as each key's value is met. For example, 1 then 2.5 gives
        // Long then Double, and 1 then true gives String.
        Map<String, Class<?>> columns = new LinkedHashMap<>();
        for (Object row : rows) {
            if (row instanceof Map) {
                ((Map<?, ?>) row).forEach((key, value) -> columns.merge(String.valueOf(key), typeOf(value), JmJsonEnumerator::widen));
            }
        }
        List<Object> dataList = new ArrayList<>();
        for (Object row : rows) {
            Map<String, Object> dataMap = new LinkedHashMap<>();
            // A non-object element among objects gets null in every column, and a key missing from
            // an object also gives null.
            Map<?, ?> values = row instanceof Map ? (Map<?, ?>) row : Map.of();
            columns.forEach((name, type) -> dataMap.put(name, convert(values.get(name), type)));
            dataList.add(dataMap);
        }
        List<RelDataType> types = new ArrayList<>();
        // A column whose values were all null is still Void after widening and is declared as
        // String.
        columns.values().forEach(type -> types.add(typeFactory.createJavaType(type == Void.class ? String.class : type)));
        RelDataType relDataType = typeFactory.createStructType(Pair.zip(new ArrayList<>(columns.keySet()), types));
        return new JmCalciteDataConverter(relDataType, dataList);
    }

    private static Class<?> typeOf(Object value) {
        if (value == null) {
            return Void.class;
        }
        // fastjson gives Integer, Long or BigInteger for whole numbers and BigDecimal for
        // decimals, so whole numbers map to Long and the rest to Double.
        if (value instanceof Integer || value instanceof Long || value instanceof BigInteger) {
            return Long.class;
        }
        if (value instanceof Number) {
            return Double.class;
        }
        return value instanceof Boolean ? Boolean.class : String.class;
    }

    /**
     * Void is neutral, so null values never change a column's type.
     */
    private static Class<?> widen(Class<?> a, Class<?> b) {
        if (a == b || b == Void.class) {
            return a;
        }
        if (a == Void.class) {
            return b;
        }
        boolean numbers = (a == Long.class || a == Double.class) && (b == Long.class || b == Double.class);
        return numbers ? Double.class : String.class;
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        if (type == Long.class) {
            // The cast holds because a Long column met only whole numbers or nulls.
            return ((Number) value).longValue();
        }
        if (type == Double.class) {
            return value instanceof BigDecimal ? ((BigDecimal) value).doubleValue() : ((Number) value).doubleValue();
        }
        if (type == Boolean.class) {
            return value;
        }
        // In a String column, text is kept as is and anything else becomes its JSON text, so 5
        // becomes "5" and a nested object becomes its JSON.
        return value instanceof String ? value : JSON.toJSONString(value);
    }

    @Override
    public Object[] current() {
        return this.enumerator.current();
    }

    @Override
    public boolean moveNext() {
        return this.enumerator.moveNext();
    }

    @Override
    public void reset() {
        this.enumerator.reset();
    }

    @Override
    public void close() {
        this.enumerator.close();
    }
}
