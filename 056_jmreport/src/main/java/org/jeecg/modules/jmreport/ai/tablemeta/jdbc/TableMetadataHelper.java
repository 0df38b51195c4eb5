/*
 * Reads table and column metadata over JDBC from the primary data source or a dynamic one looked
 * up by id. Each public method opens its own connection through openConnection, which picks the
 * data source and turns on Oracle remark reporting, then asks resolveCatalogAndSchema for the
 * catalog and schema pair that suits the database product. For SQL Server, blank JDBC REMARKS are
 * filled from sys.extended_properties through maps keyed by lower-case name. listTables and
 * listColumns wrap SQLException in RuntimeException, while getSchemaName logs and returns null.
 */
package org.jeecg.modules.jmreport.ai.tablemeta.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.jeecg.modules.jmreport.dyndb.JmreportDynamicDbUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * jmreport 内部用的 JDBC 元数据 helper。
 */
@Component("jmReportTableMetadataHelper")
public class TableMetadataHelper {

    /**
     * Records failures that are swallowed: SQL Server comment queries and getSchemaName.
     */
    private static final Logger log = LoggerFactory.getLogger(TableMetadataHelper.class);

    /**
     * Used when the caller passes a blank source id or "default".
     */
    @Autowired
    private DataSource dataSource;

    /**
     * Resolves every other source id to its DataSource.
     */
    @Autowired
    private JmreportDynamicDbUtil jmreportDynamicDbUtil;

    /** 列出指定数据源的所有表 */
    public List<Map<String, Object>> listTables(String dbSourceId) {
        // Each row map holds "name" and "comment"; the comment may be null when neither JDBC nor
        // the SQL Server fallback supplies one.
        List<Map<String, Object>> result = new ArrayList<>();
        try (Connection connection = openConnection(dbSourceId)) {
            DatabaseMetaData metaData = connection.getMetaData();
            // Index 0 is the catalog and index 1 the schema; either can be null, which JDBC treats
            // as "do not narrow by this".
            String[] cs = resolveCatalogAndSchema(connection, metaData);
            // Loaded once per call and empty for non-SQL Server products, so the per-row fallback
            // below is skipped for them.
            Map<String, String> sqlServerComments = loadSqlServerTableComments(connection, metaData);
            // "%" matches every table name; both tables and views are listed.
            try (ResultSet tables = metaData.getTables(cs[0], cs[1], "%", new String[]{"TABLE", "VIEW"})) {
                while (tables.next()) {
                    String tableName = tables.getString("TABLE_NAME");
                    if (isBlank(tableName)) continue;
                    Map<String, Object> map = new LinkedHashMap<>(4);
                    map.put("name", tableName);
                    String comment = tables.getString("REMARKS");
                    if (isBlank(comment) && !sqlServerComments.isEmpty()) {
                        // Keys were stored lower-cased, so a table named "Orders" finds the
                        // comment stored under "orders".
                        comment = sqlServerComments.get(tableName.toLowerCase());
                    }
                    map.put("comment", comment);
                    result.add(map);
                }
            }
        } catch (SQLException e) {
            // try-with-resources has already closed the connection when this wrapped exception
            // leaves the method.
            throw new RuntimeException("加载表列表失败：" + e.getMessage(), e);
        }
        return result;
    }

