/*
 * Extracts display column names from a SQL SELECT using JSqlParser, with square-bracket quoting
 * enabled. parseSelectColumns parses the text and passes each plain select, whether the whole
 * query or one branch of a UNION-style set operation, to getSelectColumnNames. addColumnRow then
 * turns each list of names into a map whose keys and values are the same name. escapeMapKeys
 * stands apart: it rewrites a map's keys in place through SqlInjectionUtil.
 */
package org.jeecg.modules.drag.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;

import org.jeecg.common.util.SqlInjectionUtil;

/**
 * @Description: SQL字段解析工具类
 */
public class SelectColumnExtractor {
    public static List<Map<String, Object>> parseSelectColumns(String sql) {
        Select select = null;
        try {
            select = (Select) CCJSqlParserUtil.parse(sql,
                parser -> parser.withSquareBracketQuotation(true)
                );
        } catch (JSQLParserException e) {
            e.printStackTrace();
            // A parse failure gives an empty list rather than an exception, the same result as a
            // query with no usable columns.
            return new ArrayList<>();
        }
        Select selectBody = select.getSelectBody();
        List<Map<String, Object>> columnRows = new ArrayList<>();
        // SetOperationList 处理union的select
        if (selectBody instanceof SetOperationList) {
            // Each branch adds its own map, so a UNION of two selects gives two rows; a branch
            // that is still not a plain select after unwrapping is skipped.
            List<Select> selects = ((SetOperationList) selectBody).getSelects();
            for (int i = 0; i < selects.size(); i++) {
                // A parenthesised UNION branch is unwrapped to its inner select before reading it.
                Select branch = selects.get(i);
                while (branch instanceof ParenthesedSelect) {
                    branch = ((ParenthesedSelect) branch).getSelect();
                }
                if (branch instanceof PlainSelect) {
                    addColumnRow(columnRows,getSelectColumnNames((PlainSelect) branch));
                }
            }
        }

        // A body that is neither a set operation nor a plain select produces no rows.
        if (selectBody instanceof PlainSelect) {
            addColumnRow(columnRows,getSelectColumnNames((PlainSelect) selectBody));
        }
        return columnRows;
    }

    private static void addColumnRow(List<Map<String, Object>> columnRows, List<String> selectColumnNames) {
        // Keys are the names themselves, so duplicate names collapse: SELECT a, b AS a gives the
        // single entry a=a. A select with only * gives an empty map, which is not added.
        Map<String, Object> columnRow = new HashMap<>(5);
        for (String name : selectColumnNames) {
            if (!"*".equals(name)){
                columnRow.put(name, name);
            }
        }
        if (columnRow != null && columnRow.size()>0) {
            columnRows.add(columnRow);
        }
    }

    /***
     * 获取select中的字段
     *
     * @param plainSelect
     * @return
     */
    public static List<String> getSelectColumnNames(PlainSelect plainSelect) {

        List<SelectItem<?>> selectItems = plainSelect.getSelectItems();
        List<String> columnNames = new ArrayList<>();

        if (selectItems != null) {
            for (SelectItem item : selectItems) {
                // Ordinary items get a name from their alias or their expression; all-columns
                // items fall through to the branches below.
                if (!(item.getExpression() instanceof AllColumns)) {

                    SelectItem<?> expressionItem = item;
                    String fieldName = "";
                    // 查询字段在SQL中对应的别名
                    Alias alias = expressionItem.getAlias();
                    // 查询字段在表中的真实名称
                    Expression expression = expressionItem.getExpression();

                    // CASE expressions use the alias when there is one, otherwise their full SQL
                    // text; time keys such as CURRENT_DATE are treated the same way below.
                    if (expression instanceof CaseExpression) {
                        fieldName = alias != null ? alias.getName() : expression.toString();
                    } else if (expression instanceof LongValue || expression instanceof StringValue || expression instanceof DateValue || expression instanceof DoubleValue) {
                        // A literal without an alias is named by the value held on its parse-tree
                        // node.
                        if (alias != null && Objects.nonNull(alias.getName())) {
                            fieldName = alias.getName();
                        } else {
                            fieldName =expression.getASTNode().jjtGetValue().toString();
                        }

                    } else if (expression instanceof TimeKeyExpression) {
                        fieldName = alias != null ? alias.getName() : expression.toString();
                    } else if (alias != null) {
                        // 解析过程中拼好的别名进行展示
                        fieldName = alias.getName();
                    } else {
                        Object jjtGetValue = expression.getASTNode().jjtGetValue();
                        // Without an alias, a plain column gives only its column name, so
                        // t.user_name becomes user_name, while a function such as count(id) gives
                        // its full text.
                        if (jjtGetValue instanceof Column) {
                            // 解析过程中SQL中的真实字段名称
                            fieldName = ((Column) jjtGetValue).getColumnName();
                        } else if (jjtGetValue instanceof Function) {
                            // 聚集函数的解析：拼好的聚集函数
                            fieldName = jjtGetValue.toString();
                        } else {
                            // 其他表达式：去掉引号后的文本
                            fieldName = String.valueOf(jjtGetValue).replace("'", "").replace("\"", "").replace("`", "");
                        }
                    }
                    // Single, double and backtick quotes are stripped from every name, so AS
                    // "total" yields total; square brackets are left in place.
                    columnNames.add(fieldName.replace("'", "").replace("\"", "").replace("`", ""));
                } else if (item.getExpression() instanceof AllTableColumns) {
                    columnNames.add(item.getExpression().toString());
                } else {
                    // A bare * is recorded as its item text, which addColumnRow drops when it is
                    // exactly *.
                    columnNames.add(item.toString());
                }
            }
        }
        return columnNames;
    }

    /**
     * 对Map 的 key进行转义 sql注入
     * @param map
     * @return
     */
    public static Map<String, Object> escapeMapKeys(Map<String, Object> map) {
        if (map != null) {
            // Each key goes through SqlInjectionUtil.getSqlInjectField into an ordered copy that
            // keeps the map's iteration order. The original map is then cleared and refilled, so
            // callers holding it see the new keys. If two keys escape to the same value, the later
            // entry's value wins. A null map is returned as null.
            Map<String, Object> escaped = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                escaped.put(SqlInjectionUtil.getSqlInjectField(entry.getKey()), entry.getValue());
            }
            map.clear();
            map.putAll(escaped);
        }
        return map;
    }


}
