/*
 * Turns an Excel sheet into Calcite row data and a matching row type, then replays the rows
 * through a Linq4j enumerator. deduceRowType reads row 0 as column headers and every later row
 * into a header-ordered map. It guesses each column's type from its non-empty cell values and
 * reshapes earlier rows whenever a type is set. getCellValue reads one cell, and
 * convertNum2TrueType and getDefaultNonValue adjust values and empty cells to the column type. The
 * constructor flattens each row into an Object array in header order, which is also the field
 * order of the deduced struct type, and the Enumerator methods delegate to a wrapped enumerator.
 */
package org.jeecg.modules.jmreport.calcite.adapter.files;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.calcite.linq4j.Enumerator;
import org.apache.calcite.linq4j.Linq4j;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.Pair;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.jeecg.modules.jmreport.calcite.adapter.JmCalciteDataConverter;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * use Linq4j to traverse a collection of records.
 *
 */
public class JmExcelEnumerator implements Enumerator<@Nullable Object[]> {
    private static final Logger log = LoggerFactory.getLogger(JmExcelEnumerator.class);
    /**
     * Linq4j enumerator over the flattened rows; current, moveNext, reset and close are all
     * forwarded to it.
     */
    private final Enumerator<@Nullable Object[]> enumerator;

    /**
     * Public constructor.
     * @param list 行数据集合，每行可以是集合、Map或单个值
     */
    public JmExcelEnumerator(List<? extends @Nullable Object> list) {
        List<@Nullable Object[]> objs = new ArrayList<>();
        for (Object obj : list) {
            if (obj instanceof Collection) {
                objs.add(((List<Object>) obj).toArray());
            } else if (obj instanceof Map) {
                // Rows built by deduceRowType are LinkedHashMaps filled in header order, so
                // values() yields cells in column order and the array lines up with the row type's
                // fields.
                objs.add(((LinkedHashMap<?, ?>) obj).values().toArray());
            } else {
                // Any other object becomes a one-column row.
                objs.add(new Object[]{obj});
            }
        }
        this.enumerator = Linq4j.enumerator(objs);
    }

