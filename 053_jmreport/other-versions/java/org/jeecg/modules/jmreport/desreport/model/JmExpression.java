/*
 * Parses report text holding an aggregate call such as =DBSUM(ds.amt) into a function type, a
 * dbCode and a field. It also builds a single-value aggregate SQL over a supplied query.
 * getExpMapByList then keys each expression's value by its text.
 */
package org.jeecg.modules.jmreport.desreport.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;

@Data
public class JmExpression {
    private String text;
    private String value;
    private String type;
    private String dbCode;
    private String field;

    // ^=DBSUM\((.*)\.(.*)\)$
    public static final String REGEX = "^=${expression}\\((.*)\\.(.*)\\)$";
    /**
     * Both cases are listed because matching is case-sensitive; getFullSql relies on the first
     * four being the upper-case names.
     */
    public static final String[] EXP_TYPES = new String[] { "DBSUM",
									        			"DBMAX", "DBMIN","DBAVERAGE", "dbsum",
									        			"dbmax", "dbmin","dbaverage"};
    public static final String REPLACE_STR = "${expression}";

    public JmExpression() {}

    public JmExpression(String str) {
        this.text = str;
        this.value = "";
        for (int i = 0; i < EXP_TYPES.length; i++) {
            String exp = EXP_TYPES[i];
            // A name found at index 0 is skipped; in =DBSUM(ds.amt) it sits at index 1. The text
            // field keeps the unstripped input.
            if (str.indexOf(exp) > 0) {
            	//兼容js表达式${DBSUM(xxx.xxx)}
            	if(OkConvertUtils.isNotEmpty(str) && (str.contains("#{") || str.contains("${")))
        		{
            		// Removes every #{, ${ and } so that the anchored pattern tests only the
            		// remaining text.
            		str = str.replaceAll("[#$]\\{|\\}", "");
        		}
                String pattern = REGEX.replace(REPLACE_STR, exp);
                Pattern r = Pattern.compile(pattern);
                Matcher m = r.matcher(str);
                if (m.find()) {
                    this.type = exp;
                    this.dbCode = m.group(1);
                    this.field = m.group(2);
                    return;
                }
            }
        }
    }

    /**
     * Requires type to have been set by the constructor. Upper-casing it lets a lower-case match
     * take the same branch as its upper-case name.
     */
    public String getFullSql(String metaSql, String condition) {
        String temp = "";
        String type = this.type.toUpperCase();
        if (EXP_TYPES[0].equals(type)) {
            temp = "SELECT sum(" + this.field + ") askey from ( "+metaSql+" )";
        } else if (EXP_TYPES[1].equals(type)) {
            temp = "SELECT max(" + this.field + ") askey from ( "+metaSql+" )";
        } else if (EXP_TYPES[2].equals(type)) {
            temp = "SELECT min(" + this.field + ") askey from ( "+metaSql+" )";
        }else if (EXP_TYPES[3].equals(type)) {
		   temp = "SELECT avg(" + this.field + ") askey from ( "+metaSql+" )";
	   }
        // The alias follows the closing parenthesis directly, giving ...( query )jeecg_rp_temp.
        temp += "jeecg_rp_temp";

        // A condition x=1 becomes " where 1=1  and x=1"; one that already starts with and, in any
        // case, is appended unchanged.
        if (condition != null && !"".equals(condition)) {
            if (!condition.trim().toLowerCase().startsWith("and")) {
                condition = " and "+condition;
            }
            temp += " where 1=1 " + condition;
        }
        return temp;
    }

    /**
     * 根据所有表达式获取表达式Map
     */
    public static Map<String, String> getExpMapByList(List<JmExpression> list) {
        Map<String, String> map = new HashMap<String, String>(5);
        for (JmExpression exp : list) {
            map.put(exp.getText(), exp.getValue());
            if(OkConvertUtils.isNotEmpty(exp.getType())) {
            	// Adds a second key with the type lower-cased, so =dbsum(ds.amt) maps to the same
            	// value as =DBSUM(ds.amt). String.replace changes every occurrence.
            	map.put(exp.getText().replace(exp.getType(), exp.getType().toLowerCase()), exp.getValue());
            }
        }
        return map;
    }
}
