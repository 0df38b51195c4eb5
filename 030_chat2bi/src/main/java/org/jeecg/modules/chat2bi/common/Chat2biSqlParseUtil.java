/*
 * Thin static wrappers over JSqlParser's CCJSqlParserUtil; parse errors reach the caller as
 * JSQLParserException.
 */
package org.jeecg.modules.chat2bi.common;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.Statements;

/**
 * SQL 解析入口（JSqlParser）。
 */
public final class Chat2biSqlParseUtil {

    /**
     * The constructor is private because only the static methods are used.
     */
    private Chat2biSqlParseUtil() {
    }

    /** 解析一条语句 */
    public static Statement parseSingle(String sql) throws JSQLParserException {
        return CCJSqlParserUtil.parse(sql);
    }

    /** 解析多条语句（以分号分隔） */
    public static Statements parseStatements(String sql) throws JSQLParserException {
        // Returns every statement of a semicolon-separated script as one Statements object.
        return CCJSqlParserUtil.parseStatements(sql);
    }
}
