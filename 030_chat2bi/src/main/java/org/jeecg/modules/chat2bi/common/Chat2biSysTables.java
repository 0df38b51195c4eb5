/*
 * Tells whether a table exists, either in the application's default data source or in a given
 * connection's current catalog and schema, by asking the JDBC metadata.
 */
package org.jeecg.modules.chat2bi.common;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 系统库表存在性检查（chat2bi 自身的表是否已建）。
 */
@Component("chat2biSysTables")
public class Chat2biSysTables {

    @Autowired
    private DataSource dataSource;

    /** 应用默认库里是否有这张表；连接失败按不存在处理 */
    public boolean exists(String table) {
        try (Connection conn = dataSource.getConnection()) {
            return tableExists(conn, table);
        } catch (SQLException e) {
            // Any SQLException, whether from connecting or from the metadata lookup, gives false;
            // the try block closes the connection.
            return false;
        }
    }

    /** 连接所在库（当前 catalog / schema）里是否有这张表，表名大小写不敏感 */
    public static boolean tableExists(Connection conn, String table) throws SQLException {
        if (table == null || table.trim().isEmpty()) {
            return false;
        }
        DatabaseMetaData md = conn.getMetaData();
        // The name is tried as given, then lower-cased, then upper-cased, because databases store
        // unquoted names in different cases; "Sys_User" thus also finds sys_user or SYS_USER.
        for (String name : new String[]{table, table.toLowerCase(), table.toUpperCase()}) {
            try (ResultSet rs = md.getTables(conn.getCatalog(), conn.getSchema(), name, new String[]{"TABLE"})) {
                if (rs.next()) {
                    return true;
                }
            }
        }
        return false;
    }
}
