/*
 * Parses a formula such as =DBSUM(ds.amount) into aggregate type, data source code and field, then
 * builds an aggregate SQL over a wrapped base query. getFullSql reads type, so the constructor
 * must have matched first; getExpMapByList then maps formula texts to computed values.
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


    /**
     * 描述： 表达式常量
     */
    /**
     * 表达式正则
     */
    public final static  String REGEX = "^=${expression}\\((.*)\\.(.*)\\)$";
    /**
     * 表达式关键字
     */
    public final static  String[] EXP_TYPES={"DBSUM","DBMAX","DBMIN","DBAVERAGE","dbsum","dbmax","dbmin","dbaverage"};
    /**
     * 表达式占位符
     */
    public final static  String REPLACE_STR = "${expression}";

    /**
     * 表达式原文
     */
    private String text;
    /**
     * 表达式的值
     */
    private String value;
    /**
     * 表达式类型
     */
    private String type;
    /**
     * 数据库标识
     */
    private String dbCode;
    /**
     * 字段名称
     */
    private String field;

    public JmExpression() {
    }

    public JmExpression(String text) {
        this.text = text;
        this.value = "";//初始化值

        for(int i=0;i<EXP_TYPES.length;i++) {
            String type = EXP_TYPES[i];
            // Only a keyword found after position 0 is tried, leaving room for the leading = the
            // pattern requires.
            if(text.indexOf(type)>0) {
                if(OkConvertUtils.isNotEmpty(text) && (text.contains("#{") || text.contains("${"))){
                    // Strips #{, ${ and closing braces from the local copy only, so
                    // =DBSUM(${ds.amount}) matches as =DBSUM(ds.amount) while the text field keeps
                    // the original.
                    text = text.replaceAll("[#$]\\{|\\}","");
                }
                // The greedy first group runs to the last dot, so =dbsum(a.b.c) gives dbCode a.b
                // and field c.
                Pattern r = Pattern.compile(REGEX.replace(REPLACE_STR, type));
                Matcher m = r.matcher(text);
                if (m.find( )) {
                    this.type = type;
                    this.dbCode =  m.group(1);
                    this.field = m.group(2);
                    // First match wins; with none, type, dbCode and field stay null.
                    break;
                }
            }
        }

    }

    /**
     * 描述：转成正式执行的sql
     @param metaSql
     @param condition
     @return String 完整sql
     */
    public String getFullSql(String metaSql,String condition) {
        String sql = "";
        // Upper-casing lets lowercase keywords reuse the first four constants.
        String typeUp = this.type.toUpperCase();
        //求和
        if(EXP_TYPES[0].equals(typeUp)) {
            sql = "SELECT sum(" + field + ") askey from ( "+metaSql+" )";
        }
        //最大
        else if(EXP_TYPES[1].equals(typeUp)) {
            sql = "SELECT max(" + field + ") askey from ( "+metaSql+" )";
        }
        //最小
        else if(EXP_TYPES[2].equals(typeUp)) {
            sql = "SELECT min(" + field + ") askey from ( "+metaSql+" )";
        }
        //平均数
        else if(EXP_TYPES[3].equals(typeUp)) {
            sql = "SELECT avg(" + field + ") askey from ( "+metaSql+" )";
        }
        // The alias follows the closing parenthesis: field amount, metaSql S, condition x=1 gives
        // SELECT sum(amount) askey from ( S )jeecg_rp_temp where 1=1  and x=1.
        sql += "jeecg_rp_temp";
        if(condition!=null && !"".equals(condition)) {
            if(!condition.trim().toLowerCase().startsWith("and")) {
                condition = " and " + condition;
            }
            sql += " where 1=1 "+condition;
        }
        return  sql;
    }

    /**
     * 描述：从list转成map
     @param list
     @return Map<String,String>
     */
    public static Map<String,String> getExpMapByList(List<JmExpression> list) {
        Map<String,String> map = new HashMap<String,String>(5);
        for(JmExpression e:list){
            map.put(e.getText(),e.getValue());
            if(OkConvertUtils.isNotEmpty(e.getType())) {
                //类型转小写后的表达式也映射同一个值
                map.put(e.getText().replace(e.getType(),e.getType().toLowerCase()),e.getValue());
            }
        }
        return map;
    }

}
