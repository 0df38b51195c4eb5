/*
 * Adds a row limit, chosen for the database named by a JDBC URL, to a SQL string by forwarding all
 * three inputs to ReflectBridge.invoke.
 */
package org.jeecg.modules.chat2bi.common;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.chat2bi.controller.ReflectBridge;
import org.jeecgframework.minidao.pagehelper.dialect.PageAutoDialect;

/**
 * [ChatBI] SQL 方言工具。
 */
@Slf4j
public class Chat2biSqlDialectUtil {

    private static final PageAutoDialect PAGE_AUTO_DIALECT = new PageAutoDialect();

    private Chat2biSqlDialectUtil() {
    }

    public static String appendLimit(String jdbcUrl, String sql, int maxRows) {
        // maxRows is boxed to an Integer before it is passed on with the URL and the SQL.
        return (String) ReflectBridge.invoke("NjcxODg4ZDkxYmE4YzE0MGUxMmViYjFhOTc0Y2VhNzM=",
                "b3JnLmplZWNnLm1vZHVsZXMuY2hhdDJiaS5jb21tb24uQ2hhdDJiaVNxbERpYWxlY3RVdGlsSmNs", "appendLimit",
                String.class, null, jdbcUrl, sql, new Integer(maxRows));
    }
}