    /**
     * Deduces the names and types of a table's columns from the header row
     * and the data rows of an Excel sheet.
     */
    static JmCalciteDataConverter deduceRowType(final RelDataTypeFactory typeFactory, Sheet sheet) {
        List<Object> list = new ArrayList<>();
        // Column index to the Java type of the most recent non-empty value seen in that column; as
        // a TreeMap it iterates in column order, so it can be zipped with headerMaps.
        Map<Integer, RelDataType> typeMaps = new TreeMap<>();

        // Column index to header text from row 0, in column order; only these columns are read
        // from data rows, and cells to the right of the last header are ignored.
        Map<Integer, String> headerMaps = new TreeMap<>();
        if (OkConvertUtils.isNotEmpty(sheet)) {
            // The sheet iterator yields only rows that exist in the file, so missing rows are
            // skipped rather than turned into empty records.
            for (Row row : sheet) {
                int rowNumber = row.getRowNum();
                // getRowNum is zero-based, so this is the sheet's first row; if that row is
                // absent, no headers are recorded and every data row becomes an empty map.
                if (0 == rowNumber) {
                    //首行数据保存数据表头信息
                    for (Cell cell : row) {
                        int columnIndex = cell.getColumnIndex();
                        // Header cells are expected to hold text, since POI throws when a numeric
                        // cell is read as a string.
                        String headerValue = cell.getStringCellValue();
                        headerMaps.put(columnIndex, headerValue);
                    }
                    continue;
                }
                //数据行
                Map<String, Object> dataMap = new LinkedHashMap<>();
                // 遍历解析表头，将整行数据按照不同列进行遍历 - 表头不存在的不做处理
                headerMaps.forEach((cellIx, headerName) -> {
                    // Null for a cell that was never written in this row.
                    Cell cell = row.getCell(cellIx);
                    if (null == cell) {
                        // While the column has no type yet, the placeholder is an empty string,
                        // which back-filling later replaces with the type's default.
                        dataMap.put(headerName, getDefaultNonValue(typeMaps.get(cellIx)));
                    } else {
                        Object dataValue = getCellValue(cell, typeMaps.get(cellIx));
                        dataMap.put(headerName, dataValue);

                        // 根据当前数据值的类型确定该列的数据类型
                        if (OkConvertUtils.isNotEmpty(dataValue)) {
                            // The column type follows the class of the most recent non-empty
                            // value, so a column of numbers with a text cell further down ends as
                            // a string column; a first value of 3.0 read with no type becomes
                            // Integer 3 and sets an Integer type.
                            RelDataType type = typeFactory.createJavaType(dataValue.getClass());
                            typeMaps.put(cellIx, type);
                            // Each time a type is set, every earlier row's value in this column is
                            // rewritten: empty placeholders get the type's default and other
                            // values go through convertNum2TrueType, so rows read before the type
                            // was known match it.
                            if (!list.isEmpty()) {
                                list.forEach(listDataMap -> {
                                    //历史Map empty值处理问题
                                    Map<String, Object> beforeDataMap = (Map<String, Object>) listDataMap;
                                    Object data = beforeDataMap.get(headerName);
                                    if (OkConvertUtils.isEmpty(data)) {
                                        data = getDefaultNonValue(type);
                                    } else {
                                        data = convertNum2TrueType(data, type);
                                    }
                                    beforeDataMap.put(headerName, data);
                                });
                            }

                        }
                    }

                });

                // Added only after all its cells are read, so back-filling during this row touches
                // only earlier rows and this row keeps the values read above.
                list.add(dataMap);
            }
            // 自动补齐数据未出现前的空值情况，数据类型补齐
            RelDataType stringDataType = typeFactory.createJavaType(String.class);
            headerMaps.keySet().forEach(ix -> {
                if (!typeMaps.containsKey(ix)) {
                    // Columns whose cells were all empty or missing get a string type, so typeMaps
                    // ends with exactly the header keys.
                    typeMaps.put(ix, stringDataType);
                }
            });

            // Both maps are TreeMaps with the same keys, so their values line up by column index
            // and each header is paired with its own column's type.
            List<Pair<String, RelDataType>> zip = Pair.zip(new ArrayList<>(headerMaps.values()), new ArrayList<>(typeMaps.values()));
            RelDataType relDataType = typeFactory.createStructType(zip);

            return new JmCalciteDataConverter(relDataType, list);

        }

        // Reached only when the sheet counts as empty to OkConvertUtils.
        throw new JimuReportException("deduceRelType error: Sheet is null");
    }

    /**
     * Chooses the value that stands for an empty cell from the type's full type string: zero of
     * the matching numeric kind, null for dates, and an empty string when there is no type, for
     * strings and for anything else.
     */
    private static Object getDefaultNonValue(RelDataType type) {
        Object data = "";
        if (OkConvertUtils.isEmpty(type)) {
            return data;
        }
        String typeString = type.getFullTypeString().toLowerCase();
        if (typeString.contains("double")) {
            data = 0d;
        } else if (typeString.contains("integer")) {
            data = 0;
        } else if (typeString.contains("long")) {
            data = 0L;
        } else if (typeString.contains("string")) {
            data = "";
        } else if (typeString.contains("date")) {
            data = null;
        }

        return data;
    }


