/*
 * Reads table and column structure through JDBC metadata, from either the application's default
 * data source or a dynamically registered one chosen by key. Each public method opens its own
 * connection, works out the catalog and schema for the database product, queries the metadata, and
 * closes the connection before returning. Table details are built in a fixed order: matching
 * tables first, then their primary keys, then their columns. Key membership is matched on
 * upper-cased names. SQL errors are rethrown as a business tip exception with a short message.
 */
package org.jeecg.modules.airag.flow.helper;

import com.alibaba.druid.pool.DruidDataSource;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.exception.JeecgBootBizTipException;
import org.jeecg.common.util.dynamic.db.DynamicDBUtil;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.airag.flow.vo.schema.ColumnMetadata;
import org.jeecg.modules.airag.flow.vo.schema.TableMetadata;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component("tableMetadataHelper")
public class TableMetadataHelper {

    /**
     * Default pool used whenever no data source key is given.
     */
    @Autowired
    private DataSource dataSource;

    /**
     * 获取表+注释信息
     *
     * @param dbSourceKey 数据源标识，为空则使用默认数据源
     * @return 表名 -> 表注释
     */
    public Map<String, String> getTablesInfo(String dbSourceKey) {
        // Try-with-resources closes the connection on every exit path, including when the
        // SQLException is wrapped and rethrown.
        try (Connection connection = getConnectionByDBKey(dbSourceKey)) {
            Map<String, String> tableCommentMap = new LinkedHashMap<>();
            DatabaseMetaData metaData = connection.getMetaData();
            // Catalog and schema narrow the lookup to the current database or schema; a null for
            // either tells the driver not to filter on that criterion.
            String[] catalogAndSchema = getCatalogAndSchema(connection, metaData);
            String catalog = catalogAndSchema[0], schema = catalogAndSchema[1];

            log.info("获取数据源 [{}] 下的表列表，数据库类型：{}，catalog：{}，schema：{}",
                    dbSourceKey, metaData.getDatabaseProductName(), catalog, schema);

            // The "%" pattern matches every name, and the type filter keeps only ordinary tables,
            // so views are excluded.
            try (ResultSet resultSet = metaData.getTables(catalog, schema, "%", new String[]{"TABLE"})) {
                while (resultSet.next()) {
                    String tableName = resultSet.getString("TABLE_NAME");
                    // Rows without a name are skipped. The comment may be null and is stored as it
                    // is, and the map keeps the order in which the driver returns tables.
                    if (oConvertUtils.isEmpty(tableName)) continue;
                    String tableComment = resultSet.getString("REMARKS");
                    tableCommentMap.put(tableName, tableComment);
                }
            }

            return tableCommentMap;
        } catch (SQLException e) {
            throw new JeecgBootBizTipException("加载表列表失败", e);
        }
    }

    /**
     * 获取单个表的元数据
     */
    public TableMetadata getTableMetadata(String dbSourceKey, String tableName) {
        // Delegates with a one-element list. Because the name acts as a pattern, several tables
        // may match; only the first is returned, or null when none match.
        List<TableMetadata> tables = getTablesMetadata(dbSourceKey, Collections.singletonList(tableName));
        if (tables.isEmpty()) return null;
            return tables.get(0);
    }

    /**
     * 获取多个表的元数据
     */
    public List<TableMetadata> getTablesMetadata(String dbSourceKey, List<String> tableNames) {
        // Returns an empty list without opening a connection when no names are given.
        if (tableNames == null || tableNames.isEmpty()) return Collections.emptyList();
        try (Connection connection = getConnectionByDBKey(dbSourceKey)) {
            DatabaseMetaData metaData = connection.getMetaData();
            String[] catalogAndSchema = getCatalogAndSchema(connection, metaData);
            String catalog = catalogAndSchema[0], schema = catalogAndSchema[1];

            List<TableMetadata> tables = new ArrayList<>();

            for (String tableName : tableNames) {
                // Blank entries are skipped, but duplicates are not, so a repeated name adds its
                // tables twice.
                if (oConvertUtils.isNotEmpty(tableName)) {
                    List<TableMetadata> tablesSingle = resolveTableMetadata(metaData, catalog, schema, tableName);
                    tables.addAll(tablesSingle);
                }
            }

            return tables;
        } catch (SQLException e) {
            throw new JeecgBootBizTipException("加载表结构失败", e);
        }
    }

