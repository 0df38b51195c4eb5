/*
 * Builds a Calcite schema over the data files directly inside one directory, limited to the tables
 * configured in the data source's dbUrl JSON. The constructor reads that JSON into FilesDsTable
 * entries, and getTableMap builds the name-to-table map on first use and caches it. Each listed
 * file is matched to its configured entries by file name: a JSON or CSV file becomes one table
 * under its first configured name. Each sheet of an Excel workbook becomes a table only when its
 * derived name matches a configured one. Configured names are stored with their "jmf" prefix
 * removed.
 */
package org.jeecg.modules.jmreport.calcite.adapter.files;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.calcite.schema.Table;
import org.apache.calcite.schema.impl.AbstractSchema;
import org.apache.calcite.util.Source;
import org.apache.calcite.util.Sources;
import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.model.FilesDsTable;
import org.jeecg.modules.jmreport.dyndb.vo.JmreportDynamicDataSourceVo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  表的相关的schema
 */
public class JmFilesSchema extends AbstractSchema {
    private static final Logger log = LoggerFactory.getLogger(JmFilesSchema.class);

    /**文件的目录*/
    private final File directoryFile;
    //  解析出来的表集合
    private Map<String, Table> tableMap;


    /**
     * Compared against the text after the last dot, case-sensitively, so "DATA.XLSX" is not
     * listed.
     */
    private static final List<String> SUPPORT_FILE_EXT = Arrays.asList("csv", "json", "xls", "xlsx");

    /**
     * Table definitions parsed from dbUrl; it stays empty when dbUrl is empty, which leaves the
     * schema with no tables.
     */
    private List<FilesDsTable> filesDsTables=new ArrayList<>();
    /**
     * Creates a JmFilesSchema.
     *
     * @param directoryFile Directory that holds {@code .csv}, {@code .json},
     *                      {@code .xls} and {@code .xlsx} files
     */
    public JmFilesSchema(File directoryFile, JmreportDynamicDataSourceVo operand) {
        this.directoryFile = directoryFile;
        //构造 文件数据库表集合
        String dbUrl = operand.getDbUrl();
        if(OkConvertUtils.isNotEmpty(dbUrl)){
            filesDsTables = JSONArray.parseArray(dbUrl,FilesDsTable.class);
        }
    }

    /**
     * 获取表集合，表名与表对应关系
     */
    protected Map<String, Table> getTableMap() {
        // Built once per schema instance, so files added to the directory afterwards are not seen.
        if (tableMap == null) {
            tableMap = createTableMap();
        }
        return tableMap;
    }

