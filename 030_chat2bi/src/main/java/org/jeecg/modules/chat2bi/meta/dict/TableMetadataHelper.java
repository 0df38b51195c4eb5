/*
 * Loads table, column and key metadata from relational sources through JDBC DatabaseMetaData. It
 * fills blank table and column comments with MySQL/MariaDB or SQL Server catalog queries, and runs
 * read-only SELECT/WITH queries that return column labels and string rows. Each public method
 * first asks the NoSQL router whether the source id is a NoSQL source; if so, the work goes to the
 * gateway, so callers get the same TableMetadata, ColumnMetadata and columns/rows map shapes
 * either way. Relational paths open one connection per call through openConnection, which also
 * tries to switch on Oracle remark reporting, and close it before returning. SQLExceptions surface
 * as RuntimeExceptions with a prefixed message, while failures while filling comments are only
 * logged.
 */
package org.jeecg.modules.chat2bi.meta.dict;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.common.Chat2biSqlFilterUtil;
import org.jeecg.modules.chat2bi.datasource.service.IChat2biDatasourceService;
import org.jeecg.modules.chat2bi.meta.vo.ColumnMetadata;
import org.jeecg.modules.chat2bi.meta.vo.TableMetadata;
import org.jeecg.modules.chat2bi.mongo.ColumnProfile;
import org.jeecg.modules.chat2bi.mongo.FieldSchema;
import org.jeecg.modules.chat2bi.mongo.NosqlException;
import org.jeecg.modules.chat2bi.mongo.NosqlGateway;
import org.jeecg.modules.chat2bi.mongo.NosqlRouter;
import org.jeecg.modules.chat2bi.mongo.NosqlSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 表结构元数据加载器。
 *
 * <p>通过 DatabaseMetaData 抽取表/字段/主键，并用 MySQL / SQL Server 的原生 SQL 补全表注释。
 * 同时提供 getQueryColumns（仅解析列）与 queryRows（执行查询取行）。
 *
 * <p>数据源分发：dbSourceId 为空 / "default" 走默认数据源；否则经
 * IChat2biDatasourceService 打开连接。
 */
@Slf4j
@Component("chat2biTableMetadataHelper")
public class TableMetadataHelper {

    /**
     * Pool used when the source id is blank or "default"; any other id goes through
     * datasourceService.
     */
    @Autowired
    private DataSource dataSource;

    /**
     * Opens connections for configured source ids; its SQLExceptions pass through openConnection
     * unchanged and any other failure is wrapped in a RuntimeException.
     */
    @Autowired
    private IChat2biDatasourceService datasourceService;

    /** NoSQL 数据源路由。 */
    @Autowired
    private NosqlRouter nosqlRouter;

    /** 是否为 NoSQL 数据源。 */
    public boolean isNoSqlSource(String dbSourceId) {
        // A null router makes every id count as relational, so all methods take their JDBC branch.
        return nosqlRouter != null && nosqlRouter.isNosqlSource(dbSourceId);
    }

    /** 数据源类型；取不到时默认 "MySQL"。 */
    public String getDbType(String dbSourceId) {
        // detectDbType returns null on any failure, such as an unreachable source; that null
        // becomes "MySQL" here, so this method never returns null.
        String type = detectDbType(dbSourceId);
        return type == null ? "MySQL" : type;
    }

    /**
     * 数据源类型：关系库返回 JDBC 产品名（MySQL / Oracle / PostgreSQL 等）；NoSQL 固定返回 "Calcite-MongoDB"；
     * 获取失败返回 null。
     */
    public String detectDbType(String dbSourceId) {
        // Checked before opening a connection, so NoSQL ids never reach openConnection.
        if (isNoSqlSource(dbSourceId)) {
            return "Calcite-MongoDB";
        }
        // The connection exists only to read the product name and is closed by try-with-resources
        // right after; openConnection has already tried the Oracle switch on it.
        try (Connection conn = openConnection(dbSourceId)) {
            return conn.getMetaData().getDatabaseProductName();
        } catch (Exception e) {
            log.warn("[chat2bi] 获取数据库类型失败：{}", e.getMessage());
            return null;
        }
    }

    /** 原始 JDBC URL；NoSQL 返回 mysql 伪 JDBC 前缀；获取失败返回空串。 */
    public String getJdbcUrl(String dbSourceId) {
        if (isNoSqlSource(dbSourceId)) {
            // Fixed prefix rather than a real URL; no connection is opened for NoSQL ids.
            return "jdbc:mysql:";
        }
        try (Connection conn = openConnection(dbSourceId)) {
            return conn.getMetaData().getURL();
        } catch (Exception e) {
            log.warn("[chat2bi] 获取JDBC URL失败：{}", e.getMessage());
            // Failure yields the empty string, not null, so callers can call string methods on the
            // result.
            return "";
        }
    }

