/*
 * Parses a report-cell formula such as =DBSUM(ds.amount) into an aggregate type, a dataset code
 * and a field, and turns it into an aggregate SQL query. The constructor fills type, dbCode and
 * field, which getFullSql then reads. value starts empty and is set by callers through the Lombok
 * setter; getExpMapByList then maps each formula's text to that value. equals, hashCode and
 * toString cover all five instance fields.
 */
package org.jeecg.modules.jmreport.desreport.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;
import org.jeecg.modules.jmreport.common.util.ObjectUtil;

/**
 * 解析积木报表表达式
 */
@Data
public class JmExpression {
    /**
     * The placeholder is replaced by one type name, so for DBSUM the pattern becomes
     * ^=DBSUM\((.*)\.(.*)\)$. The first group is greedy, so the split falls at the last dot:
     * =DBSUM(a.b.c) yields dbCode "a.b" and field "c".
     */
    public static final String REGEX = "^=${expression}\\((.*)\\.(.*)\\)$";
    /**
     * Upper-case names come first, so each upper-case type is tried before its lower-case twin.
     * getFullSql relies on indexes 0 to 3 being the upper-case SUM, MAX, MIN and AVERAGE names.
     */
    public static final String[] EXP_TYPES = {"DBSUM", "DBMAX", "DBMIN", "DBAVERAGE","dbsum", "dbmax", "dbmin", "dbaverage"};
    public static final String REPLACE_STR = "${expression}";

    private String text;
    private String value;
    private String type;
    private String dbCode;
    private String field;

    public JmExpression() {
    }

    public JmExpression(String text) {
        this.text = text;
        this.value = "";
        for (int i = 0; i < EXP_TYPES.length; i++) {
            String expType = EXP_TYPES[i];
            // The check is indexOf > 0, so the type name must appear after the first character, as
            // it does after the leading "=". Matching is case-sensitive. If no type matches, type,
            // dbCode and field stay null.
            if (text.indexOf(expType) > 0) {
                Pattern pattern = Pattern.compile(REGEX.replace(REPLACE_STR, expType));
                Matcher matcher = pattern.matcher(text);
                if (matcher.find()) {
                    this.type = expType;
                    this.dbCode = matcher.group(1);
                    this.field = matcher.group(2);
                    // Stops at the first type whose full pattern matches, so later entries are
                    // never tried.
                    break;
                } else {
                    continue;
                }
            } else {
                continue;
            }
        }
    }

    /**
     * Requires type to be set, because it is upper-cased straight away. With type dbsum, field
     * amount and metaSql "select * from t", the result is "SELECT sum(amount) askey from ( select
     * * from t )jeecg_rp_temp".
     */
    public String getFullSql(String metaSql, String condition) {
        // 根据类型构建sql
        String sql = "";
        String upperType = type.toUpperCase();
        if (EXP_TYPES[0].equals(upperType)) {
            sql = "SELECT sum(" + field + ") askey from ( " + metaSql + " )";
        } else if (EXP_TYPES[1].equals(upperType)) {
            sql = "SELECT max(" + field + ") askey from ( " + metaSql + " )";
        } else if (EXP_TYPES[2].equals(upperType)) {
            sql = "SELECT min(" + field + ") askey from ( " + metaSql + " )";
        } else if (EXP_TYPES[3].equals(upperType)) {
            sql = "SELECT avg(" + field + ") askey from ( " + metaSql + " )";
        }
        // The table name follows the closing parenthesis with no space and acts as the derived
        // table's alias. If type is not one of the four names, sql stays empty and only the alias
        // is returned.
        String fullSql = sql + "jeecg_rp_temp";
        // 查询条件sql
        if (condition != null && !"".equals(condition)) {
            // A condition "x=1" becomes " where 1=1  and x=1". A condition that already starts
            // with "and", in any case and ignoring leading spaces, is appended as it is.
            if (!condition.trim().toLowerCase().startsWith("and")) {
                condition = " and " + condition;
            }
            fullSql += (" where 1=1 " + condition);
        }
        return fullSql;
    }

    /**
     * 根据JmExpression集合获取JmExpression值paramMap
     * @param expList JmExpression对象集合
     */
    public static Map<String,String> getExpMapByList(List<JmExpression> expList) {
        // Formula text maps to its value, and a duplicate text overwrites the earlier entry.
        Map<String,String> map = new HashMap(5);
        for (JmExpression expression : expList) {
            map.put(expression.getText(), expression.getValue());
            // When a type is present, a second key is added with the type written in lower case.
            // For a type that is already lower case, this rewrites the same key with the same
            // value.
            if(ObjectUtil.isNotEmpty((Object) expression.getType())){
                // 同时支持小写的表达式类型
                map.put(expression.getText().replace(expression.getType(), expression.getType().toLowerCase()), expression.getValue());
            }
        }
        return map;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof JmExpression)) return false;
        final JmExpression other = (JmExpression) o;
        // canEqual lets a subclass refuse equality, which keeps equals symmetric across the class
        // hierarchy.
        if (!other.canEqual((Object) this)) return false;
        final Object this$text = this.getText();
        final Object other$text = other.getText();
        if (this$text == null ? other$text != null : !this$text.equals(other$text)) return false;
        final Object this$value = this.getValue();
        final Object other$value = other.getValue();
        if (this$value == null ? other$value != null : !this$value.equals(other$value)) return false;
        final Object this$type = this.getType();
        final Object other$type = other.getType();
        if (this$type == null ? other$type != null : !this$type.equals(other$type)) return false;
        final Object this$dbCode = this.getDbCode();
        final Object other$dbCode = other.getDbCode();
        if (this$dbCode == null ? other$dbCode != null : !this$dbCode.equals(other$dbCode)) return false;
        final Object this$field = this.getField();
        final Object other$field = other.getField();
        if (this$field == null ? other$field != null : !this$field.equals(other$field)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof JmExpression;
    }

    @Override
    public int hashCode() {
        // Folds all five fields with multiplier 59, using 43 for a null field, so equal objects
        // always give equal hashes.
        final int PRIME = 59;
        int result = 1;
        final Object $text = this.getText();
        result = result * PRIME + ($text == null ? 43 : $text.hashCode());
        final Object $value = this.getValue();
        result = result * PRIME + ($value == null ? 43 : $value.hashCode());
        final Object $type = this.getType();
        result = result * PRIME + ($type == null ? 43 : $type.hashCode());
        final Object $dbCode = this.getDbCode();
        result = result * PRIME + ($dbCode == null ? 43 : $dbCode.hashCode());
        final Object $field = this.getField();
        result = result * PRIME + ($field == null ? 43 : $field.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "JmExpression(text=" + this.getText() + ", value=" + this.getValue() + ", type=" + this.getType() + ", dbCode=" + this.getDbCode() + ", field=" + this.getField() + ")";
    }
}