    /**
     * 按表名模式查询表元数据
     */
    private List<TableMetadata> resolveTableMetadata(DatabaseMetaData metaData, String catalog, String schema, String tableName) throws SQLException {
        List<TableMetadata> tables = new ArrayList<>();

        // The table name is passed as a search pattern, so "%" and "_" in it act as wildcards and
        // one name can resolve to several tables, each built separately.
        try (ResultSet rs = metaData.getTables(catalog, schema, tableName, new String[]{"TABLE"})) {
            while (rs.next()) {
                String resolved = rs.getString("TABLE_NAME");
                String comment = rs.getString("REMARKS");

                // Primary keys are fetched first so that each column can be flagged as it is read.
                Set<String> pkSet = getPrimaryKeys(metaData, catalog, schema, resolved);
                List<ColumnMetadata> columns = getColumns(metaData, catalog, schema, resolved, pkSet);

                TableMetadata table = new TableMetadata();
                table.setTableName(resolved);
                table.setTableComment(comment);
                table.setColumns(columns);

                tables.add(table);
            }
        }

        return tables;
    }

    private List<ColumnMetadata> getColumns(DatabaseMetaData metaData, String catalog, String schema, String tableName, Set<String> pkSet) throws SQLException {
        List<ColumnMetadata> columns = new ArrayList<>();

        try (ResultSet rs = metaData.getColumns(catalog, schema, tableName, null)) {
            while (rs.next()) {
                ColumnMetadata col = new ColumnMetadata();

                String colName = rs.getString("COLUMN_NAME");
                col.setColumnName(colName);
                col.setColumnComment(rs.getString("REMARKS"));

                // Type and size are joined into one string: TYPE_NAME VARCHAR with COLUMN_SIZE 64
                // gives VARCHAR(64). A SQL NULL size reads as 0 and is still appended.
                int size = rs.getInt("COLUMN_SIZE");
                String dataType = rs.getString("TYPE_NAME");
                col.setDataType(dataType + "(" + size + ")");

                // Upper-casing here matches the upper-cased key set, so a key reported as id still
                // flags a column named ID.
                boolean isPk = pkSet.contains(colName.toUpperCase());
                col.setPrimaryKey(isPk);

                columns.add(col);
            }
        }

        return columns;
    }

    /**
     * 获取主键列名，统一改为大写
     */
    private Set<String> getPrimaryKeys(DatabaseMetaData metaData, String catalog, String schema, String tableName) throws SQLException {
        Set<String> pkSet = new HashSet<>();

        try (ResultSet rs = metaData.getPrimaryKeys(catalog, schema, tableName)) {
            while (rs.next()) {
                String columnName = rs.getString("COLUMN_NAME");
                if (oConvertUtils.isNotEmpty(columnName)) {
                    // Upper-cased so that lookups from getColumns ignore case differences between
                    // the two metadata calls.
                    pkSet.add(columnName.toUpperCase());  // 标准化为大写
                }
            }
        }

        return pkSet;
    }

    private Connection getConnectionByDBKey(String dbSourceKey) throws SQLException {
        // An empty or null key selects the injected default pool; any other key is looked up in
        // the dynamic data source registry.
        if (oConvertUtils.isEmpty(dbSourceKey)) {
            return dataSource.getConnection();
        } else {
            DruidDataSource druidDataSource = DynamicDBUtil.getDbSourceByDbKey(dbSourceKey);
            return druidDataSource.getConnection();
        }
    }

    /**
     * Chooses which connection values serve as catalog and schema by a case-insensitive substring
     * check on the product name; the first matching branch wins.
     */
    private String[] getCatalogAndSchema(Connection connection, DatabaseMetaData metaData) throws SQLException {
        String productName = metaData.getDatabaseProductName().toUpperCase();
        String catalog, schema;

        // On MySQL the database acts as the catalog, so the schema filter stays null.
        if (productName.contains("MYSQL")) {
            catalog = connection.getCatalog();
            schema = null; // MySQL 无 schema
        } else if (productName.contains("POSTGRESQL")) {
            catalog = null; // PostgreSQL 通常不用 catalog
            schema = connection.getSchema(); // 一般是 "public"
        } else if (productName.contains("ORACLE")) {
            catalog = null;  // Oracle 不使用 catalog
            schema = connection.getSchema(); // 使用登录用户名（大写）
        } else if (productName.contains("SQL SERVER")) {
            // SQL Server filters on both the current database as catalog and the current schema.
            catalog = connection.getCatalog();
            schema = connection.getSchema(); // 通常是 "dbo"
        } else {
            // 默认处理
            catalog = connection.getCatalog();
            schema = connection.getSchema();
        }
        // Index 0 holds the catalog and index 1 the schema; either may be null.
        return new String[]{catalog, schema};
    }
}
