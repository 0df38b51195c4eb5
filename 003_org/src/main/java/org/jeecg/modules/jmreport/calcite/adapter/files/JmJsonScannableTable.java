/*
 * Exposes a JSON file source as a Calcite table that can be scanned row by row. getRowType asks
 * JmJsonEnumerator.deduceRowType for the column types, caches them, then checks the column titles
 * on every call. scan defers all work until Calcite requests an enumerator, and then wraps the
 * rows from getDataList in a new JmJsonEnumerator. The row type cache and the row list cache are
 * filled independently, each by its own call to deduceRowType on the same source.
 */
package org.jeecg.modules.jmreport.calcite.adapter.files;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
import org.apache.calcite.util.Source;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.jeecg.modules.jmreport.calcite.adapter.JmCalciteDataConverter;
import org.jeecg.modules.jmreport.common.expetion.JimuFileDsParseException;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;

/**
 * 处理json格式的文件
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class JmJsonScannableTable extends AbstractTable implements ScannableTable {

    // A single find() anywhere in a title rejects the column; the set covers ASCII and full-width
    // punctuation, brackets and the space, so "order id" or "amount(元)" fail while "order_id"
    // passes.
    private static final Pattern PATTERN_SPECIAL_CHAR = Pattern.compile("[`《》~!@%^&*()+=|{}':;',/ \\[\\]<>?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]");

    private final Source source;

    // Filled on the first getRowType call and reused afterwards.
    private @Nullable RelDataType rowType;

    // Filled on the first getDataList call and reused afterwards; it holds the parsed rows that
    // every enumerator reads.
    protected @Nullable List<Object> dataList;

    public JmJsonScannableTable(Source source) {
        this.source = source;
    }

    @Override
    public String toString() {
        return "JmJsonScannableTable";
    }

    @Override
    public Enumerable<Object[]> scan(DataContext root) {
        // Nothing is parsed here; each enumerator() call builds a fresh JmJsonEnumerator over the
        // same cached list, so a query can scan the table more than once.
        return new AbstractEnumerable<Object[]>() {
            public Enumerator<Object[]> enumerator() {
                JavaTypeFactory typeFactory = root.getTypeFactory();
                return new JmJsonEnumerator(getDataList(typeFactory));
            }
        };
    }

    @Override
    public RelDataType getRowType(RelDataTypeFactory typeFactory) {
        // Only the type derivation is cached; the title checks below still run on every call.
        if (this.rowType == null) {
            this.rowType = JmJsonEnumerator.deduceRowType(typeFactory, this.source).getRelDataType();
        }
        // 进行判断是否标题列存在空
        if (OkConvertUtils.isEmpty(this.rowType) || OkConvertUtils.isEmpty(this.rowType.getFieldNames())) {
            throw new JimuReportException("解析文件失败,请检查文件内容是否符合格式.");
        }
        List<String> tempFieldNames = new ArrayList<>();
        List<String> fieldNames = this.rowType.getFieldNames();
        // Columns are checked in order and the first bad title stops parsing, e.g. titles [id,
        // name, id] pass the first two and fail on the third as a duplicate "id".
        for (int i = 0; i < fieldNames.size(); i++) {
            String fieldName = fieldNames.get(i);
            // 重复的字段名
            if (tempFieldNames.contains(fieldName)) {
                throw new JimuReportException("解析文件失败:重复的标题列:" + fieldName + ".");
            }
            tempFieldNames.add(fieldName);
            // 判断是否存在空字段
            if (OkConvertUtils.isEmpty(fieldName)) {
                throw new JimuReportException("解析文件失败:不能存在空的标题列.");
            }
            Matcher specialCharMatcher = PATTERN_SPECIAL_CHAR.matcher(fieldName);
            if (specialCharMatcher.find()) {
                // i + 1 turns the index into a 1-based column number, so a bad title in the third
                // column is reported as "第3列".
                throw new JimuFileDsParseException("解析文件失败:第" + (i + 1) + "列,标题[" + fieldName + "]中不能存在特殊字符");
            }
            // 去重
            tempFieldNames.add(fieldName);
        }
        return this.rowType;
    }

    public List<Object> getDataList(RelDataTypeFactory typeFactory) {
        if (this.dataList == null) {
            JmCalciteDataConverter jsonDataConverter = JmJsonEnumerator.deduceRowType(typeFactory, this.source);
            this.dataList = jsonDataConverter.getDataList();
        }
        // Only the first row is checked for Map form, and a null or empty list is returned without
        // any check.
        if (OkConvertUtils.isNotEmpty(this.dataList)) {
            // 查看dataList中的第一条数据内容是否符合Map格式
            Object firstRow = this.dataList.get(0);
            if (!(firstRow instanceof Map)) {
                throw new JimuReportException("解析文件失败:请确保文件内容格式符合要求.");
            }
        }
        return this.dataList;
    }

    @Override
    public Statistic getStatistic() {
        // Gives the planner no row count or key information for this table.
        return Statistics.UNKNOWN;
    }

}