    /**
     * 获取单元格数据
     * 根据设置的数据类型进行数据值获取
     *
     * @param cell        当前单元格数据
     * @param relDataType 当前单元格对应的数据类型
     */
    private static Object getCellValue(Cell cell, RelDataType relDataType) {
        Object dataValue = "";
        // Blank and error cells, and formulas whose cached result is not a number, text or
        // boolean, keep the empty-string start value and get the column default below.
        if (cell.getCellType() != CellType.BLANK) {
            switch (cell.getCellType()) {
                // Date-formatted numbers become java.util.Date; other numbers are read as double.
                case NUMERIC:
                    //先判断数据格式是否是日期类型
                    if (DateUtil.isCellDateFormatted(cell)) {
                        // 处理日期格式、时间格式
                        dataValue = cell.getDateCellValue();
                    } else {
                        // 处理数值
                        dataValue = cell.getNumericCellValue();
                    }
                    break;
                case STRING:
                    dataValue = cell.getStringCellValue();
                    break;
                case BOOLEAN:
                    dataValue = cell.getBooleanCellValue();
                    break;
                // Uses the result cached in the file rather than re-evaluating; a date-formatted
                // formula result is read as a plain number.
                case FORMULA:
                    // 处理公式单元格
                    switch (cell.getCachedFormulaResultType()) {
                        case NUMERIC:
                            dataValue = cell.getNumericCellValue();
                            break;
                        case STRING:
                            dataValue = cell.getStringCellValue();
                            break;
                        case BOOLEAN:
                            dataValue = cell.getBooleanCellValue();
                            break;
                    }
                    break;
            }
        }


        // 处理数值数据类型与模型映射数据类型间的类型转换
        if (OkConvertUtils.isNotEmpty(dataValue)) {
            if (dataValue instanceof String) {
                // With no column type yet, text is kept as it is.
                if (null != relDataType) {
                    String typeString = relDataType.getFullTypeString()
                            .toLowerCase();
                    // In a numeric column, numeric text such as "42" becomes Integer 42, while
                    // other text stays a string.
                    if (typeString.contains("double") || typeString.contains("integer") || typeString.contains("long")) {
                        // 数值类型的列，字符串按数字特殊处理
                        dataValue = convertNum2TrueType(dataValue, relDataType);
                    } else if (typeString.contains("date")) {
                        // 日期类型的列，字符串按布尔值解析
                        dataValue = Boolean.parseBoolean((String) dataValue);
                    }
                }

            } else if (dataValue instanceof Double) {
                //数字类型数据处理
                dataValue = convertNum2TrueType(dataValue, relDataType);
            }
        } else {
            // 空数据处理
            dataValue = getDefaultNonValue(relDataType);
        }

        return dataValue;
    }

    /**
     * 转换数据类型与模型对应数据类型一致
     *
     * @param originVal     转换前的值
     * @param targetType 数据类型对象
     * @return 转换后的值
     */
    public static Object convertNum2TrueType(Object originVal, RelDataType targetType) {
        if (originVal == null) return null;

        // 尝试将字符串转换为数字
        Object convertedValue = originVal;
        // Text is first parsed as a double; text that is not a number is returned as given,
        // skipping any target-type adjustment.
        if (convertedValue instanceof String) {
            try {
                convertedValue = Double.parseDouble((String) originVal); // 先转为Double
            } catch (NumberFormatException e) {
                // 非数字字符串直接返回
                return originVal;
            }
        }

        // 智能处理Double类型的整数
        if (convertedValue instanceof Double) {
            Double doubleVal = (Double) convertedValue;
            // Whole, finite doubles shrink to Integer when they fit and to Long otherwise: 7.0
            // gives 7 and 3.0E10 gives 30000000000L, while 2.5, NaN and infinities stay Double.
            if (!Double.isNaN(doubleVal) && !Double.isInfinite(doubleVal)
                    && doubleVal % 1 == 0) {

                // 检查是否在int范围内
                long longValue = doubleVal.longValue();
                if (longValue >= Integer.MIN_VALUE && longValue <= Integer.MAX_VALUE) {
                    convertedValue = doubleVal.intValue();
                } else {
                    // 超出int范围但仍是整数，转换为long
                    convertedValue = longValue;
                }
            }
        }

        // 根据目标类型进行最终类型调整
        if (targetType != null) {
            // The target's SQL type name decides the final class: BIGINT widens any number to
            // Long, DOUBLE to Double, DECIMAL to BigDecimal via its double value, and INTEGER only
            // keeps an existing Integer; otherwise the value from above is returned, so 2.5 with
            // an INTEGER target stays 2.5.
            SqlTypeName typeName = targetType.getSqlTypeName();

            // 确保类型匹配
            if (typeName == SqlTypeName.INTEGER && convertedValue instanceof Integer) {
                return ((Number) convertedValue).intValue();
            }

            if (typeName == SqlTypeName.BIGINT && convertedValue instanceof Number) {
                return ((Number) convertedValue).longValue();
            }

            if (typeName == SqlTypeName.DOUBLE && convertedValue instanceof Number) {
                return ((Number) convertedValue).doubleValue();
            }

            if (typeName == SqlTypeName.DECIMAL && convertedValue instanceof Number) {
                return BigDecimal.valueOf(((Number) convertedValue).doubleValue());
            }
        }

        return convertedValue;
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
