package org.jeecg.modules.jmreport.desreport.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;
import org.jeecg.modules.jmreport.common.expetion.JimuReportException;

/**
 * Whether a report SQL hands a parameter to a template formatter, as in
 * {@code ${DaoFormat.dateFmt(date_1)}}: such a parameter is rendered by the template, not bound.
 * And the fields of a data set's SQL read from its text, where the query cannot be run.
 */
public class DaoFormatChecker {

    public static Boolean containsDaoFormat(String paramName, String sql) {
        if (paramName == null || paramName.isEmpty() || sql == null) {
            return false;
        }
        String regex = "\\$\\{\\s*DaoFormat\\.\\w+\\([^)]*\\b" + Pattern.quote(paramName) + "\\b[^)]*\\)\\s*}";
        return Pattern.compile(regex).matcher(sql).find();
    }

    /**
     * The fields of the outer select list, as one row whose keys are the fields' names (the alias,
     * else the column's name) and whose values are empty. A select list of {@code *} names no field.
     */
    public static List<Map<String, Object>> parseSqlFields(String sql) {
        Statement statement;
        try {
            statement = CCJSqlParserUtil.parse(sql);
        } catch (JSQLParserException e) {
            throw new JimuReportException("SQL解析失败: " + e.getMessage());
        }
        if (!(statement instanceof Select)) {
            throw new JimuReportException("只支持查询语句的字段解析");
        }
        Select body = ((Select) statement).getSelectBody();
        if (body instanceof SetOperationList) {
            body = ((SetOperationList) body).getSelects().get(0);
        }
        Map<String, Object> row = new LinkedHashMap<>();
        if (body instanceof PlainSelect) {
            for (SelectItem item : ((PlainSelect) body).getSelectItems()) {
                if (item.getExpression() instanceof AllColumns) {
                    continue;
                }
                SelectItem<?> expressionItem = item;
                String name;
                if (expressionItem.getAlias() != null) {
                    name = expressionItem.getAlias().getName();
                } else if (expressionItem.getExpression() instanceof Column) {
                    name = ((Column) expressionItem.getExpression()).getColumnName();
                } else {
                    name = expressionItem.getExpression().toString();
                }
                row.put(name.replaceAll("^[`\"\\[]|[`\"\\]]$", ""), "");
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        if (!row.isEmpty()) {
            rows.add(row);
        }
        return rows;
    }
}
