/*
 * Evaluates spreadsheet-style cell formulas (SUM, AVERAGE, MAX, MIN, or a plain arithmetic
 * expression over cell references) against a report's row JSON, where rows are keyed by zero-based
 * row index strings and each row holds a "cells" object keyed by zero-based column index strings
 * with a "text" value. evaluateCellText strips the function prefix and parentheses, and
 * evaluateFunction asks parseRangeRef to classify the references as a colon range, a comma list or
 * an operator expression. One of the collect methods then gathers numeric cell texts, and the
 * global Aviator evaluator runs the matching custom function below, registered just before each
 * execution. The compiled-regex cache and the Aviator instance configured once in the static block
 * are shared by all calls.
 */
package org.jeecg.modules.jmreport.desreport.util;

import com.alibaba.fastjson.JSONObject;
import com.googlecode.aviator.AviatorEvaluator;
import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorString;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.common.util.TextUtils;
import org.jeecg.modules.jmreport.desreport.express.ExpressUtil;
import org.jeecg.modules.jmreport.desreport.render.utils.ExcelColumn;

/**
 * 自定义函数解析工具
 */
@Slf4j
public class FunctionAnalysisUtils {

    /**
     * Compiled patterns keyed by their regex source; a concurrent map lets matchesRegex compile
     * each distinct regex once even when called from several threads.
     */
    private static final Map<String, Pattern> patternCache = new ConcurrentHashMap<>();

	static {
		// Runs once at class load, so the global Aviator instance is configured before any formula
		// in this class is executed.
		ExpressUtil.configureEvaluator(AviatorEvaluator.getInstance());
	}

	/**解析单元格文本函数
	 *
	 * @param ob 自定义函数文本内容 如 =MAX(A1:C2)
	 */
	public static String evaluateCellText(Object ob, JSONObject rowJson){
		// Stays empty when the input is empty or holds none of the recognised prefixes.
		String str="";
		if(OkConvertUtils.isNotEmpty(ob)){
			String arrStr=ob.toString();
			// The checks are independent ifs on a progressively stripped arrStr, e.g.
			// "=SUM(A1:C2)" becomes "A1:C2" here, so the later "=" checks no longer match and str
			// keeps the SUM result; "=A1+B1" only reaches the last branch.
			if(arrStr.contains("=SUM")){
				// All parentheses are removed, not just the outer pair, leaving only the reference
				// text for parseRangeRef.
				arrStr=arrStr.replaceAll("=SUM","").replace("(","").replace(")","");
				str=FunctionAnalysisUtils.evaluateFunction("=SUM",arrStr,rowJson);
			}
			if(arrStr.contains("=AVERAGE")){
				arrStr=arrStr.replaceAll("=AVERAGE","").replace("(","").replace(")","");
				str=FunctionAnalysisUtils.evaluateFunction("=AVERAGE",arrStr,rowJson);
			}
			if(arrStr.contains("=MAX")){
				arrStr=arrStr.replaceAll("=MAX","").replace("(","").replace(")","");
				str=FunctionAnalysisUtils.evaluateFunction("=MAX",arrStr,rowJson);
			}
			if(arrStr.contains("=MIN")){
				arrStr=arrStr.replaceAll("=MIN","").replace("(","").replace(")","");
				str=FunctionAnalysisUtils.evaluateFunction("=MIN",arrStr,rowJson);
			}
			if(arrStr.contains("=")){
				arrStr=arrStr.replaceAll("=","");
				str=FunctionAnalysisUtils.evaluateFunction("=",arrStr,rowJson);
			}
		}
		return str;
	}