    private Map<String, Table> createTableMap() {
        final Source baseSource = Sources.of(directoryFile);
        //获取文件夹直系目录下的文件集合
        File[] files = directoryFile.listFiles((dir, name) -> {
            final String extension = FilenameUtils.getExtension(name);
            return SUPPORT_FILE_EXT.contains(extension);
        });
        // listFiles returns null when the path is not a directory or an I/O error occurs; that
        // case is treated as having no files.
        if (files == null) {
            log.warn("directory {} not found", directoryFile);
            files = new File[0];
        }
        // 解析构造文件数据库
        final ImmutableMap.Builder<String, Table> builder = ImmutableMap.builder();
        if(files.length<1||filesDsTables.isEmpty()){
            return  builder.build();
        }
        //将表信息按文件名分组
        Map<String, List<FilesDsTable>> filesDsTableMap = filesDsTables.stream().collect(Collectors.groupingBy(FilesDsTable::getFileName));
        //遍历获取的文件集合
        for (File file : files) {
            final Source source = Sources.of(file);
            String fileName = file.getName();//文件名 [包含 后缀]
            //根据文件名获取当前文件对应的表集合
            List<FilesDsTable> currentFileTables = filesDsTableMap.get(fileName);
            // Files with no configured table entries are skipped.
            if(OkConvertUtils.isEmpty(currentFileTables)){
                continue;
            }
            //数据文件增加表解析支持，支持可多表. 根据文件名、名称
            final Source sourceSansGz = source.trim(".gz");
            //  通过 trimOrNull 方法检查文件路径或名称的末尾是否是指定后缀来判断源文件的类型
            final Source sourceSansJson = sourceSansGz.trimOrNull(".json");
            // A JSON or CSV file yields a single table named after its first configured entry; any
            // further entries for that file are not used.
            if (sourceSansJson != null) {
                final JmJsonScannableTable table = new JmJsonScannableTable(source);
                builder.put(trimTablePrefix(currentFileTables.get(0).getName()), table);
            }
            final Source sourceSansCsv = sourceSansGz.trimOrNull(".csv");
            if (sourceSansCsv != null) {
                final JmCsvScannableTable table = new JmCsvScannableTable(source, null);
                builder.put(trimTablePrefix(currentFileTables.get(0).getName()), table);
            }
            // Tried as .xls first, then .xlsx; "book.xlsx" does not end in ".xls", so the second
            // check is the one that matches it.
            Source sourceSansExcel = sourceSansGz.trimOrNull(".xls");
            if (sourceSansExcel==null){
                sourceSansExcel=sourceSansGz.trimOrNull(".xlsx");
            }
            // The workbook is opened and closed within this block, while the tables keep the Sheet
            // objects read from it.
            if (sourceSansExcel != null && file.exists()) {
                try (
                        InputStream fis = new FileInputStream(file);
                        Workbook wb = WorkbookFactory.create(fis)
                ) {

                    //1、获取该文件下的所有sheet--一个文件存在多个表就有多个sheet
                    //2、一个sheet存在对应一张表，通过表名找到对应sheet表解析即可

                    // 构造表名称 => sheet名称_文件名最后一段
                    String fileBaseName = sourceSansExcel.relative(baseSource).path();
                    // fileBaseName is the path relative to the directory without the Excel
                    // extension; each sheet's candidate name is the sheet name plus "_" plus the
                    // part of that base name after its last underscore, or the whole base name, so
                    // sheet "Data" in "orders.xlsx" gives "Data_orders".
                    for (int i = 0; i < wb.getNumberOfSheets(); i++) {
                        Sheet sheet = wb.getSheetAt(i);
                        JmExcelScannableTable table;
                        table = new JmExcelScannableTable(sheet);
                        String tableName = sheet.getSheetName();
                        if(fileBaseName.contains("_")){
                            String[] split = fileBaseName.split("_");
                            tableName=tableName+"_"+split[split.length-1];
                        }else{
                            tableName=tableName+"_"+fileBaseName;
                        }
                        String finalTableName = tableName;
                        // An exact match on the configured name without its prefix, e.g.
                        // "jmf.Sheet1_abc_excel", so each sheet gets its own entry.
                        Optional<FilesDsTable> hitTableOp = currentFileTables.stream().filter(tb -> (finalTableName + "_excel").equals(trimTablePrefix(tb.getName()))).findFirst();
                        // Sheets without a matching configured entry are left out; a match is
                        // stored under the configured name minus its prefix.
                        hitTableOp.ifPresent(filesDsTable -> builder.put(trimTablePrefix(filesDsTable.getName()), table));
                    }
                } catch (IOException e) {
                    // An unreadable workbook is logged and skipped, and tables already added from
                    // earlier sheets or files remain.
                    log.error("构造excel文件数据集失败:" + e.getMessage(), e);
                }
            }
        }
        return builder.build();
    }

    /**
     * Returns s without the suffix, or s unchanged when it does not end with it.
     */
    private static String trim(String s, String suffix) {
        String trimmed = trimOrNull(s, suffix);
        return trimmed != null ? trimmed : s;
    }

    /**
     * Returns null when s does not end with the suffix, so callers can tell a match from no match.
     */
    private static String trimOrNull(String s, String suffix) {
        return s.endsWith(suffix)
                ? s.substring(0, s.length() - suffix.length()) : null;
    }


    /**
     * Removes "jmf" plus the single character after it, so "jmf.orders" becomes "orders"; empty
     * names and names without that start come back unchanged.
     */
    private static String trimTablePrefix(String tableName) {
        if (OkConvertUtils.isEmpty(tableName)) {
            return tableName;
        }
        if (tableName.startsWith("jmf")) {
            // 去掉前缀及其后的分隔符
            return tableName.substring(("jmf".length() + 1));
        }
        return tableName;
    }
}
