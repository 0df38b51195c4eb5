/*
 * Exposes one Excel sheet as a Calcite scannable table. getRowType and getDataList each run
 * JmExcelEnumerator.deduceRowType on the sheet and cache the type or the rows respectively. scan
 * wraps the cached rows in a new JmExcelEnumerator each time an enumerator is requested, and
 * getRowType checks the header names before returning the type.
 */
package org.jeecg.modules.jmreport.calcite.adapter.files;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.calcite.DataContext;
import org.apache.calcite.adapter.java.JavaTypeFactory;
import org.apache.calcite.linq4j.AbstractEnumerable;
import org.apache.calcite.linq4j.Enumerable;
import org.apache.calcite.linq4j.Enumerator;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.schema.ScannableTable;
import org.apache.calcite.schema.Statistic;
import org.apache.calcite.schema.Statistics;
import org.apache.calcite.schema.impl.AbstractTable;
import org.apache.poi.ss.usermodel.Sheet;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.jeecg.modules.jmreport.calcite.adapter.JmCalciteDataConverter;
import org.jeecg.modules.jmreport.common.expetion.JimuFileDsParseException;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;

/**
 * 处理Excel文件解析的实体类
 */
public class JmExcelScannableTable extends AbstractTable implements ScannableTable {

    /**
     * Characters not allowed in a header name: ASCII and full-width punctuation, brackets and the
     * space character.
     */
    private static final Pattern PATTERN_SPECIAL_CHAR = Pattern.compile("[`《》~!@%^&*()+=|{}':;',/ \\[\\]<>?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]");

    private final Sheet sheet;

    // 数据名称对应数据类型
    private @Nullable RelDataType rowType;

    /**
     * Rows from deduceRowType, filled on the first getDataList call and reused by every later
     * scan.
     */
    protected @Nullable List<Object> dataList;


    public JmExcelScannableTable(Sheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public String toString() {
        return "JmExcelScannableTable";
    }

    @Override
    public Enumerable<Object[]> scan(final DataContext root) {
        return new AbstractEnumerable<Object[]>() {
            @Override
            public Enumerator<Object[]> enumerator() {
                // Rows are built lazily, on the first enumerator request, with the query's type
                // factory.
                JavaTypeFactory typeFactory = root.getTypeFactory();
                return new JmExcelEnumerator(getDataList(typeFactory));
            }
        };
    }

    @Override
    public RelDataType getRowType(RelDataTypeFactory typeFactory) {

        // The type is cached after the first call, but the header checks below still run on every
        // call.
        if (rowType == null) {
            rowType = JmExcelEnumerator.deduceRowType(typeFactory, sheet).getRelDataType();
        }

        if (OkConvertUtils.isEmpty(rowType) || OkConvertUtils.isEmpty(rowType.getFieldNames())) {
            throw new JimuReportException("解析文件失败,请检查文件内容是否符合格式要求.");
        }
        //增加Excel解析标题校验
        List<String> tempFieldNames = new ArrayList<>();
        List<String> fieldNames = rowType.getFieldNames();
        // Headers are checked in field order, and i + 1 is the position among the headers, which
        // differs from the sheet column when header cells have gaps.
        for (int i = 0; i < fieldNames.size(); i++) {
            String fieldName = fieldNames.get(i);
            if (tempFieldNames.contains(fieldName)) {
                throw new JimuReportException("解析文件失败:第" + (i + 1) + "列,重复的标题列:[" + fieldName + "]");
            }
            if (OkConvertUtils.isEmpty(fieldName)) {
                throw new JimuReportException("解析文件失败:第" + (i + 1) + "列,不能存在空的标题列");
            }
            Matcher specialCharMatcher = PATTERN_SPECIAL_CHAR.matcher(fieldName);
            if (specialCharMatcher.find()) {
                // A special character raises a different exception type from the other header
                // errors.
                throw new JimuFileDsParseException("解析文件失败:第" + (i + 1) + "列,标题[" + fieldName + "]中不能存在特殊字符");
            }
            tempFieldNames.add(fieldName);
        }
        return rowType;
    }

    /**
     * 获取表格数据集合
     */
    public List<Object> getDataList(RelDataTypeFactory typeFactory) {
        if (dataList == null) {
            // Parses the sheet again rather than reusing the pass made by getRowType, and keeps
            // only the rows.
            JmCalciteDataConverter excelDataConverter = JmExcelEnumerator.deduceRowType(typeFactory, sheet);
            dataList = excelDataConverter.getDataList();
        }

        return dataList;
    }

    @Override
    public Statistic getStatistic() {
        // No row count or other statistics are offered to the planner.
        return Statistics.UNKNOWN;
    }

}