	/**解析函数表达式的函数
	 *
	 * @param expression 表达式 如 =SUM
	 * @param text 文本内容 如 A1:C2
	 */
	public static String evaluateFunction(String expression,String text,JSONObject rowJson) {
		Map<String, Object> env=new HashMap<>(5);
		Map<String, Object> expressionPdf= parseRangeRef(text);
		if(null!=expressionPdf&&expressionPdf.size()>0){
			// type, row and col come from parseRangeRef; row and col are comma-terminated lists
			// such as "1,2,", whose trailing empty element split(",") drops.
			int type=Integer.valueOf(String.valueOf(expressionPdf.get("type")));
			String row=String.valueOf(expressionPdf.get("row"));
			String col=String.valueOf(expressionPdf.get("col"));
			List<String> operatorlist =(List<String>)expressionPdf.get("list");
			List<Double> list =new ArrayList<Double>();
			if(JmConst.PDF_NUMBER_1.intValue()==type){
				collectRangeValues(row,col,rowJson,list);
			}
			if(JmConst.PDF_NUMBER_2.intValue()==type){
				// Each comma-separated reference is collected on its own, so "A1,C2" reads exactly
				// A1 and C2 rather than every row/column combination that passing both lists to
				// collectGridValues at once would produce.
				for(String cellRef : text.split(",")){
					// Drops everything from the first non-letter, e.g. "AB12" gives "AB"; the
					// digit filter in the next line gives "12".
					String letter = cellRef.replaceAll("[^a-zA-Z].*", "");
					collectGridValues(cellRef.replaceAll("[^0-9]", ""), String.valueOf(ExcelColumn.getColumnIndex(letter, letter.length())), rowJson, list);
				}
			}
			Map<String, Object> objectMap=new HashMap<>(5);
			if(JmConst.PDF_NUMBER_3.intValue()==type){
				// Operator expressions need each value bound to its reference name, so a map is
				// built instead of a list.
				objectMap=collectCellNumbers(rowJson,operatorlist);
			}
			if("=SUM".equals(expression)){
				// The result can be cast to String because the registered function returns an
				// AviatorString, e.g. cells 1, 2 and 3.5 give "6.5".
				AviatorEvaluator.addFunction(new SumFunction());
				env.put("list", list);
				return (String) AviatorEvaluator.execute("sum(list)", env);
			}else if("=AVERAGE".equals(expression)){
				AviatorEvaluator.addFunction(new AverageFunction());
				env.put("list", list);
				return (String) AviatorEvaluator.execute("average(list)", env);
			}else if("=MAX".equals(expression)){
				AviatorEvaluator.addFunction(new MaxFunction());
				env.put("list", list);
				return (String) AviatorEvaluator.execute("max(list)", env);
			}else if("=MIN".equals(expression)){
				AviatorEvaluator.addFunction(new MinFunction());
				env.put("list", list);
				return (String) AviatorEvaluator.execute("min(list)", env);
			}else if("=".equals(expression)){
				// Evaluates the text with variables such as A1 bound to their cell numbers, e.g.
				// "A1+B1" with 2 and 3 gives "5.0"; when no referenced cell holds a number the
				// stripped text is returned as is.
				if(null!=objectMap&&objectMap.size()>0){
					Object execute = AviatorEvaluator.execute(text, objectMap);
					return String.valueOf(execute);
				}else{
					return text;
				}
			}
		}

		// Reached when the expression is none of the five supported prefixes.
		return null;
	}

	/** 获取单元格操作表达式所有值*/
	private static Map<String, Object> collectCellNumbers(JSONObject rowJson,List<String> list) {
		Iterator<String> rowIndex = rowJson.keySet().iterator();
		Map<String, Object> objectMap=new HashMap<>(5);
		while (rowIndex.hasNext()) {
			String row = rowIndex.next();
			// Every top-level key other than these three must parse as an integer, or parseInt
			// throws.
			if (!"cells".equals(row) && !"isDrag".equals(row) && !"len".equals(row)) {
				Integer rowNum = Integer.parseInt(row); // 获取当前行
				// Converts the zero-based row key to the one-based number used in references, e.g.
				// key "0" becomes row 1.
				rowNum=rowNum+1;
				JSONObject rowJsonJsonObject = rowJson.getJSONObject(row); // 获取该行下所有数据
				JSONObject cellJson = rowJsonJsonObject.getJSONObject("cells");
				Iterator<String> cell = cellJson.keySet().iterator();
				while (cell.hasNext()) {
					String i = cell.next();
					// The key is parsed before the "-1" test; "-1" parses and is then skipped.
					Integer col=Integer.valueOf(i);
					if("-1".equals(i)){
						continue;
					}
					// The column key plus one is turned into a column name and joined with the row
					// number, giving names of the form the [A-Z]+[0-9]+ scan in parseRangeRef
					// extracted.
					String s = ExcelColumn.getColumnName(Integer.valueOf(col+1));
					JSONObject cellTextJson = cellJson.getJSONObject(i);
					Object text = cellTextJson.get("text");
					String number=s+rowNum;
					for(int j=0;j<list.size();j++){
						String s1 = list.get(j);
						// The regex accepts an optional sign with digits and an optional fraction,
						// or a bare fraction such as ".5"; "1.", "1e3" or text with spaces is left
						// out of the map.
						if(s1.equals(number)&&OkConvertUtils.isNotEmpty(text)&&FunctionAnalysisUtils.matchesRegex("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+)))$",String.valueOf(text))){
							objectMap.put(s1,Double.valueOf(text.toString()));
							break;
						}
					}

				}
			}
		}
		return objectMap;
	}

