/*
 * Parses aggregate expressions such as "=DBSUM(code.field)" into type, dbCode and field, and
 * builds the SQL that computes them. It also maps each expression text to its value. The
 * constructor must have set type before getFullSql is called, and value starts empty until it is
 * filled later.
 */
package org.jeecg.modules.jmreport.desreport.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;

/**
 * @Description: 用于拼接表达式
 */
@Data
public class JmExpression {
	private String text;
	private String value;
	private String type;
	private String dbCode;
	private String field;
	
	public JmExpression(){
		
	}
	
	public JmExpression(String text){
		this.text = text;
		this.value = "";
		for(int i = 0;i<EXP_TYPES.length;i++){
			String type = EXP_TYPES[i];
			// The check index > 0 skips a match at position 0; uppercase names are tried first,
			// and the first name whose pattern matches wins.
			int index = text.indexOf(type);
			if(index > 0){
				//去除 #{} 和 ${} 字符
				if(OkConvertUtils.isNotEmpty(text)){
					if(text.contains("#{")||text.contains("${")){
						// Only the local copy is stripped; this.text keeps the braces.
						text = text.replaceAll("[#$]\\{|\\}", "");
					}
				}
				// The placeholder is replaced literally, giving for example
				// ^=DBSUM\((.*)\.(.*)\)$. Group 1 is greedy, so "=DBSUM(a.b.c)" yields dbCode
				// "a.b" and field "c".
				Pattern pp = Pattern.compile(REGEX.replace(REPLACE_STR, type));
				Matcher mm = pp.matcher(text);
				if (mm.find()) {
					this.type = type;
					this.dbCode = mm.group(1);
					this.field = mm.group(2);
					break;
				}
			}
		}
	}
	//用于定位子表达式的正则
	public final static String REGEX = "^=${expression}\\((.*)\\.(.*)\\)$";
	public static final String[] EXP_TYPES = new String[]{"DBSUM","DBMAX","DBMIN","DBAVERAGE",
			"dbsum","dbmax","dbmin","dbaverage"};
	public final static String REPLACE_STR = "${expression}";
	
	/**
	 * 获取扩展表达式的sql
	 * @param metaSql  扩展表达式的前半部分
	 * @param dbFilter 筛选条件,没有请置空
	 * @return 拼接后的sql
	 */
	public String getFullSql(String metaSql,String dbFilter){
		String sql = "";
		String checkType = this.type.toUpperCase();
		if(EXP_TYPES[0].equals(checkType)){
			//sum
			sql = "SELECT sum("+this.field+") askey from ( "+metaSql+" )";
		}
		if(EXP_TYPES[1].equals(checkType)){
			//max
			sql = "SELECT max("+this.field+") askey from ( "+metaSql+" )";
		}
		if(EXP_TYPES[2].equals(checkType)){
			//min
			sql = "SELECT min("+this.field+") askey from ( "+metaSql+" )";
		}
		if(EXP_TYPES[3].equals(checkType)){
			//average
			sql = "SELECT avg("+this.field+") askey from ( "+metaSql+" )";
		}
		// Appended straight after the closing parenthesis as the derived-table alias, for example
		// "... from ( X )jeecg_rp_temp".
		sql += "jeecg_rp_temp";
		if(dbFilter != null && !"".equals(dbFilter)){
			// A filter "a=1" becomes " where 1=1  and a=1", while a filter already starting with
			// "and", in any case, is appended as given.
			if(!dbFilter.trim().toLowerCase().startsWith("and")){
				dbFilter = " and "+dbFilter;
			}
			sql +=" where 1=1 "+dbFilter;
		}
		return sql;
	}
	
	public static Map<String,String> getExpMapByList(List<JmExpression> expList){
		Map<String,String> expMap = new HashMap<String,String>(5);
		for(JmExpression exp:expList){
			expMap.put(exp.getText(), exp.getValue());
			//同时放入类型为小写的表达式
			if(OkConvertUtils.isNotEmpty(exp.getType())) {
				// Also stores the text with its type lowercased, so "=DBSUM(x.y)" can be looked up
				// as "=dbsum(x.y)" too; later duplicate texts overwrite earlier ones.
				expMap.put(exp.getText().replace(exp.getType(), exp.getType().toLowerCase()), exp.getValue());
			}
		}
		return expMap;
	}

	
}
