// Stand-in for the outside library org.jeecgframework.minidao, written from this project's callers only.
package org.jeecgframework.minidao.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;

import org.jeecgframework.minidao.sqlparser.impl.SimpleSqlProcessor;
import org.springframework.jdbc.datasource.DataSourceUtils;

/** SQL helpers: database type of a JDBC URL, page SQL, ORDER BY edits, select-list parsing. */
public class MiniDaoUtil {

    /**
     * The database type of a JDBC URL in capitals: the word after {@code jdbc:} (ORACLE, POSTGRESQL,
     * SQLITE ...), MYSQL for MySQL and MariaDB (one dialect), SQLSERVER for any SQL Server driver.
     */
    public static String getDbType(String dbUrl) {
        if (dbUrl == null) {
            return "";
        }
        String url = dbUrl.trim().toLowerCase();
        if (url.startsWith("jdbc:mysql") || url.startsWith("jdbc:mariadb")) {
            return "MYSQL";
        }
        if (url.contains("sqlserver")) {
            return "SQLSERVER";
        }
        String rest = url.startsWith("jdbc:") ? url.substring(5) : url;
        int colon = rest.indexOf(':');
        return (colon > 0 ? rest.substring(0, colon) : rest).toUpperCase();
    }

    /** The database type of the URL that a DataSource connects to. */
    public static String getDbType(DataSource dataSource) {
        Connection connection = DataSourceUtils.getConnection(dataSource);
        try {
            return getDbType(connection.getMetaData().getURL());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            DataSourceUtils.releaseConnection(connection, dataSource);
        }
    }

    /** The query limited to page {@code page} (from 1) of {@code rows} rows, in the URL's dialect. */
    public static String createPageSql(String dbUrl, String sql, int page, int rows) {
        String query = sql.trim().replaceAll(";+$", "");
        int offset = (Math.max(page, 1) - 1) * rows;
        String dbType = getDbType(dbUrl);
        if ("ORACLE".equals(dbType)) {
            return "SELECT * FROM (SELECT page_.*, ROWNUM rownum_ FROM (" + query + ") page_ WHERE ROWNUM <= "
                    + (offset + rows) + ") WHERE rownum_ > " + offset;
        }
        if ("SQLSERVER".equals(dbType)) {
            return query + (SimpleSqlProcessor.hasOuterOrderBy(query) ? "" : " ORDER BY (SELECT 0)")
                    + " OFFSET " + offset + " ROWS FETCH NEXT " + rows + " ROWS ONLY";
        }
        return query + " LIMIT " + rows + " OFFSET " + offset;
    }

    /** The query without its outer ORDER BY; SQL that cannot be parsed comes back as it is. */
    public static String removeOrderBy(String sql) {
        try {
            return new SqlServerParse().removeOrderBy(sql);
        } catch (JSQLParserException e) {
            return sql;
        }
    }

    /** The query with a sort on {@code field} added after its own sorts. */
    public static String addOrderBy(String sql, String field, boolean asc) {
        try {
            Select select = (Select) CCJSqlParserUtil.parse(sql);
            OrderByElement sort = new OrderByElement();
            sort.setExpression(new Column(field));
            sort.setAsc(asc);
            Select body = select.getSelectBody();
            if (body instanceof PlainSelect) {
                ((PlainSelect) body).addOrderByElements(sort);
            } else {
                ((SetOperationList) body).addOrderByElements(sort);
            }
            return select.toString();
        } catch (JSQLParserException | ClassCastException e) {
            return new SimpleSqlProcessor().addOrderBy(sql, field, asc);
        }
    }

    /** The result column names of a query; empty when the SQL cannot be parsed. */
    public static List<String> parseSqlFields(String sql) {
        try {
            return new ArrayList<>(parseSelectAliasMap(sql).keySet());
        } catch (IllegalArgumentException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Result column name to select expression, in select-list order: {@code t.a AS b} gives b to
     * t.a, {@code t.a} gives a to t.a, {@code *} and {@code t.*} give * to *.
     */
    public static Map<String, String> parseSelectAliasMap(String sql) {
        Map<String, String> aliases = new LinkedHashMap<>();
        Select body;
        try {
            body = ((Select) CCJSqlParserUtil.parse(sql)).getSelectBody();
        } catch (JSQLParserException | ClassCastException e) {
            throw new IllegalArgumentException("Not a query that can be parsed: " + sql, e);
        }
        while (body instanceof SetOperationList) {
            body = ((SetOperationList) body).getSelects().get(0);
        }
        for (SelectItem<?> item : ((PlainSelect) body).getSelectItems()) {
            if (item.getExpression() instanceof AllColumns) {
                aliases.put("*", "*");
                continue;
            }
            SelectItem<?> column = item;
            Expression expression = column.getExpression();
            String name = column.getAlias() != null ? column.getAlias().getName()
                    : expression instanceof Column ? ((Column) expression).getColumnName() : expression.toString();
            aliases.put(name, expression.toString());
        }
        return aliases;
    }
}