	/** 处理范围引用的单元格数据*/
	public static void collectRangeValues(String row,String col,JSONObject rowJson,List<Double> list) {
        String[] rowSplit = row.split(",");
        String[] colSplit = col.split(",");
        // More than one distinct row means a block: with row "1,2" and col "1,3" it reads
        // zero-based rows 0–1 and columns 0–2, six cells; when both lists hold one value (e.g.
        // "A1:A1") neither branch runs and nothing is added.
        if(rowSplit.length>1){
            String startRow=rowSplit[0];
            String endRow=rowSplit[1];
            // Subtracting one only from the start converts to zero-based rows while keeping the
            // end inclusive.
            for(int i=Integer.parseInt(startRow)-1;i<Integer.parseInt(endRow);i++){
                String value=String.valueOf(i);
                JSONObject rowJsonJsonObject = rowJson.getJSONObject(value);
                if(null!=rowJsonJsonObject){
                    JSONObject cellJson = rowJsonJsonObject.getJSONObject("cells");
                    // Using the first and last column entries lets a single-column range ("1,")
                    // cover just column 0.
                    for(int j=Integer.parseInt(colSplit[0])-1;j<Integer.parseInt(colSplit[colSplit.length-1]);j++){
                        JSONObject cellTextJson = cellJson.getJSONObject(String.valueOf(j));
                        if(null==cellTextJson){
                            continue;
                        }
                        Object text = cellTextJson.get("text");
                        if(OkConvertUtils.isNotEmpty(text)&&FunctionAnalysisUtils.matchesRegex("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+)))$",String.valueOf(text))){
                            list.add(Double.valueOf(text.toString()));
                        }
                    }
                }
            }
        }else if(colSplit.length>1){
            String startCol=colSplit[0];
            String endCol=colSplit[1];
            for(int i=0;i<rowSplit.length;i++){
                String value=String.valueOf(Integer.parseInt(rowSplit[i])-1);
                JSONObject rowJsonObject = rowJson.getJSONObject(value);
                if(null!=rowJsonObject){
                    JSONObject cellJson = rowJsonObject.getJSONObject("cells");
                    for(int j=Integer.parseInt(startCol)-1;j<Integer.parseInt(endCol);j++){
                        JSONObject cellTextJson = cellJson.getJSONObject(String.valueOf(j));
                        // Cells missing from the row are skipped, so blank positions do not break
                        // the range.
                        if(null==cellTextJson){
                            continue;
                        }
                        Object text = cellTextJson.get("text");
                        if(OkConvertUtils.isNotEmpty(text)&&FunctionAnalysisUtils.matchesRegex("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+)))$",String.valueOf(text))){
                            list.add(Double.valueOf(text.toString()));
                        }
                    }
                }
            }
        }

	}

	/** 处理网格引用的单元格数据*/
	public static void collectGridValues(String row,String col,JSONObject rowJson,List<Double> list) {
		// Reads every combination of the listed one-based rows and columns, appending numbers in
		// row-then-column order.
		String[] rowSplit = row.split(",");
		String[] colSplit = col.split(",");
		for(int i=0;i<rowSplit.length;i++){
			String value=String.valueOf(Integer.parseInt(rowSplit[i])-1);
			JSONObject rowJsonJsonObject = rowJson.getJSONObject(value);
			if(null!=rowJsonJsonObject){
				JSONObject cellJson = rowJsonJsonObject.getJSONObject("cells");
				for(int j=0;j<colSplit.length;j++){
					JSONObject cellTextJson = cellJson.getJSONObject(String.valueOf(Integer.parseInt(colSplit[j])-1));
					if(null==cellTextJson){
						continue;
					}
					Object text = cellTextJson.get("text");
					if(OkConvertUtils.isNotEmpty(text)&&FunctionAnalysisUtils.matchesRegex("^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+)))$",String.valueOf(text))){
						list.add(Double.valueOf(text.toString()));
					}
				}
			}
		}

	}