    /** 表名 → 表注释（驱动产品名为 Oracle 时自动开启 REMARKS 上报）。 */
    public Map<String, String> listTableComments(String dbSourceId) {
        // NoSQL 无 JDBC 元数据：经网关列举可查询集合，注释留空
        if (isNoSqlSource(dbSourceId)) {
            // Every value in the returned map is null, since collections carry no remarks here.
            return listNoSqlCollections(dbSourceId);
        }
        try (Connection connection = openConnection(dbSourceId)) {
            // LinkedHashMap keeps the order in which the driver lists tables; a repeated name
            // overwrites its earlier remark.
            Map<String, String> tableComments = new LinkedHashMap<>();
            DatabaseMetaData metaData = connection.getMetaData();
            // cs[0] is the catalog and cs[1] the schema, chosen per database product by
            // resolveCatalogAndSchema.
            String[] cs = resolveCatalogAndSchema(connection, metaData);
            // Pattern "%" lists every table and view in that catalog/schema; REMARKS may be null,
            // and those nulls are what the fill steps below replace.
            try (ResultSet tables = metaData.getTables(cs[0], cs[1], "%", new String[]{"TABLE", "VIEW"})) {
                while (tables.next()) {
                    String tableName = tables.getString("TABLE_NAME");
                    if (isBlank(tableName)) {
                        continue;
                    }
                    // Stored even when REMARKS is null, so the fill methods find the name already
                    // present and may supply a comment.
                    tableComments.put(tableName, tables.getString("REMARKS"));
                }
            }
            // At most one fill branch runs, and both change only entries whose comment is blank;
            // other products keep whatever REMARKS the driver returned.
            if (isSqlServer(metaData)) {
                fillSqlServerTableComments(connection, tableComments);
            } else if (isMysqlFamily(metaData)) {
                fillMysqlTableComments(connection, tableComments);
            }
            return tableComments;
        } catch (SQLException e) {
            throw new RuntimeException("加载表列表失败：" + e.getMessage(), e);
        }
    }

    /**
     * Same as getTableMetadataWithRefresh with refresh false.
     */
    public TableMetadata getTableMetadata(String dbSourceId, String tableName) {
        return getTableMetadataWithRefresh(dbSourceId, tableName, false);
    }

    /** refresh 仅对 NoSQL 数据源生效：为 true 时强制重新采样字段。 */
    public TableMetadata getTableMetadataWithRefresh(String dbSourceId, String tableName, boolean refresh) {
        // Either branch gets a one-name list; for relational sources that name is a LIKE pattern,
        // so several tables may come back.
        List<TableMetadata> tables = isNoSqlSource(dbSourceId)
                ? loadNoSqlTableMetadata(dbSourceId, Collections.singletonList(tableName), refresh)
                : loadTableMetadataList(dbSourceId, Collections.singletonList(tableName));
        // Returns the first match in driver order, or null when nothing matched.
        return tables.isEmpty() ? null : tables.get(0);
    }

    public List<TableMetadata> loadTableMetadataList(String dbSourceId, List<String> tableNames) {
        // Null or empty input returns an immutable empty list without touching any source.
        if (tableNames == null || tableNames.isEmpty()) {
            return Collections.emptyList();
        }
        if (isNoSqlSource(dbSourceId)) {
            return loadNoSqlTableMetadata(dbSourceId, tableNames, false);
        }
        // One connection and one catalog/schema resolution serve every requested name.
        try (Connection connection = openConnection(dbSourceId)) {
            DatabaseMetaData metaData = connection.getMetaData();
            String[] cs = resolveCatalogAndSchema(connection, metaData);
            List<TableMetadata> result = new ArrayList<>();
            for (String tableName : tableNames) {
                // Blank names are skipped, so they add nothing to the result.
                if (isBlank(tableName)) {
                    continue;
                }
                // addAll, because a name matched as a pattern can return zero or several tables.
                result.addAll(loadTables(metaData, cs[0], cs[1], tableName));
            }
            // SQL Server fills both table and column comments; MySQL/MariaDB fills only blank
            // table comments; other products keep the driver's REMARKS.
            if (isSqlServer(metaData)) {
                fillSqlServerColumnComments(connection, result);
            } else if (isMysqlFamily(metaData)) {
                // MariaDB 若 REMARKS 返 null 同样兜底
                fillMissingTableComments(connection, result);
            }
            return result;
        } catch (SQLException e) {
            throw new RuntimeException("加载表结构失败：" + e.getMessage(), e);
        }
    }