    /** 列出指定表的字段元数据 */
    public List<Map<String, Object>> listColumns(String dbSourceId, String tableName) {
        // Each row uses information_schema-style key names built from JDBC getColumns fields.
        List<Map<String, Object>> result = new ArrayList<>();
        try (Connection connection = openConnection(dbSourceId)) {
            DatabaseMetaData metaData = connection.getMetaData();
            String[] cs = resolveCatalogAndSchema(connection, metaData);
            // Primary key names are upper-cased so that the later membership test ignores case.
            Set<String> primaryKeys = getPrimaryKeys(metaData, cs[0], cs[1], tableName);
            Map<String, String> sqlServerComments = loadSqlServerColumnComments(connection, metaData, tableName);

            // JDBC treats the table name as a pattern, so "_" or "%" in it act as wildcards; the
            // null column pattern returns every column.
            try (ResultSet rs = metaData.getColumns(cs[0], cs[1], tableName, null)) {
                while (rs.next()) {
                    Map<String, Object> map = new LinkedHashMap<>(8);
                    String colName = rs.getString("COLUMN_NAME");
                    map.put("COLUMN_NAME", colName);
                    map.put("DATA_TYPE", rs.getString("TYPE_NAME"));
                    String colComment = rs.getString("REMARKS");
                    if (isBlank(colComment) && colName != null && !sqlServerComments.isEmpty()) {
                        colComment = sqlServerComments.get(colName.toLowerCase());
                    }
                    map.put("COLUMN_COMMENT", colComment);
                    // COLUMN_SIZE fills both precision and maximum length, so VARCHAR(50) reports
                    // 50 for both, and DECIMAL(10,2) reports precision 10 and scale 2.
                    map.put("NUMERIC_PRECISION", rs.getObject("COLUMN_SIZE"));
                    map.put("NUMERIC_SCALE", rs.getObject("DECIMAL_DIGITS"));
                    map.put("CHARACTER_MAXIMUM_LENGTH", rs.getObject("COLUMN_SIZE"));
                    // JDBC NULLABLE is 0 for no nulls, 1 for nullable and 2 for unknown. Unknown
                    // is therefore reported as "YES".
                    map.put("NULLABLE", rs.getInt("NULLABLE") != 0 ? "YES" : "NO");
                    // Marked "PRI" when the upper-cased name is in the primary key set, otherwise
                    // an empty string.
                    map.put("COLUMN_KEY", colName != null && primaryKeys.contains(colName.toUpperCase()) ? "PRI" : "");
                    result.add(map);
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("加载字段元数据失败：" + e.getMessage(), e);
        }
        return result;
    }

    /** 取指定数据源的 schema/database 名 */
    public String getSchemaName(String dbSourceId) {
        try (Connection connection = openConnection(dbSourceId)) {
            DatabaseMetaData metaData = connection.getMetaData();
            // MySQL and MariaDB keep the database name in the catalog, so it is returned directly;
            // other products return the resolved schema, falling back to the catalog.
            String product = metaData.getDatabaseProductName().toUpperCase();
            if (product.contains("MYSQL") || product.contains("MARIADB")) {
                return connection.getCatalog();
            }
            String[] cs = resolveCatalogAndSchema(connection, metaData);
            return cs[1] != null ? cs[1] : cs[0];
        } catch (SQLException e) {
            // Only SQLException is caught; a RuntimeException from openConnection, such as an
            // unknown source id, still propagates.
            log.warn("getSchemaName 失败: {}", e.getMessage());
            return null;
        }
    }

    // ==================== 内部方法 ====================

    private Set<String> getPrimaryKeys(DatabaseMetaData metaData, String catalog, String schema, String tableName)
            throws SQLException {
        // A table without a primary key yields an empty set, and then no column is marked "PRI".
        Set<String> pks = new HashSet<>();
        try (ResultSet rs = metaData.getPrimaryKeys(catalog, schema, tableName)) {
            while (rs.next()) {
                String columnName = rs.getString("COLUMN_NAME");
                if (!isBlank(columnName)) {
                    pks.add(columnName.toUpperCase());
                }
            }
        }
        return pks;
    }

    /**
     * A failure to read the product name counts as "not SQL Server", which disables the comment
     * fallbacks.
     */
    private static boolean isSqlServer(DatabaseMetaData metaData) {
        try {
            return metaData.getDatabaseProductName().toUpperCase().contains("SQL SERVER");
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * minor_id = 0 selects object-level descriptions of user tables ('U') and views ('V'); names
     * are not schema-qualified, so when two schemas share a table name, the row read last
     * overwrites the earlier one in the map.
     */
    private Map<String, String> loadSqlServerTableComments(Connection connection, DatabaseMetaData metaData) {
        Map<String, String> comments = new LinkedHashMap<>();
        if (!isSqlServer(metaData)) return comments;
        String sql = "SELECT o.name AS tname, CAST(ep.value AS NVARCHAR(MAX)) AS cval "
                + "FROM sys.objects o "
                + "JOIN sys.extended_properties ep ON ep.major_id = o.object_id "
                + "AND ep.minor_id = 0 AND ep.name = 'MS_Description' "
                + "WHERE o.type IN ('U','V')";
        try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                String name = rs.getString("tname");
                String val = rs.getString("cval");
                if (!isBlank(name) && !isBlank(val)) {
                    comments.put(name.toLowerCase(), val);
                }
            }
        } catch (SQLException e) {
            log.warn("loadSqlServerTableComments 失败: {}", e.getMessage());
        }
        return comments;
    }

    /**
     * OBJECT_ID(?) resolves the given name to one object, and minor_id = column_id ties each
     * description to its column; on any SQL error an empty map is returned, so columns simply keep
     * blank comments.
     */
    private Map<String, String> loadSqlServerColumnComments(Connection connection, DatabaseMetaData metaData, String tableName) {
        Map<String, String> comments = new LinkedHashMap<>();
        if (!isSqlServer(metaData)) return comments;
        String sql = "SELECT c.name AS cname, CAST(ep.value AS NVARCHAR(MAX)) AS cval "
                + "FROM sys.columns c "
                + "JOIN sys.extended_properties ep ON ep.major_id = c.object_id "
                + "AND ep.minor_id = c.column_id AND ep.name = 'MS_Description' "
                + "WHERE c.object_id = OBJECT_ID(?)";
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, tableName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String name = rs.getString("cname");
                    String val = rs.getString("cval");
                    if (!isBlank(name) && !isBlank(val)) {
                        comments.put(name.toLowerCase(), val);
                    }
                }
            }
        } catch (SQLException e) {
            log.warn("loadSqlServerColumnComments 失败: {}", e.getMessage());
        }
        return comments;
    }

    /** 打开连接，dbSourceId 为 "default" 或空时走主库，否则走动态数据源 */
    private Connection openConnection(String dbSourceId) throws SQLException {
        Connection conn;
        // A blank id or the literal "default" selects the injected primary data source.
        if (isBlank(dbSourceId) || "default".equals(dbSourceId)) {
            conn = dataSource.getConnection();
        } else {
            try {
                DataSource ds = jmreportDynamicDbUtil.getDataSource(dbSourceId);
                if (ds == null) throw new RuntimeException("数据源不存在: " + dbSourceId);
                conn = ds.getConnection();
            } catch (SQLException e) {
                // SQLException passes through unchanged; any other failure, including the
                // missing-source RuntimeException thrown just above, is wrapped again with a
                // connection-failure message.
                throw e;
            } catch (Exception e) {
                throw new RuntimeException("打开数据源连接失败：" + e.getMessage(), e);
            }
        }
        // Runs on every new connection and does nothing unless the product is Oracle, so that
        // getColumns and getTables return remarks there.
        enableOracleRemarks(conn);
        return conn;
    }

    private String[] resolveCatalogAndSchema(Connection connection, DatabaseMetaData metaData) throws SQLException {
        String product = metaData.getDatabaseProductName().toUpperCase();
        String catalog;
        String schema;
        // MySQL and MariaDB narrow by catalog only, and Oracle and PostgreSQL by schema only; SQL
        // Server and any other product pass both the current catalog and the current schema.
        if (product.contains("MYSQL") || product.contains("MARIADB")) {
            catalog = connection.getCatalog();
            schema = null;
        } else if (product.contains("ORACLE")) {
            catalog = null;
            schema = getSchemaSafe(connection);
            // Oracle falls back to the login user when no current schema is reported, and
            // upper-cases the result because Oracle stores unquoted identifiers in upper case.
            if (isBlank(schema)) schema = metaData.getUserName();
            if (schema != null) schema = schema.toUpperCase();
        } else if (product.contains("POSTGRESQL")) {
            catalog = null;
            schema = getSchemaSafe(connection);
        } else if (product.contains("SQL SERVER")) {
            catalog = connection.getCatalog();
            schema = getSchemaSafe(connection);
        } else {
            catalog = connection.getCatalog();
            schema = getSchemaSafe(connection);
        }
        return new String[]{catalog, schema};
    }

    /** Oracle 专用：启用 setRemarksReporting(true) 让 getColumns 返回注释 */
    private void enableOracleRemarks(Connection conn) {
        try {
            if (!conn.getMetaData().getDatabaseProductName().toUpperCase().contains("ORACLE")) {
                return;
            }
            // Reflection avoids a compile-time dependency on the Oracle driver; unwrap reaches the
            // driver connection behind a pool wrapper.
            Class<?> oracleConnClass = Class.forName("oracle.jdbc.OracleConnection");
            Object oracleConn = conn.unwrap(oracleConnClass);
            oracleConnClass.getMethod("setRemarksReporting", boolean.class).invoke(oracleConn, true);
        } catch (Throwable ignore) {
            // 非 Oracle 环境、没有驱动类或反射失败时忽略
        }
    }

    private static String getSchemaSafe(Connection conn) {
        // Catching Throwable also covers drivers that predate Connection.getSchema and throw
        // AbstractMethodError; in that case the schema is null.
        try { return conn.getSchema(); }
        catch (Throwable ignore) { return null; }
    }

    private static boolean isBlank(String s) {
        // Whitespace-only strings count as blank, so a REMARKS value of "  " still triggers the
        // SQL Server fallback.
        return s == null || s.trim().isEmpty();
    }
}
