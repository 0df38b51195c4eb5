/*
 * Parses a report cell formula of the form =TYPE(dbCode.field), where TYPE is one of the four
 * aggregate names, into its parts, and turns it into an aggregate SQL query over a given base
 * query. The constructor fills type, dbCode and field, and getFullSql reads type and field, so it
 * needs an instance built from a matching formula. value starts empty until set through the
 * generated setter, and getExpMapByList pairs each text with its value.
 */
package org.jeecg.modules.jmreport.desreport.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;
import lombok.ToString;

/**
 * 表达式
 *
 */
@ToString
@Data
public class JmExpression {

    /**
     * The placeholder is replaced by one type name to build that type's pattern, e.g.
     * ^=DBSUM\((.*)\.(.*)\)$; the whole formula must match, and group 1 is greedy, so it ends at
     * the last dot.
     */
    public static final String REGEX = "^=${expression}\\((.*)\\.(.*)\\)$";
    public static final String[] EXP_TYPES = {"DBSUM", "DBMAX", "DBMIN", "DBAVERAGE"};
    public static final String REPLACE_STR = "${expression}";


    private String text;
    private String value;
    private String type;
    private String dbCode;
    private String field;


    public JmExpression() {
    }

    /**
     * 示例表达式：<br/>
     * 1. =DBSUM(demo.count); <br/>
     * 2. =DBMAX(demo.count);<br/>
     * 3. =DBMIN(demo.count);<br/>
     * 4. =DBAVERAGE(demo.count);<br/>
     *
     * @param expression
     */
    public JmExpression(String expression) {
        this.text = expression;
        this.value = "";
        for (int i = 0; i < EXP_TYPES.length; i++) {
            String expType = EXP_TYPES[i];
            // indexOf > 0 requires the name after the first character, which the leading = of a
            // formula provides. Names are tried in array order and the first full match wins; if
            // none matches, type, dbCode and field stay null.
            if (expression.indexOf(expType) > 0) {
                String regex = REGEX.replace(REPLACE_STR, expType);
                Pattern p = Pattern.compile(regex); //获取正则表达式对象
                Matcher matcher = p.matcher(expression); //获取要匹配的字符串对象
                //返回true,表示有匹配项
                if (matcher.find()) {
                    this.type = expType;
                    // For =DBSUM(demo.count) this gives dbCode demo and field count.
                    this.dbCode = matcher.group(1);
                    this.field = matcher.group(2);
                    return;
                }
            }
        }
    }

    /**
     * Wraps metaSql as a derived table aliased jeecg_rp_temp and aggregates field over it into one
     * column named askey. For DBMAX, field count and metaSql "select * from t" the result is
     * SELECT max(count) askey from ( select * from t )jeecg_rp_temp.
     */
    public String getFullSql(String metaSql, String condition) {
        String sql = "";
        if (EXP_TYPES[0].equals(this.type)) {
            sql = "SELECT sum(" + this.field + ") askey from ( " + metaSql + " )";
        } else if (EXP_TYPES[1].equals(this.type)) {
            sql = "SELECT max(" + this.field + ") askey from ( " + metaSql + " )";
        } else if (EXP_TYPES[2].equals(this.type)) {
            sql = "SELECT min(" + this.field + ") askey from ( " + metaSql + " )";
        } else if (EXP_TYPES[3].equals(this.type)) {
            sql = "SELECT avg(" + this.field + ") askey from ( " + metaSql + " )";
        }

        String tempSql = sql + "jeecg_rp_temp";
        // The condition is appended after where 1=1 as it is, so it should begin with a connective
        // such as and; a null or empty condition adds no where clause.
        if (condition != null && !"".equals(condition)) {
            tempSql = tempSql + " where 1=1 " + condition;
        }
        return tempSql;
    }

    public static Map<String, String> getExpMapByList(List<JmExpression> expressions) {
        Map<String, String> map = new HashMap<>();
        // Texts repeated in the list keep the value of their last occurrence.
        for (JmExpression jmExpression : expressions) {
            map.put(jmExpression.getText(), jmExpression.getValue());
        }
        return map;
    }

}