    /** 仅解析列；驱动无法预取元数据时以 maxRows=1 执行取列。 */
    public List<ColumnMetadata> getQueryColumns(String dbSourceId, String sql) {
        // Trailing semicolons are removed one at a time with a trim after each, so "SELECT 1 ; ;"
        // becomes "SELECT 1".
        String trimmed = sql == null ? "" : sql.trim();
        while (trimmed.endsWith(";")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1).trim();
        }
        // Null, blank or semicolon-only SQL returns an empty list rather than an error.
        if (trimmed.isEmpty()) {
            return Collections.emptyList();
        }
        if (isNoSqlSource(dbSourceId)) {
            return queryNoSqlColumns(dbSourceId, trimmed);
        }
        // Only prepared at first; unlike the row queries, no SELECT/WITH check is made here.
        try (Connection conn = openConnection(dbSourceId);
             PreparedStatement ps = conn.prepareStatement(trimmed)) {
            // md stays null when the driver throws, which forces the execution fallback below.
            ResultSetMetaData md = null;
            try {
                // 部分驱动未执行即可 getMetaData
                md = ps.getMetaData();
            } catch (SQLException ignore) {
                // 回退：maxRows=1 执行取 metaData
            }
            // A zero column count is treated like missing metadata and also falls through to
            // execution.
            if (md != null && md.getColumnCount() > 0) {
                return readColumnMetadata(md);
            }
            // Caps the fallback run at one row, since only the result set's metadata is read.
            ps.setMaxRows(1);
            try (ResultSet rs = ps.executeQuery()) {
                return readColumnMetadata(rs.getMetaData());
            }
        } catch (SQLException e) {
            throw new RuntimeException("SQL 解析失败：" + e.getMessage(), e);
        }
    }

    /**
     * 执行查询取数。columns 为展示标签（AS 别名），大小写保留。
     */
    public Map<String, Object> queryRows(String dbSourceId, String sql, int maxRows) {
        // Passing null parseSql makes the alias map come from the executed SQL itself.
        return queryRowsWithColumnNames(dbSourceId, sql, maxRows, null);
    }

    /**
     * PreparedStatement 参数化执行查询，仅支持 SELECT/WITH；NoSQL 数据源不支持。
     */
    public Map<String, Object> queryRowsWithParams(String dbSourceId, String sql,
                                                   List<Object> params, int maxRows) {
        // The text is trimmed and lowercased before the prefix test, so leading whitespace and any
        // letter case pass, but a leading comment or parenthesis is refused.
        String head = sql == null ? "" : sql.trim().toLowerCase();
        if (!head.startsWith("select") && !head.startsWith("with")) {
            throw new RuntimeException("仅支持查询语句（SELECT/WITH）");
        }
        // Checked after the statement test, so a non-query on a NoSQL source reports the statement
        // error first.
        if (isNoSqlSource(dbSourceId)) {
            throw new RuntimeException("NoSQL 数据源不支持参数化查询");
        }
        try (Connection conn = openConnection(dbSourceId);
             PreparedStatement ps = conn.prepareStatement(sql)) {
            // Zero or a negative maxRows leaves the driver's default limit in place.
            if (maxRows > 0) {
                ps.setMaxRows(maxRows);
            }
            // Parameters bind in list order to 1-based placeholders; a null list binds nothing.
            for (int i = 0; params != null && i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount();
                List<String> columns = new ArrayList<>(n);
                for (int i = 1; i <= n; i++) {
                    // getColumnLabel gives the AS alias; a blank label falls back to the column
                    // name.
                    String label = md.getColumnLabel(i);
                    columns.add(isBlank(label) ? md.getColumnName(i) : label);
                }
                List<List<String>> rows = new ArrayList<>();
                while (rs.next()) {
                    List<String> row = new ArrayList<>(n);
                    for (int i = 1; i <= n; i++) {
                        // Every value is read as a string; date and time values lose an all-zero
                        // fraction, and SQL NULL becomes the empty string.
                        String v = stripTrailingZeroDecimal(rs.getString(i), md.getColumnType(i));
                        row.add(v == null ? "" : v);
                    }
                    rows.add(row);
                }
                // Unlike queryRowsWithColumnNames, this map has no columnNames entry.
                Map<String, Object> out = new LinkedHashMap<>(4);
                out.put("columns", columns);
                out.put("rows", rows);
                return out;
            }
        } catch (SQLException e) {
            throw new RuntimeException("执行SQL失败：" + e.getMessage(), e);
        }
    }

    /**
     * 查询取数：返回展示别名 columns、别名解析得到的物理列名 columnNames 与行数据。
     * parseSql 非空时用于 AS 别名解析，否则用执行的 SQL。
     */
    public Map<String, Object> queryRowsWithColumnNames(String dbSourceId, String sql, int maxRows, String parseSql) {
        // Same semicolon stripping as getQueryColumns, so "SELECT 1;" and "SELECT 1" run the same
        // text.
        String trimmed = sql == null ? "" : sql.trim();
        while (trimmed.endsWith(";")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1).trim();
        }
        // Unlike getQueryColumns, empty SQL is an error here.
        if (trimmed.isEmpty()) {
            throw new RuntimeException("SQL 为空");
        }
        // Lowercasing makes "Select" and "WITH" pass; anything else is refused before any source
        // is touched.
        String head = trimmed.toLowerCase();
        if (!head.startsWith("select") && !head.startsWith("with")) {
            throw new RuntimeException("仅支持查询语句（SELECT/WITH）");
        }
        // NoSQL execution gets the stripped SQL and the caller's parseSql as given.
        if (isNoSqlSource(dbSourceId)) {
            return queryNoSqlRows(dbSourceId, trimmed, maxRows, parseSql);
        }
        // A plain Statement runs the SQL text as given; no parameters are bound on this path.
        try (Connection conn = openConnection(dbSourceId);
             Statement st = conn.createStatement()) {
            if (maxRows > 0) {
                st.setMaxRows(maxRows);
            }
            try (ResultSet rs = st.executeQuery(trimmed)) {
                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount();
                List<String> columns = new ArrayList<>(n);
                for (int i = 1; i <= n; i++) {
                    String label = md.getColumnLabel(i);
                    columns.add(isBlank(label) ? md.getColumnName(i) : label);
                }
                // AS 别名解析：展示别名 → 物理列名（无别名则不在 map，置空）
                String sqlForParse = (parseSql != null && !parseSql.isBlank()) ? parseSql.trim() : trimmed;
                // The alias source is the trimmed parseSql when it has text, otherwise the
                // executed SQL.
                Map<String, String> parsed = SqlAliasParser.parseAliases(sqlForParse);
                List<String> columnNames = new ArrayList<>(n);
                for (String col : columns) {
                    // Lookup is by the exact label string; a miss stores "" so columnNames keeps
                    // the same length and order as columns, index for index.
                    String real = parsed.get(col);
                    columnNames.add(real != null ? real : "");
                }
                List<List<String>> rows = new ArrayList<>();
                while (rs.next()) {
                    List<String> row = new ArrayList<>(n);
                    for (int i = 1; i <= n; i++) {
                        // For a TIMESTAMP printed as text ending in "30.0" the stored value ends
                        // in "30", while "30.5" is left as it is.
                        String v = stripTrailingZeroDecimal(rs.getString(i), md.getColumnType(i));
                        row.add(v == null ? "" : v);
                    }
                    rows.add(row);
                }
                // Keys in insertion order are columns, columnNames and rows; each row is a list of
                // strings aligned with columns.
                Map<String, Object> out = new LinkedHashMap<>(4);
                out.put("columns", columns);
                out.put("columnNames", columnNames);
                out.put("rows", rows);
                return out;
            }
        } catch (SQLException e) {
            throw new RuntimeException("执行SQL失败：" + e.getMessage(), e);
        }
    }

    // -------- NoSQL 数据源分支（网关执行 SQL，统一结果结构） --------

    /**
     * NoSQL 取数：只执行 SQL 实际引用且已登记的集合；引用范围为空则拒绝。
     */
    private Map<String, Object> queryNoSqlRows(String dbSourceId, String sql, int maxRows, String parseSql) {
        // Only the collections found for this SQL are handed to the gateway as the scope.
        NosqlGateway gw = nosqlRouter.requireGateway();
        // Keyed by table name, holding the registered fields of each collection the SQL
        // references.
        Map<String, List<FieldSchema>> scope = nosqlRouter.columnsByTable(dbSourceId, sql);
        // An empty scope, for example SQL that names only unregistered collections, is rejected
        // before any query runs.
        if (scope.isEmpty()) {
            throw new NosqlException(NosqlException.ErrorCode.REJECTED,
                    "SQL 引用的集合不在已登记的数据表范围内，只能查询已纳入数据域的表");
        }
        return gw.executeQuery(nosqlRouter.loadSource(dbSourceId), sql, maxRows, scope, parseSql);
    }

    /** 列举可查询集合；不可查询的记录原因并跳过。 */
    private Map<String, String> listNoSqlCollections(String dbSourceId) {
        // Only collections flagged queryable enter the map; the others are logged at info level
        // with their reason.
        List<ColumnProfile> cols = nosqlRouter.requireGateway().listCollections(nosqlRouter.loadSource(dbSourceId));
        Map<String, String> out = new LinkedHashMap<>();
        for (ColumnProfile c : cols) {
            if (!c.isQueryable()) {
                log.info("[chat2bi] MongoDB 集合 {} 暂不可查询：{}", c.getName(), c.getReason());
                continue;
            }
            // Null comment, matching how listTableComments leaves comments empty for collections.
            out.put(c.getName(), null);
        }
        return out;
    }

    /**
     * 加载集合的字段列表，refresh=true 强制重新采样。_id 视为主键；字段过多被截断时在表注释中提示。
     */
    private List<TableMetadata> loadNoSqlTableMetadata(String dbSourceId, List<String> names, boolean refresh) {
        // Source and gateway are loaded once and reused for every name.
        List<TableMetadata> result = new ArrayList<>();
        NosqlSource source = nosqlRouter.loadSource(dbSourceId);
        NosqlGateway gw = nosqlRouter.requireGateway();
        for (String name : names) {
            // Blank names are skipped, so the result can be shorter than names.
            if (isBlank(name)) continue;
            // One schema sample per collection; the refresh flag is passed straight through.
            ColumnProfile.SampleResult inf = gw.getSchema(source, name, refresh);
            List<ColumnMetadata> cols = new ArrayList<>();
            for (FieldSchema nc : inf.getColumns()) {
                ColumnMetadata c = new ColumnMetadata();
                c.setColumnName(nc.getName());
                c.setDataType(nc.getDataType());
                // Only a field named exactly "_id" is marked as primary key; every field is marked
                // nullable.
                c.setPrimaryKey("_id".equals(nc.getName()));
                c.setNullable(true);
                c.setEnabled(nc.isEnabled());
                // The reason is kept only for disabled fields, so enabled ones never carry one.
                c.setDisabledReason(nc.isEnabled() ? null : nc.getReason());
                cols.add(c);
            }
            TableMetadata t = new TableMetadata();
            t.setTableName(name);
            // The truncation warning takes the table comment slot; otherwise the comment stays
            // null.
            t.setTableComment(inf.isTruncated()
                    ? "字段过多已截断（可能是用日期、用户 id 做键名），建议 DBA 建视图展平"
                    : null);
            t.setColumns(cols);
            result.add(t);
        }
        return result;
    }

    /**
     * NoSQL 取列：复用 queryNoSqlRows 取首行，columnName=展示标签。dataType 先按实际字段名
     * 查登记字段类型；查不到（表达式列等）再按首行取值推断 DOUBLE/VARCHAR。
     */
    private List<ColumnMetadata> queryNoSqlColumns(String dbSourceId, String sql) {
        // maxRows 1 limits the gateway run to the first row, which is all the type fallback below
        // reads.
        Map<String, Object> qr = queryNoSqlRows(dbSourceId, sql, 1, null);
        @SuppressWarnings("unchecked") List<String> columns = (List<String>) qr.get("columns");
        @SuppressWarnings("unchecked") List<String> columnNames = (List<String>) qr.get("columnNames");
        @SuppressWarnings("unchecked") List<List<String>> rows = (List<List<String>>) qr.get("rows");
        // 字段名(小写) → 登记数据类型
        Map<String, String> typeByCol = new HashMap<>();
        // columnsByTable is called again with the same SQL; its fields supply registered types for
        // real column names.
        for (List<FieldSchema> cs : nosqlRouter.columnsByTable(dbSourceId, sql).values()) {
            for (FieldSchema c : cs) {
                // Keys are lowercased with Locale.ROOT; putIfAbsent keeps the first table's type
                // when two referenced collections share a field name.
                typeByCol.putIfAbsent(c.getName().toLowerCase(Locale.ROOT), c.getDataType());
            }
        }
        List<ColumnMetadata> out = new ArrayList<>();
        for (int i = 0; i < columns.size(); i++) {
            ColumnMetadata c = new ColumnMetadata();
            c.setColumnName(columns.get(i));
            // A missing or shorter columnNames list makes that column count as having no real
            // name.
            String real = columnNames != null && i < columnNames.size() ? columnNames.get(i) : "";
            // A blank real name, as for an expression column, skips the registered lookup.
            String type = isBlank(real) ? null : typeByCol.get(real.toLowerCase(Locale.ROOT));
            if (type == null) {
                // 登记字段查不到（表达式等）→ 按首行值推断
                String v = !rows.isEmpty() && i < rows.get(0).size() ? rows.get(0).get(i) : "";
                // Any value the filter util accepts as a number, such as "12.5", makes the column
                // DOUBLE; everything else becomes VARCHAR.
                type = org.jeecg.modules.chat2bi.common.Chat2biSqlFilterUtil.isNumber(v) ? "DOUBLE" : "VARCHAR";
            }
            c.setDataType(type);
            // Query columns are never primary keys and are always nullable here.
            c.setPrimaryKey(false);
            c.setNullable(true);
            out.add(c);
        }
        return out;
    }

    /**
     * 日期/时间类列值去掉尾部全零小数（如 "10:21:30.0" 去 ".0"）。
     * 仅对日期时间类型处理，不影响数值类。
     */
    private String stripTrailingZeroDecimal(String value, int jdbcType) {
        // The regex strips only a dot followed by zeros at the very end: "10:21:30.000" becomes
        // "10:21:30", while "10:21:30.120" is unchanged.
        if (value != null && isDateTimeType(jdbcType)) {
            return value.replaceFirst("\\.0+$", "");
        }
        return value;
    }

    private boolean isDateTimeType(int jdbcType) {
        // Numeric types such as DECIMAL never match, so "5.0" in a numeric column keeps its
        // fraction.
        return jdbcType == java.sql.Types.DATE
                || jdbcType == java.sql.Types.TIME
                || jdbcType == java.sql.Types.TIMESTAMP
                || jdbcType == java.sql.Types.TIME_WITH_TIMEZONE
                || jdbcType == java.sql.Types.TIMESTAMP_WITH_TIMEZONE;
    }

    private List<ColumnMetadata> readColumnMetadata(ResultSetMetaData md) throws SQLException {
        List<ColumnMetadata> columns = new ArrayList<>();
        int n = md.getColumnCount();
        for (int i = 1; i <= n; i++) {
            ColumnMetadata c = new ColumnMetadata();
            // columnName=展示标签（AS 别名；无别名时=物理列名），大小写保留；columnComment 置 null。
            String label = md.getColumnLabel(i);
            if (isBlank(label)) {
                label = md.getColumnName(i);
            }
            c.setColumnName(label);
            c.setColumnComment(null);
            // A driver that cannot report display size yields 0, so the type reads like "INT(0)".
            int size;
            try {
                size = md.getColumnDisplaySize(i);
            } catch (Exception e) {
                size = 0;
            }
            // dataType always has the form TYPE(size); VARCHAR with size 255 gives "VARCHAR(255)".
            c.setDataType(md.getColumnTypeName(i) + "(" + size + ")");
            c.setPrimaryKey(false);
            try {
                // Only columnNoNulls gives false; columnNullableUnknown counts as nullable, as
                // does a failing call.
                c.setNullable(md.isNullable(i) != ResultSetMetaData.columnNoNulls);
            } catch (Exception e) {
                c.setNullable(true);
            }
            columns.add(c);
        }
        return columns;
    }

    // -------- 内部：DatabaseMetaData 抽取 --------

    /**
     * tablePattern 作为 LIKE 模式传入 getTables。
     */
    private List<TableMetadata> loadTables(DatabaseMetaData metaData,
                                           String catalog,
                                           String schema,
                                           String tablePattern) throws SQLException {
        List<TableMetadata> list = new ArrayList<>();

        // tablePattern is a LIKE pattern, so % and _ in a name act as wildcards; each matched
        // table gets its own keys, columns and entry.
        try (ResultSet tables = metaData.getTables(
                catalog, schema, tablePattern, new String[]{"TABLE", "VIEW"})) {

            while (tables.next()) {
                String actualTableName = tables.getString("TABLE_NAME");

                // Keys and columns are loaded with the actual name from the result row, not the
                // pattern, so each lookup targets one table.
                Set<String> primaryKeys = loadPrimaryKeys(metaData, catalog, schema, actualTableName);
                List<ColumnMetadata> columns = loadColumns(metaData, catalog, schema, actualTableName, primaryKeys);

                TableMetadata t = new TableMetadata();
                t.setTableName(actualTableName);
                // REMARKS may be null here; loadTableMetadataList fills blanks afterwards for SQL
                // Server and MySQL/MariaDB.
                t.setTableComment(tables.getString("REMARKS"));
                t.setColumns(columns);

                list.add(t);
            }
        }

        return list;
    }

    private List<ColumnMetadata> loadColumns(DatabaseMetaData metaData,
                                             String catalog,
                                             String schema,
                                             String tableName,
                                             Set<String> primaryKeys) throws SQLException {
        List<ColumnMetadata> columns = new ArrayList<>();

        // Each row returned becomes one ColumnMetadata, kept in driver order.
        try (ResultSet rs = metaData.getColumns(catalog, schema, tableName, null)) {
            while (rs.next()) {
                ColumnMetadata c = new ColumnMetadata();

                String columnName = rs.getString("COLUMN_NAME");

                c.setColumnName(columnName);
                c.setColumnComment(rs.getString("REMARKS"));
                // Same TYPE(size) form as readColumnMetadata; getInt yields 0 when COLUMN_SIZE is
                // SQL NULL.
                c.setDataType(rs.getString("TYPE_NAME") + "(" + rs.getInt("COLUMN_SIZE") + ")");
                // Both sides are uppercased, so a key reported as "ID" marks a column named "id";
                // a null column name is never a key.
                c.setPrimaryKey(columnName != null && primaryKeys.contains(columnName.toUpperCase()));
                // NULLABLE 0 is columnNoNulls; the unknown value 2 counts as nullable.
                c.setNullable(rs.getInt("NULLABLE") != 0);

                columns.add(c);
            }
        }

        return columns;
    }

    private Set<String> loadPrimaryKeys(DatabaseMetaData metaData,
                                        String catalog,
                                        String schema,
                                        String tableName) throws SQLException {
        // Holds uppercased key column names: a composite key adds one entry per column, and a
        // table without a key yields an empty set.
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

    private Connection openConnection(String dbSourceId) throws SQLException {
        Connection conn;
        // A blank id, including whitespace-only, and the literal "default" both use the injected
        // pool.
        if (isBlank(dbSourceId) || "default".equals(dbSourceId)) {
            conn = dataSource.getConnection();
        } else {
            // SQLExceptions are rethrown as they are, so the callers' catch blocks add their own
            // message; other exceptions become RuntimeExceptions that bypass those catches.
            try {
                conn = datasourceService.openConnection(dbSourceId);
            } catch (SQLException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException("打开数据源连接失败：" + e.getMessage(), e);
            }
        }
        // Runs on every connection opened here before it is returned; the caller owns the
        // connection and must close it.
        enableOracleRemarks(conn);
        return conn;
    }

    /**
     * Oracle 默认不在元数据中返回 REMARKS（表/列注释），需通过反射开启连接级开关；
     * 开关失败则忽略，仅注释可能缺失。
     */
    private void enableOracleRemarks(Connection conn) {
        try {
            // The product name is checked first, so the reflective lookup runs only for Oracle.
            if (!conn.getMetaData().getDatabaseProductName().toUpperCase().contains("ORACLE")) {
                return;
            }
            // Reflection means the class compiles without the Oracle driver; a missing class lands
            // in the catch.
            Class<?> oracleConnClass = Class.forName("oracle.jdbc.OracleConnection");
            Object oracleConn = conn.unwrap(oracleConnClass);
            oracleConnClass.getMethod("setRemarksReporting", boolean.class)
                    .invoke(oracleConn, true);
        } catch (Throwable ignore) {
            // 开关失败仅注释缺失，不影响取列
        }
    }

    private String[] resolveCatalogAndSchema(Connection connection, DatabaseMetaData metaData) throws SQLException {
        // The uppercased product name is matched by substring; "Microsoft SQL Server" contains
        // "SQL SERVER", for example.
        String product = metaData.getDatabaseProductName().toUpperCase();

        String catalog;
        String schema;

        // MySQL treats a database as a catalog, so the current catalog is passed and the schema
        // left null.
        if (product.contains("MYSQL")) {
            catalog = connection.getCatalog();
            schema = null;
        } else if (product.contains("ORACLE")) {
            catalog = null;
            // The Oracle schema falls back to the login user name when getSchema fails or is
            // blank.
            schema = getSchemaSafe(connection);
            if (isBlank(schema)) {
                schema = metaData.getUserName();
            }
            // Oracle 元数据按大写 schema 查询
            if (schema != null) {
                schema = schema.toUpperCase();
            }
        } else if (product.contains("POSTGRESQL")) {
            // PostgreSQL gets only the current schema; the catalog stays null.
            catalog = null;
            schema = getSchemaSafe(connection);
        } else if (product.contains("SQL SERVER")) {
            // 显式取当前 catalog/schema 再传入
            catalog = connection.getCatalog();
            schema = getSchemaSafe(connection);
        } else {
            // 兜底：显式取当前 catalog/schema（同 SQL Server 路径）
            catalog = connection.getCatalog();
            // Any product name not matched above takes this branch.
            schema = getSchemaSafe(connection);
        }

        return new String[]{catalog, schema};
    }

    /** 取当前 schema，失败返回 null。 */
    private static String getSchemaSafe(Connection conn) {
        try {
            // Throwable is caught, so a driver that lacks or rejects getSchema yields null, and a
            // null schema does not narrow the metadata calls.
            return conn.getSchema();
        } catch (Throwable ignore) {
            return null;
        }
    }

    private static boolean isSqlServer(DatabaseMetaData metaData) {
        try {
            // A failing product-name call counts as not SQL Server, so no fill runs.
            return metaData.getDatabaseProductName().toUpperCase().contains("SQL SERVER");
        } catch (SQLException e) { return false; }
    }

    private static boolean isMysqlFamily(DatabaseMetaData metaData) {
        try {
            String p = metaData.getDatabaseProductName().toUpperCase();
            // MariaDB is grouped with MySQL because the fill methods read
            // information_schema.TABLES for both.
            return p.contains("MYSQL") || p.contains("MARIADB");
        } catch (SQLException e) { return false; }
    }

    /**
     * MySQL/MariaDB 表注释兜底：从 information_schema.TABLES.TABLE_COMMENT 补全为空的注释；
     * 表数不超过 100 时按表名 IN 过滤。失败仅记日志。
     */
    private void fillMysqlTableComments(Connection conn, Map<String, String> tableCommentMap) {
        String catalog;
        // Without a current catalog the schema filter cannot be bound, so the method returns
        // without changes.
        try { catalog = conn.getCatalog(); } catch (SQLException e) { return; }
        List<String> names = new ArrayList<>(tableCommentMap.keySet());
        // With 1 to 100 names an IN filter is used; an empty map or more than 100 names query the
        // whole schema and rely on the containsKey check below.
        boolean useIn = !names.isEmpty() && names.size() <= 100;
        StringBuilder sb = new StringBuilder(
                "SELECT TABLE_NAME, TABLE_COMMENT FROM information_schema.TABLES WHERE TABLE_SCHEMA = ?");
        if (useIn) {
            sb.append(" AND TABLE_NAME IN (");
            // For three names this appends "?,?,?" inside the IN list.
            for (int i = 0; i < names.size(); i++) sb.append(i > 0 ? ",?" : "?");
            sb.append(")");
        }
        try (PreparedStatement ps = conn.prepareStatement(sb.toString())) {
            ps.setString(1, catalog);
            if (useIn) {
                // Index 1 is the schema, so names bind from index 2; the third name goes to index
                // 4.
                for (int i = 0; i < names.size(); i++) ps.setString(i + 2, names.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String name = rs.getString("TABLE_NAME");
                    String comment = rs.getString("TABLE_COMMENT");
                    // Only blank entries already in the map are replaced: a non-empty driver
                    // REMARKS is kept, and an empty TABLE_COMMENT is ignored.
                    if (name != null && comment != null && !comment.isEmpty()
                            && tableCommentMap.containsKey(name) && isBlank(tableCommentMap.get(name))) {
                        tableCommentMap.put(name, comment);
                    }
                }
            }
        } catch (SQLException e) {
            // On failure the map stays as it was.
            log.warn("[chat2bi] MySQL 补充表注释失败：{}", e.getMessage());
        }
    }

    /** MySQL/MariaDB：REMARKS 返 null/空 → 从 information_schema.TABLES.TABLE_COMMENT 补。 */
    private void fillMissingTableComments(Connection conn, List<TableMetadata> tables) {
        // Map of blank-comment tables with "" values, which fillMysqlTableComments replaces in
        // place.
        Map<String, String> needFill = new LinkedHashMap<>();
        for (TableMetadata t : tables) {
            if (isBlank(t.getTableComment())) {
                needFill.put(t.getTableName(), "");
            }
        }
        // With nothing to fill, no extra query runs.
        if (needFill.isEmpty()) {
            return;
        }
        // Filled values come back through the same map; entries still "" mean no comment was
        // found.
        fillMysqlTableComments(conn, needFill);
        for (TableMetadata t : tables) {
            String comment = needFill.get(t.getTableName());
            // Tables that share a name get the same comment, since the map holds one entry per
            // name.
            if (comment != null && !comment.isEmpty()) {
                t.setTableComment(comment);
            }
        }
    }

    /** SQL Server：REMARKS 常为空 → 从 sys.extended_properties 取扩展属性描述。 */
    private void fillSqlServerTableComments(Connection conn, Map<String, String> tableCommentMap) {
        // Table-level descriptions only (minor_id 0, MS_Description) joined to sys.tables, so
        // views keep their driver REMARKS.
        String sql = "SELECT t.name AS table_name, CAST(ep.value AS NVARCHAR(500)) AS table_comment "
                + "FROM sys.tables t "
                + "INNER JOIN sys.extended_properties ep ON ep.major_id = t.object_id "
                + "AND ep.minor_id = 0 AND ep.name = 'MS_Description'";
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                String name = rs.getString("table_name");
                String comment = rs.getString("table_comment");
                // Matching is by bare table name, and only blank entries already in the map are
                // filled.
                if (name != null && comment != null
                        && tableCommentMap.containsKey(name)
                        && isBlank(tableCommentMap.get(name))) {
                    tableCommentMap.put(name, comment);
                }
            }
        } catch (SQLException e) {
            log.warn("[chat2bi] SQL Server 补充表注释失败：{}", e.getMessage());
        }
    }

    /** SQL Server：从 sys.extended_properties 补齐缺失的表与列注释。 */
    private void fillSqlServerColumnComments(Connection conn, List<TableMetadata> tables) {
        // Each table costs at most one table query and one column query, all on the same
        // connection.
        for (TableMetadata t : tables) {
            String tableName = t.getTableName();

            // The table query runs only when REMARKS was blank; the first description found is
            // used.
            if (isBlank(t.getTableComment())) {
                String tSql = "SELECT CAST(ep.value AS NVARCHAR(500)) AS comment "
                        + "FROM sys.extended_properties ep "
                        + "INNER JOIN sys.tables tb ON ep.major_id = tb.object_id "
                        + "WHERE tb.name = ? AND ep.minor_id = 0 AND ep.name = 'MS_Description'";
                try (PreparedStatement ps = conn.prepareStatement(tSql)) {
                    ps.setString(1, tableName);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            t.setTableComment(rs.getString("comment"));
                        }
                    }
                } catch (SQLException e) {
                    log.warn("[chat2bi] SQL Server 补充表[{}]注释失败：{}", tableName, e.getMessage());
                }
            }

            // Tables without columns skip the column query.
            if (t.getColumns() == null || t.getColumns().isEmpty()) continue;
            boolean needFill = false;
            for (ColumnMetadata c : t.getColumns()) {
                if (isBlank(c.getColumnComment())) { needFill = true; break; }
            }
            // When every column already has a comment, no query runs for this table.
            if (!needFill) continue;

            // OBJECT_ID(?) resolves the bare table name in the connection's current context;
            // minor_id = column_id ties each description to its column.
            String cSql = "SELECT c.name AS col_name, CAST(ep.value AS NVARCHAR(500)) AS col_comment "
                    + "FROM sys.columns c "
                    + "INNER JOIN sys.extended_properties ep ON ep.major_id = c.object_id "
                    + "AND ep.minor_id = c.column_id AND ep.name = 'MS_Description' "
                    + "WHERE c.object_id = OBJECT_ID(?)";
            try (PreparedStatement ps = conn.prepareStatement(cSql)) {
                ps.setString(1, tableName);
                Map<String, String> colComments = new LinkedHashMap<>();
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        // Keyed by the exact column name that sys.columns returns.
                        colComments.put(rs.getString("col_name"), rs.getString("col_comment"));
                    }
                }
                for (ColumnMetadata c : t.getColumns()) {
                    if (isBlank(c.getColumnComment())) {
                        // The lookup is exact, so the metadata column name must match the
                        // sys.columns spelling; only blank comments are replaced.
                        String comment = colComments.get(c.getColumnName());
                        if (comment != null) c.setColumnComment(comment);
                    }
                }
            } catch (SQLException e) {
                // A failure on one table is logged, and the loop moves on to the next table.
                log.warn("[chat2bi] SQL Server 补充表[{}]字段注释失败：{}", tableName, e.getMessage());
            }
        }
    }

    private static boolean isBlank(String s) {
        // Whitespace-only strings such as " " count as blank.
        return s == null || s.trim().isEmpty();
    }
}