	/**解析范围引用的单元格，返回行列信息*/
	public static Map<String, Object> parseRangeRef(String text) {
		// split stays empty for an expression with neither ":" nor ",", so row and col come out as
		// empty strings.
		String[] split=new String[0];
		Map<String, Object> map=new HashMap<>(5);
		int type=0;
		if(text.contains(":")){
			split = text.split(":");
			type=1;
		}
		// When the text has both separators the comma split wins and the type is 2.
		if(text.contains(",")){
			split = text.split(",");
			type=2;
		}
		List<String> list=new ArrayList<String>();
		// Checked last so an operator expression overrides the earlier type.
		if(TextUtils.contains(JmConst.OPERATOR,text)){
			// Only uppercase letters followed by digits are captured, e.g. "A1+B2*2" yields A1 and
			// B2.
			String reg="[A-Z]+[0-9]+";
			Pattern r = Pattern.compile(reg);
			Matcher m = r.matcher(text);
			while (m.find()) {
				list.add(m.group());
			}
			type=3;
		}
		StringBuilder rowBuilder = new StringBuilder();
		StringBuilder colBuilder = new StringBuilder();
		StringBuilder newColBuilder = new StringBuilder();
		StringBuilder newRowBuilder = new StringBuilder();
		for(int i=0;i<split.length;i++){
			String rowSpilt=split[i];
			String colSpilt=split[i];
			String letter = colSpilt.replaceAll("[^a-zA-Z].*", "");
			// Wrapping with commas makes the lookup match whole entries, so "1" is not found
			// inside "11"; a repeated column letter or row number is added only once, e.g. "A1:A3"
			// gives one column and row "1,3,".
			if(!("," + newColBuilder).contains("," + letter + ",")){
				colBuilder.append(ExcelColumn.getColumnIndex(letter, letter.length())).append(",");
			}

			String colLetter = rowSpilt.replaceAll("[^0-9]", "");
			if(!("," + newRowBuilder).contains("," + colLetter + ",")){
				rowBuilder.append(colLetter).append(",");
			}

			newColBuilder.append(letter).append(",");
			newRowBuilder.append(colLetter).append(",");

		};
		map.put("type",type);
		map.put("row",rowBuilder.toString());
		map.put("col",colBuilder.toString());
		map.put("list",list);
		return map;
	}

	/** 分割操作符定义取值的表达式*/
	public static String splitOperators(String text,List<String> list){
		// Collects each +, -, * and / in order and joins the operand segments with commas, e.g.
		// "A1+B2*3" fills list with "+" and "*" and returns "A1,B2,3".
		StringBuilder builder = new StringBuilder();
		String copyText=text;
		String substring="";
		for(int i=0;i<text.length();i++){
			char c = text.charAt(i);
			String texts=copyText;
			String value=String.valueOf(c);
			if("+".equals(value)){
				list.add(value);
				substring=texts.substring(0,texts.indexOf(c));
				copyText=copyText.substring(texts.indexOf(c)+1);
				builder.append(substring).append(",");
			}else if("-".equals(value)){
				list.add(value);
				substring=texts.substring(0,texts.indexOf(c));
				copyText=copyText.substring(texts.indexOf(c)+1);
				builder.append(substring).append(",");
			}else if("*".equals(value)){
				list.add(value);
				substring=texts.substring(0,texts.indexOf(c));
				copyText=copyText.substring(texts.indexOf(c)+1);
				builder.append(substring).append(",");
			}else{
				if("/".equals(value)){
					list.add(value);
					substring=texts.substring(0,texts.indexOf(c));
					copyText=copyText.substring(texts.indexOf(c)+1);
					builder.append(substring).append(",");
				}
				// The trailing operand is appended only when the last character is not +, - or *.
				if(i==text.length()-1){
					builder.append(copyText);
				}
			}
		}

		return builder.toString();
	}

	/** 校验字符串是否完整匹配指定正则*/
	public static boolean matchesRegex(String lgRegex, String checktxt) {
		// String.valueOf turns a null input into "null", which fails the numeric patterns used in
		// this class.
		Pattern r = patternCache.computeIfAbsent(lgRegex, Pattern::compile);
		Matcher m = r.matcher(String.valueOf(checktxt));
		return m.matches();
	}


