/*
 * Extracts the output column names of a SELECT statement using JSqlParser. parseColumnMaps parses
 * the text, then runs getSelectColumnNames on the single plain select or on each branch of a set
 * operation such as UNION, and addColumnMap turns each name list into one map. A name is the alias
 * when present, otherwise it is derived from the kind of expression, and quotes and backticks are
 * stripped.
 */
package org.jeecg.modules.jmreport.desreport.util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeKeyExpression;
import net.sf.jsqlparser.parser.CCJSqlParserManager;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;

public class SqlColumnParser {
    public static List<Map<String, Object>> parseColumnMaps(String sql) {
        Select select = null;
        CCJSqlParserManager parserManager = new CCJSqlParserManager();
        try {
            // Parse failures are rethrown unchecked; a statement that is not a Select, such as an
            // UPDATE, fails this cast with ClassCastException.
            select = (Select) parserManager.parse(new StringReader(sql));
        } catch (JSQLParserException e) {
            throw new RuntimeException(e);
        }
        Select selectBody = select.getSelectBody();
        List<Map<String, Object>> columnsMapList = new ArrayList<>();
        if (selectBody instanceof SetOperationList) {
            List<Select> plainSelects = ((SetOperationList) selectBody).getSelects();
            for (int i = 0; i < plainSelects.size(); i++) {
                // One map per branch, in branch order; each branch must be a PlainSelect for this
                // cast to succeed.
                addColumnMap(columnsMapList, getSelectColumnNames((PlainSelect) plainSelects.get(i)));
            }
        }
        if (selectBody instanceof PlainSelect) {
            addColumnMap(columnsMapList, getSelectColumnNames((PlainSelect) selectBody));
        }
        return columnsMapList;
    }

    /**
     * Keys and values are the same name, so duplicate names collapse to one entry; the bare *
     * wildcard is dropped, and an empty map is still added so the list keeps one entry per select.
     */
    private static void addColumnMap(List<Map<String, Object>> columnsMapList, List<String> plainSelects) {
        Map<String, Object> columnsMap = new HashMap<>();
        for (String colName : plainSelects) {
            if (!"*".equals(colName)) {
                columnsMap.put(colName, colName);
            }
        }
        columnsMapList.add(columnsMap);
    }

    public static List<String> getSelectColumnNames(PlainSelect plainSelect) {
        List<SelectItem<?>> selectItemList = plainSelect.getSelectItems();
        List<String> columnsList = new ArrayList<>();
        if (selectItemList != null) {
            for (SelectItem itemObj : selectItemList) {
                if (!(itemObj.getExpression() instanceof AllColumns)) {
                    SelectItem<?> selectExpressionItem = itemObj;
                    String columnName = "";
                    Alias alias = selectExpressionItem.getAlias();
                    Expression expression = selectExpressionItem.getExpression();
                    if(expression instanceof CaseExpression){
                        // Without an alias the whole CASE text is the name, e.g. CASE WHEN a = 1
                        // THEN 'y' END becomes CASE WHEN a = 1 THEN y END after quote stripping.
                        columnName = alias != null ? alias.getName() : expression.toString();
                    } else if(expression instanceof LongValue || expression instanceof StringValue || expression instanceof DateValue || expression instanceof DoubleValue){
                        // Literals use the alias when it has a name, otherwise the value held by
                        // the literal's parse node.
                        columnName = alias != null && Objects.nonNull(alias.getName())? alias.getName() :((net.sf.jsqlparser.expression.Expression) expression).getASTNode().jjtGetValue().toString();
                    }else if(expression instanceof TimeKeyExpression){
                        columnName = alias != null ? alias.getName() : expression.toString();
                    } else {
                        if (alias != null) {
                            columnName = alias.getName();
                        } else {
                            //兼容函数
                            Object colObj = expression.getASTNode().jjtGetValue();
                            if (colObj instanceof Column) {
                                // A plain column gives its bare name without table prefix, so
                                // u.name yields name.
                                columnName = ((Column) colObj).getColumnName();
                            } else if (colObj instanceof Function) {
                                // Functions keep their full text, e.g. count(id).
                                columnName = colObj.toString();
                            } else {
                                columnName = String.valueOf(colObj).replace("\'","").replace("\"", "").replace("`", "");
                            }
                        }
                    }
                    // Quotes are stripped here for every branch, so an alias written as `total`
                    // yields total.
                    columnsList.add(columnName.replace("\'","").replace("\"", "").replace("`", ""));
                } else if (itemObj.getExpression() instanceof AllTableColumns) {
                    // A table wildcard keeps its text, such as t.*, which addColumnMap keeps
                    // because it is not exactly *.
                    columnsList.add(itemObj.getExpression().toString());
                } else {
                    // The bare * lands here and is later dropped by addColumnMap.
                    columnsList.add(itemObj.toString());
                }
            }
        }
        return columnsList;
    }
}
