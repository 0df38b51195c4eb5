/*
 * Detects the database product once, caches its name in a shared static field, and supplies SQL
 * keyword fragments plus an Oracle to_date wrapper for text-built SQL. getDatabaseType returns the
 * cached name, or fetches the application's DataSource bean and passes it to detectDatabaseType.
 */
package org.jeecg.modules.jmreport.desreport.util;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.oConvertUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseUtil.class);

    /**
     * Empty means not yet detected. detectDatabaseType sets it to MYSQL, ORACLE, SQLSERVER or
     * POSTGRESQL, and every caller in the JVM shares that value.
     */
    public static String databaseType = "";

    public static final String SELECT = "SELECT ";
    public static final String FROM = " FROM ";
    public static final String AND = " AND ";
    public static final String LIKE = " like ";
    public static final String COUNT = " COUNT(*) ";

    public static final String WHERE_ALL = " where 1=1  ";
    public static final String WHERE = " where  ";
    public static final String ORDER_BY = " ORDER BY ";
    public static final String ASC = "asc";
    public static final String DESC = "desc";
    public static final String EQ = "=";
    public static final String NE = "!=";
    public static final String GE = ">=";
    public static final String GT = ">";
    public static final String LE = "<=";
    public static final String LT = "<";

    /**
     * The value goes between quotes unchanged, so callers must escape quotes first, as SqlUtil
     * does by doubling them. The format expects year-month-day with 24-hour time.
     */
    public static String toDate(String value){
       return " to_date('"+value+"','yyyy-MM-dd HH24:mi:ss')";
    }


    /**
     * 获取数据库类型
     * @return String
     * @throws SQLException
     */
    public static String getDatabaseType() throws SQLException {
        if(oConvertUtils.isNotEmpty(databaseType)) {
            return databaseType;
        }
        DataSource dataSource = (DataSource) JimuSpringContextUtils.getApplicationContext().getBean(DataSource.class);
        return detectDatabaseType(dataSource);
    }

    public static String detectDatabaseType(DataSource dataSource) throws SQLException {
        if("".equals(databaseType)){
            // Product names are matched by lowercase substring, so a name containing "sql server"
            // maps to SQLSERVER. An unknown product returns null without caching, so the next call
            // connects again. A metadata error is logged and returns the still-empty value.
            // finally closes the connection on every path, including the early return.
            Connection connection = dataSource.getConnection();
            try {
                String databaseName = connection.getMetaData().getDatabaseProductName().toLowerCase();
                if (databaseName.indexOf("mysql") >= 0) {
                    databaseType = "MYSQL";
                }
                else if (databaseName.indexOf("oracle") >= 0) {
                    databaseType = "ORACLE";
                }
                else if (databaseName.indexOf("sqlserver") >= 0 || databaseName.indexOf("sql server")>= 0) {
                    databaseType = "SQLSERVER";
                }
                else if (databaseName.indexOf("postgresql") >= 0) {
                    databaseType = "POSTGRESQL";
                }
                else {
                    return null;
                }
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            } finally {
                connection.close();
            }
        }
        return databaseType;
    }

}
