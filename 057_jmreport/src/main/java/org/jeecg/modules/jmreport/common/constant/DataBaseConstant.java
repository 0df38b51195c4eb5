/*
 * Shared constants for database handling: a marker string used for password encryption, upper-case
 * names of database types, and string codes. Note the order of the codes: 1 is MySQL, 2 is Oracle,
 * 3 is SQL Server and 4 is PostgreSQL.
 */
package org.jeecg.modules.jmreport.common.constant;

public interface DataBaseConstant {

    /**
     * 密码加密转换字符
     */
    String PASSWORD_PRE = "@JimuReport";
    /**
     * 数据库类型为Mysql字符串
     */
    String DB_TYPE_MYSQL = "MYSQL";

    /**
     * 数据库类型为ORACLE字符串
     */
    String DB_TYPE_ORACLE = "ORACLE";

    /**
     * 数据库类型为POSTGRESQL字符串
     */
    String DB_TYPE_POSTGRESQL = "POSTGRESQL";

    /**
     * 数据库类型为SQLSERVER字符串
     */
    String DB_TYPE_SQLSERVER = "SQLSERVER";

    /**
     * 数据库类型为Mysql数字类型
     */
    String DB_TYPE_MYSQL_NUM = "1";

    /**
     * 数据库类型为ORACLE数字类型
     */
    String DB_TYPE_ORACLE_NUM = "2";

    /**
     * 数据库类型为SQLSERVER数字类型
     */
    String DB_TYPE_SQLSERVER_NUM = "3";

    /**
     * 数据库类型为POSTGRESQL数字类型
     */
    String DB_TYPE_POSTGRESQL_NUM = "4";
}
