/*
 * Reads table and column metadata through plain JDBC, from either the application's own DataSource
 * or an external one looked up by id. Each public method opens its own connection through
 * openConnection, which also enables Oracle remark reporting. It then derives the catalog/schema
 * pair per database product with resolveCatalogAndSchema, so listTables, listColumns and
 * getSchemaName look at the same namespace. On SQL Server, comments missing from JDBC REMARKS are
 * filled from sys.extended_properties, keyed by lower-cased name. SQL errors in the two listing
 * methods become RuntimeException, while getSchemaName logs them and returns null.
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

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.dyndb.DynamicDbUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 表/字段元数据查询助手；纯 JDBC 实现。
 */
@Slf4j
@Component("jmReportTableMetadataHelper")
public class TableMetadataHelper {

    /**
     * Connections come from here when dbSourceId is blank or "default"; every other id goes
     * through jmreportDynamicDbUtil.
     */
    @Autowired
    private DataSource dataSource;

    // 用于解析外部数据源
    @Autowired
    private DynamicDbUtil jmreportDynamicDbUtil;

    /**
     * Returns one insertion-ordered map per table or view, with keys "name" and "comment". The "%"
     * pattern matches every name inside the resolved catalog/schema, and the connection is closed
     * by try-with-resources before the list is returned.
     */
    public List<Map<String, Object>> listTables(String dbSourceId) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection conn = openConnection(dbSourceId)) {
            DatabaseMetaData md = conn.getMetaData();
            // 与 listColumns 保持一致：同样通过 resolveCatalogAndSchema 拿到 (catalog, schema)。
            String[] catalogAndSchema = resolveCatalogAndSchema(conn, md);
            String catalog = catalogAndSchema[0];
            String schema = catalogAndSchema[1];
            // SQL Server：用 sys.extended_properties 兜底表注释
            Map<String, String> tableCommentsSqlServer = loadSqlServerTableComments(conn, md);
            try (ResultSet rs = md.getTables(catalog, schema, "%", new String[]{"TABLE", "VIEW"})) {
                while (rs.next()) {
                    String name = rs.getString("TABLE_NAME");
                    if (isBlank(name)) continue;
                    Map<String, Object> row = new LinkedHashMap<>(4);
                    row.put("name", name);
                    String comment = rs.getString("REMARKS");
                    // SQL Server 兜底：JDBC 表注释为空时使用扩展属性
                    if (isBlank(comment) && !tableCommentsSqlServer.isEmpty()) {
                        // The key is lower-cased to match how the map was filled, so a table
                        // "Orders" finds the entry stored as "orders". The comment stays null when
                        // no extended property exists.
                        comment = tableCommentsSqlServer.get(name.toLowerCase());
                    }
                    row.put("comment", comment);
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new RuntimeException("加载表列表失败：" + e.getMessage(), e);
        }
    }

    /**
     * Builds one map per column, with keys named like information_schema columns. tableName is
     * passed as the JDBC name pattern, so % and _ in it act as wildcards.
     */
    public List<Map<String, Object>> listColumns(String dbSourceId, String tableName) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Connection conn = openConnection(dbSourceId)) {
            DatabaseMetaData md = conn.getMetaData();
            // 一次性把 (catalog, schema) 解析好——后续 primary keys + columns 都复用同一对参数。
            String[] catalogAndSchema = resolveCatalogAndSchema(conn, md);
            String catalog = catalogAndSchema[0];
            String schema = catalogAndSchema[1];
            // Primary-key names are stored upper-cased and compared with colName.toUpperCase()
            // below, so matching ignores case.
            Set<String> pks = getPrimaryKeys(md, catalog, schema, tableName);
            // SQL Server：用 sys.extended_properties 兜底列注释
            Map<String, String> colCommentsSqlServer = loadSqlServerColumnComments(conn, md, tableName);
            try (ResultSet rs = md.getColumns(catalog, schema, tableName, null)) {
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>(8);
                    String colName = rs.getString("COLUMN_NAME");
                    row.put("COLUMN_NAME", colName);
                    row.put("DATA_TYPE", rs.getString("TYPE_NAME"));
                    String colComment = rs.getString("REMARKS");
                    if (isBlank(colComment) && colName != null && !colCommentsSqlServer.isEmpty()) {
                        colComment = colCommentsSqlServer.get(colName.toLowerCase());
                    }
                    row.put("COLUMN_COMMENT", colComment);
                    // COLUMN_SIZE feeds both NUMERIC_PRECISION and CHARACTER_MAXIMUM_LENGTH. For
                    // DECIMAL(10,2), that gives 10 and 10, with NUMERIC_SCALE 2.
                    row.put("NUMERIC_PRECISION", rs.getObject("COLUMN_SIZE"));
                    row.put("NUMERIC_SCALE", rs.getObject("DECIMAL_DIGITS"));
                    row.put("CHARACTER_MAXIMUM_LENGTH", rs.getObject("COLUMN_SIZE"));
                    // Only columnNoNulls yields "n"; columnNullableUnknown is reported as "y".
                    row.put("NULLABLE", rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls ? "y" : "n");
                    // Each member of a composite key is marked "PRI"; other columns get an empty
                    // string, not null.
                    row.put("COLUMN_KEY", colName != null && pks.contains(colName.toUpperCase())
                        ? "PRI" : "");
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new RuntimeException("加载字段元数据失败：" + e.getMessage(), e);
        }
    }

    /**
     * 拿到当前连接的"库名"(Schema)。
     *
     * <p>MySQL / MariaDB 返回 catalog；其他数据库优先返回 schema，没有则返回 catalog。
     * 出错时返回 {@code null}。</p>
     */
    public String getSchemaName(String dbSourceId) {
        try (Connection conn = openConnection(dbSourceId)) {
            DatabaseMetaData md = conn.getMetaData();
            String product = md.getDatabaseProductName().toUpperCase();
            // MySQL / MariaDB：数据库名就是 catalog，没有独立的 schema 概念
            if (product.contains("MYSQL") || product.contains("MARIADB")) {
                // For MySQL/MariaDB, the connection's current catalog is the database name.
                return conn.getCatalog();
            }
            // 其他 RDBMS：返回 resolveCatalogAndSchema 给出的 schema 维度名。
            String[] catalogAndSchema = resolveCatalogAndSchema(conn, md);
            // When the driver reports no schema, the catalog is returned instead. Null is returned
            // when both are null.
            return catalogAndSchema[1] != null ? catalogAndSchema[1] : catalogAndSchema[0];
        } catch (SQLException e) {
            log.warn("getSchemaName 失败: {}", e.getMessage());
            return null;
        }
    }

    /** 获取表的主键字段名集合（大写） */
    private Set<String> getPrimaryKeys(DatabaseMetaData md,
                                       String catalog, String schema, String tableName) throws SQLException {
        Set<String> pks = new HashSet<>();
        // Uses the same catalog/schema pair as getColumns, so keys and columns come from the same
        // table.
        try (ResultSet rs = md.getPrimaryKeys(catalog, schema, tableName)) {
            while (rs.next()) {
                String colName = rs.getString("COLUMN_NAME");
                if (!isBlank(colName)) {
                    pks.add(colName.toUpperCase());
                }
            }
        }
        return pks;
    }

    /** 是否 SQL Server —— 需要用 sys.extended_properties 兜底注释 */
    private static boolean isSqlServer(DatabaseMetaData md) {
        try {
            // Matches any product name containing "SQL SERVER". A metadata error counts as not SQL
            // Server, so the fallback is simply skipped.
            return md.getDatabaseProductName().toUpperCase().contains("SQL SERVER");
        } catch (SQLException e) {
            return false;
        }
    }

    /** SQL Server 表注释兜底：查 sys.extended_properties，
     *  `minor_id = 0` 代表整表（而非列）的 MS_Description 扩展属性；失败空 Map，不抛 */
    private Map<String, String> loadSqlServerTableComments(Connection conn, DatabaseMetaData md) {
        Map<String, String> out = new LinkedHashMap<>();
        if (!isSqlServer(md)) return out;
        // minor_id = 0 selects the object-level property, and types U and V cover user tables and
        // views, mirroring TABLE/VIEW in getTables. The query is not filtered by schema, so names
        // from all schemas share one map and a duplicate name keeps the last row read.
        String sql = "SELECT o.name AS tname, "
            + "CAST(ep.value AS NVARCHAR(MAX)) AS cval "
            + "FROM sys.objects o "
            + "JOIN sys.extended_properties ep "
            + "ON ep.major_id = o.object_id AND ep.minor_id = 0 "
            + "AND ep.name = 'MS_Description' "
            + "WHERE o.type IN ('U','V')";
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                String name = rs.getString("tname");
                String val = rs.getString("cval");
                if (!isBlank(name) && !isBlank(val)) {
                    out.put(name.toLowerCase(), val);
                }
            }
        } catch (SQLException e) {
            // Rows put before the failure stay in the returned map; the caller only sees fewer
            // comments.
            log.warn("loadSqlServerTableComments 失败: {}", e.getMessage());
        }
        return out;
    }

    /** SQL Server 列注释兜底：extended_properties 的 minor_id = 列 id 时对应该列的 MS_Description；失败空 Map，不抛 */
    private Map<String, String> loadSqlServerColumnComments(Connection conn, DatabaseMetaData md, String tableName) {
        Map<String, String> out = new LinkedHashMap<>();
        if (!isSqlServer(md)) return out;
        // minor_id equals column_id here, so only column-level descriptions are returned. If
        // OBJECT_ID(?) yields NULL for the name, no rows match and the map stays empty.
        String sql = "SELECT c.name AS cname, "
            + "CAST(ep.value AS NVARCHAR(MAX)) AS cval "
            + "FROM sys.columns c "
            + "JOIN sys.extended_properties ep "
            + "ON ep.major_id = c.object_id AND ep.minor_id = c.column_id "
            + "AND ep.name = 'MS_Description' "
            + "WHERE c.object_id = OBJECT_ID(?)";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            // The table name is bound as a parameter rather than concatenated into the SQL.
            ps.setString(1, tableName);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String name = rs.getString("cname");
                    String val = rs.getString("cval");
                    if (!isBlank(name) && !isBlank(val)) {
                        out.put(name.toLowerCase(), val);
                    }
                }
            }
        } catch (SQLException e) {
            log.warn("loadSqlServerColumnComments 失败: {}", e.getMessage());
        }
        return out;
    }

    // ==================== 内部工具 ====================

    /**
     * 打开 JDBC 连接；{@code dbSourceId} 为空或为 "default" 时走 jimuReport 自己的 DataSource，
     * 否则经 {@link DynamicDbUtil#getDataSource} 解析外部数据源。
     */
    private Connection openConnection(String dbSourceId) throws SQLException {
        Connection conn;
        if (isBlank(dbSourceId) || "default".equals(dbSourceId)) {
            conn = dataSource.getConnection();
        } else {
            try {
                DataSource ds = jmreportDynamicDbUtil.getDataSource(dbSourceId);
                // This RuntimeException is caught by the generic catch below and wrapped once
                // more, with the "打开数据源连接失败" prefix.
                if (ds == null) {
                    throw new RuntimeException("数据源不存在: " + dbSourceId);
                }
                conn = ds.getConnection();
            } catch (SQLException se) {
                throw se;
            } catch (Exception e) {
                throw new RuntimeException("打开数据源连接失败：" + e.getMessage(), e);
            }
        }
        // Oracle 需要开启 REMARKS 返回
        enableOracleRemarks(conn);
        return conn;
    }

    /**
     * Oracle 连接上调用 {@code oracle.jdbc.OracleConnection.setRemarksReporting(true)}，
     * 使 {@code DatabaseMetaData.getTables/getColumns} 返回 REMARKS。
     *
     * <p>这里用反射避免对 Oracle 驱动的编译期依赖；非 Oracle 库直接跳过，失败一律静默。</p>
     */
    private void enableOracleRemarks(Connection conn) {
        try {
            DatabaseMetaData md = conn.getMetaData();
            String product = md.getDatabaseProductName();
            if (product == null || !product.toUpperCase().contains("ORACLE")) {
                return;  // 非 Oracle 直接跳过
            }
            Class<?> oracleConnClass = Class.forName("oracle.jdbc.OracleConnection");
            // unwrap reaches the Oracle driver connection beneath any pool wrapper, so the
            // reflective call targets the right object.
            Object oracleConn = conn.unwrap(oracleConnClass);
            oracleConnClass.getMethod("setRemarksReporting", boolean.class).invoke(oracleConn, true);
        } catch (Throwable t) {
            // classpath 没有 ojdbc / unwrap 失败 / 反射失败 → 静默跳过
        }
    }

    /**
     * 按"数据库产品"返回 (catalog, schema)：
     *
     * <ul>
     *   <li><b>MySQL / MariaDB</b>：只用 catalog（数据库名），schema 传 null。</li>
     *   <li><b>Oracle</b>：catalog = null，schema 优先用 {@code conn.getSchema()}，
     *       兜底 {@code md.getUserName()}，并转为大写。</li>
     *   <li><b>PostgreSQL</b>：catalog = null，schema 用 {@code conn.getSchema()}。</li>
     *   <li><b>SQL Server</b>：catalog = conn.getCatalog()，schema 用 conn.getSchema()。</li>
     *   <li><b>其他</b>：{@code conn.getCatalog()} / {@code conn.getSchema()}。</li>
     * </ul>
     */
    private String[] resolveCatalogAndSchema(Connection conn, DatabaseMetaData md) throws SQLException {
        // Branches are tested in order and the first match wins, so a name containing "MYSQL"
        // never reaches the later checks.
        String up = md.getDatabaseProductName().toUpperCase();

        String catalog;
        String schema;

        if (up.contains("MYSQL") || up.contains("MARIADB")) {
            catalog = conn.getCatalog();
            schema = null;
        } else if (up.contains("ORACLE")) {
            catalog = null;
            schema = currentSchema(conn);
            if (isBlank(schema)) schema = md.getUserName();
            // Oracle stores unquoted identifiers in upper case, so a user "scott" becomes schema
            // "SCOTT" for the metadata calls.
            if (schema != null) schema = schema.toUpperCase();
        } else if (up.contains("POSTGRESQL")) {
            // A null catalog tells the JDBC metadata calls not to filter by catalog.
            catalog = null;
            schema = currentSchema(conn);
        } else if (up.contains("SQL SERVER")) {
            catalog = conn.getCatalog();
            schema = currentSchema(conn);
        } else {
            // Products not listed above use both values as the driver reports them.
            catalog = conn.getCatalog();
            schema = currentSchema(conn);
        }
        return new String[]{catalog, schema};
    }

    /** 获取连接当前 schema；驱动不支持时返回 null */
    private static String currentSchema(Connection conn) {
        try {
            // Drivers that predate getSchema can throw an Error rather than SQLException, which is
            // why Throwable is caught.
            return conn.getSchema();
        } catch (Throwable ignore) {
            return null;
        }
    }

    private static boolean isBlank(String s) {
        // Whitespace-only strings count as blank, so "  " is treated like null for ids, names and
        // comments.
        return s == null || s.trim().isEmpty();
    }
}