	/**
	 * sum 求和校验函数
	 */
	public static class SumFunction extends AbstractFunction {
		/**
		 * Exposed to Aviator under the name "sum" used by "sum(list)"; a non-list argument or an
		 * empty list gives "0.0".
		 */
		@SuppressWarnings("unchecked")
		@Override
		public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
			Object value = arg1.getValue(env);
			Class<? extends Object> aClass = value.getClass();
			//判断是否list集合
			boolean assignableFrom = List.class.isAssignableFrom(aClass);
			double num = 0;
			if(assignableFrom){
				List<Double> value1 = (List<Double>) value;
				//sum循环数组求和
				for (Double aDouble : value1) {
					// Each step adds through BigDecimal, e.g. 0.1 and 0.2 sum to 0.3 instead of
					// 0.30000000000000004.
					num=BigDecimal.valueOf(num).add(BigDecimal.valueOf(aDouble)).doubleValue();
				}
			}
			return new AviatorString(String.valueOf(num));
		}
		@Override
		public String getName() {
			return "sum";
		}

	}

	/**
	 * average 求平均数
	 */
	public static class AverageFunction extends AbstractFunction {
		@SuppressWarnings("unchecked")
		@Override
		public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
			Object value = arg1.getValue(env);
			Class<? extends Object> aClass = value.getClass();
			//判断是否list集合
			boolean assignableFrom = List.class.isAssignableFrom(aClass);
			double num = 0;
			if(assignableFrom){
				List<Double> value1 = (List<Double>) value;
				//sum循环数组求和
				for (Double aDouble : value1) {
					num=BigDecimal.valueOf(num).add(BigDecimal.valueOf(aDouble)).doubleValue();
				}
				//求平均数
				num = num/value1.size();
			}
			return new AviatorString(String.valueOf(num));

		}
		@Override
		public String getName() {
			return "average";
		}

	}

	/**
	 * max 取最大值
	 */
	public static class MaxFunction extends AbstractFunction {
		@SuppressWarnings("unchecked")
		@Override
		public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
			Object value = arg1.getValue(env);
			Class<? extends Object> aClass = value.getClass();
			//判断是否list集合
			boolean assignableFrom = List.class.isAssignableFrom(aClass);
			// The running value is a float, so results carry float precision, e.g. 123456789 comes
			// back as "1.23456792E8".
			float num = 0;
			if(assignableFrom){
				List<Double> value1 = (List<Double>) value;
				//循环数组取最大值，首个元素作为初始值
				boolean first = true;
				for (Double aDouble : value1) {
					// The first element always seeds the maximum, so all-negative lists work;
					// [3.5, 7.25, 1] gives "7.25" and an empty list "0.0".
					if(first || aDouble>num){
						num=  Float.parseFloat(String.valueOf(aDouble));
						first = false;
					}
				}
			}
			return new AviatorString(String.valueOf(num));

		}
		@Override
		public String getName() {
			return "max";
		}

	}

	/**
	 * min 取最小值
	 */
	public static class MinFunction extends AbstractFunction {
		@SuppressWarnings("unchecked")
		@Override
		public AviatorObject call(Map<String, Object> env, AviatorObject arg1) {
			Object value = arg1.getValue(env);
			Class<? extends Object> aClass = value.getClass();
			//判断是否list集合
			boolean assignableFrom = List.class.isAssignableFrom(aClass);
			float num = 0;
			if(assignableFrom){
				List<Double> value1 = (List<Double>) value;
				//循环数组取最小值，首个元素作为初始值
				boolean first = true;
				for (Double aDouble : value1) {
					// Same seeding as max, e.g. [3.5, -2, 1] gives "-2.0".
					if(first || aDouble<num){
						num=  Float.parseFloat(String.valueOf(aDouble));
						first = false;
					}
				}
			}
			return new AviatorString(String.valueOf(num));

		}
		@Override
		public String getName() {
			return "min";
		}

	}

	/**
	 * 自定义规则返回统计结果
	 */
	public static class CustomFunction extends AbstractFunction {
		@SuppressWarnings("unchecked")
		@Override
		public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2) {
			Object value = arg1.getValue(env);
			Object symbol = arg2.getValue(env);
			Class<? extends Object> aClass = value.getClass();
			Class<? extends Object> symbolClass = symbol.getClass();
			//判断是否list集合
			boolean assignableFrom = List.class.isAssignableFrom(aClass);
			boolean symbolFrom = List.class.isAssignableFrom(symbolClass);
			float num = 0;
			String strNum = "";
			if(assignableFrom&&symbolFrom){
				List<Double> aDouble = (List<Double>) value;
				List<String> symbolDouble = (List<String>) symbol;
				int j=-1;
				for(int i=0;i<aDouble.size();i++){
					Double doubleNumber =aDouble.get(i);
					String str="";
					if(j<=symbolDouble.size()&&j>-1){
						str=symbolDouble.get(j);
					}
					// e.g. numbers [2.0, 3.0, 4.0] with operators ["+", "*"] build "2.0+3.0*4.0",
					// which Aviator evaluates to 14.0.
					strNum=strNum+str+doubleNumber;
					j+=1;
				};
				// The decimal literals make Aviator compute in double, which is why the result is
				// cast to Double.
				Double execute = (Double)AviatorEvaluator.execute(strNum);
				num=execute.floatValue();

			}
			return new AviatorString(String.valueOf(num));
		}

		@Override
		public String getName() {
			return "custom";
		}
	}

}
