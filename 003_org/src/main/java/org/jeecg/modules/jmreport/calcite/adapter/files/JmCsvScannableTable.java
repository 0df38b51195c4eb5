/*
 * Shows a CSV source to Calcite as a scannable table. getRowType names the columns from the first
 * record, or uses the given prototype type, and gives every column the type String. scan reads the
 * whole source again and returns every record after the first as an array of strings. Both go
 * through read, which opens a new reader on each call.
 */
package org.jeecg.modules.jmreport.calcite.adapter.files;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.calcite.DataContext;
import org.apache.calcite.linq4j.Enumerable;
import org.apache.calcite.linq4j.Linq4j;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelProtoDataType;
import org.apache.calcite.schema.ScannableTable;
import org.apache.calcite.schema.impl.AbstractTable;
import org.apache.calcite.util.Pair;
import org.apache.calcite.util.Source;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;

/**
 * A CSV file as a table: its first line names the columns, every value is text.
 */
public class JmCsvScannableTable extends AbstractTable implements ScannableTable {

    private final Source source;

    private final RelProtoDataType protoRowType;

    public JmCsvScannableTable(Source source, RelProtoDataType protoRowType) {
        this.source = source;
        this.protoRowType = protoRowType;
    }

    @Override
    public RelDataType getRowType(RelDataTypeFactory typeFactory) {
        // A given prototype wins and the file is not opened for the row type. scan still skips the
        // file's first record.
        if (protoRowType != null) {
            return protoRowType.apply(typeFactory);
        }
        // Parses only up to the first record, so a large file is not read just to get its header.
        List<String> names = read(true).get(0);
        List<RelDataType> types = new ArrayList<>();
        names.forEach(name -> types.add(typeFactory.createJavaType(String.class)));
        return typeFactory.createStructType(Pair.zip(names, types));
    }

    @Override
    public Enumerable<Object[]> scan(DataContext root) {
        List<Object[]> rows = new ArrayList<>();
        List<List<String>> lines = read(false);
        // A file with only a header gives an empty table. Record lengths are not checked against
        // the header.
        for (List<String> line : lines.subList(1, lines.size())) {
            rows.add(line.toArray());
        }
        return Linq4j.asEnumerable(rows);
    }

    private List<List<String>> read(boolean headerOnly) {
        List<List<String>> lines = new ArrayList<>();
        try (Reader reader = source.reader()) {
            for (CSVRecord record : CSVFormat.DEFAULT.parse(reader)) {
                lines.add(record.toList());
                if (headerOnly) {
                    break;
                }
            }
        } catch (IOException e) {
            throw new JimuReportException("解析文件失败:" + e.getMessage());
        }
        // A source with no records is refused here, before get(0) or subList(1, 0) would fail on
        // it.
        if (lines.isEmpty()) {
            throw new JimuReportException("解析文件失败,请检查文件内容是否符合格式.");
        }
        return lines;
    }
}
