// Stand-in for the outside library org.jeecgframework.minidao, written from this project's callers only.
package org.jeecgframework.minidao.util;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SetOperationList;

/** Parses a query to drop its outer ORDER BY (SQL Server refuses ORDER BY in a sub-query). */
public class SqlServerParse {

    public String removeOrderBy(String sql) throws JSQLParserException {
        Statement statement = CCJSqlParserUtil.parse(sql);
        if (!(statement instanceof Select)) {
            return sql;
        }
        Select body = ((Select) statement).getSelectBody();
        if (body instanceof PlainSelect) {
            ((PlainSelect) body).setOrderByElements(null);
        } else if (body instanceof SetOperationList) {
            ((SetOperationList) body).setOrderByElements(null);
        }
        return statement.toString();
    }
}
