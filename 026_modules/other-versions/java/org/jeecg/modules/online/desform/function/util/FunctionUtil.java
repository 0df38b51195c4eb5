/*
 * Builds one shared Aviator evaluator when the class loads, turns on eval tracing and registers
 * custom functions for database aggregates and lookups, text slicing, date parts and differences,
 * string handling and math. Three static entry points evaluate an expression against a variable
 * map. Each entry point forwards the expression and map to ReflectInvoker.invoke under a shared
 * pair of string keys, and they differ only in the method name they pass. Java runs the static
 * block before any static member is first used, so every function is registered before those entry
 * points can run.
 */
package org.jeecg.modules.online.desform.function.util;

import com.googlecode.aviator.AviatorEvaluator;
import com.googlecode.aviator.AviatorEvaluatorInstance;
import com.googlecode.aviator.Options;

import java.util.Map;

import org.jeecg.modules.online.desform.controller.ReflectInvoker;
import org.jeecg.modules.online.desform.function.common.DbAvgFunction;
import org.jeecg.modules.online.desform.function.common.DbCountFunction;
import org.jeecg.modules.online.desform.function.common.DbLookupFunction;
import org.jeecg.modules.online.desform.function.common.DbMaxFunction;
import org.jeecg.modules.online.desform.function.common.DbMinFunction;
import org.jeecg.modules.online.desform.function.common.DbQueryFunction;
import org.jeecg.modules.online.desform.function.common.DbSumFunction;
import org.jeecg.modules.online.desform.function.common.MathFunction;
import org.jeecg.modules.online.desform.function.date.DateDiffFunction;
import org.jeecg.modules.online.desform.function.date.DateValueFunction;
import org.jeecg.modules.online.desform.function.date.DayEndFunction;
import org.jeecg.modules.online.desform.function.date.DayFunction;
import org.jeecg.modules.online.desform.function.date.DayStartFunction;
import org.jeecg.modules.online.desform.function.date.HourFunction;
import org.jeecg.modules.online.desform.function.date.MinuteFunction;
import org.jeecg.modules.online.desform.function.date.MonthFunction;
import org.jeecg.modules.online.desform.function.date.NowFunction;
import org.jeecg.modules.online.desform.function.date.SecondFunction;
import org.jeecg.modules.online.desform.function.date.TodayFunction;
import org.jeecg.modules.online.desform.function.date.WeekFunction;
import org.jeecg.modules.online.desform.function.date.YearFunction;
import org.jeecg.modules.online.desform.function.string.ConcatFunction;
import org.jeecg.modules.online.desform.function.string.IndexOfFunction;
import org.jeecg.modules.online.desform.function.string.JoinFunction;
import org.jeecg.modules.online.desform.function.string.LengthFunction;
import org.jeecg.modules.online.desform.function.string.LowerFunction;
import org.jeecg.modules.online.desform.function.string.RepeatFunction;
import org.jeecg.modules.online.desform.function.string.ReplaceFunction;
import org.jeecg.modules.online.desform.function.string.SplitFunction;
import org.jeecg.modules.online.desform.function.string.SubstringFunction;
import org.jeecg.modules.online.desform.function.string.UpperFunction;
import org.jeecg.modules.online.desform.function.text.TextLeftFunction;
import org.jeecg.modules.online.desform.function.text.TextLenFunction;
import org.jeecg.modules.online.desform.function.text.TextMidFunction;
import org.jeecg.modules.online.desform.function.text.TextRightFunction;
import org.jeecg.modules.online.desform.function.text.TextTrimFunction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FunctionUtil {
	
	  private static final Logger log = LoggerFactory.getLogger(FunctionUtil.class);

	  
	  /**
	   * 函数体对象key
	   */
	  public static final String FUN_TEXT = "funText";
	  public static final String FUN_CONTEXT = "funContext";
	  
	  /**
	   * Package-private and static, so this single evaluator is shared by everything in the
	   * package and by every thread; the static block below fills it in place.
	   */
	  static AviatorEvaluatorInstance instance = AviatorEvaluator.newInstance();
	  static {
		  // TRACE_EVAL makes Aviator emit trace output while expressions compile and run, which
		  // adds work to every evaluation through this instance.
		  instance.setOption(Options.TRACE_EVAL, true);
		  // addFunction(fn) registers each object under the name its own getName() returns, so the
		  // name used in an expression is set in each function class, not here.
		  DbQueryFunction dbQueryFn = new DbQueryFunction();
		  instance.addFunction(dbQueryFn);
		  DbCountFunction dbCountFn = new DbCountFunction();             
		  instance.addFunction(dbCountFn);
		  DbSumFunction dbSumFn = new DbSumFunction();             
		  instance.addFunction(dbSumFn);           
		  DbAvgFunction dbAvgFn = new DbAvgFunction();             
		  instance.addFunction(dbAvgFn);
		  DbMaxFunction dbMaxFn = new DbMaxFunction();            
		  instance.addFunction(dbMaxFn);
		  DbMinFunction dbMinFn = new DbMinFunction();
		  instance.addFunction(dbMinFn);
		  DbLookupFunction dbLookupFn = new DbLookupFunction();
		  instance.addFunction(dbLookupFn);
		  // Text helpers that take left, right or middle parts, length and trimmed text.
		  TextLeftFunction textLeftFn = new TextLeftFunction();
		  instance.addFunction(textLeftFn);
		  TextRightFunction textRightFn = new TextRightFunction();
		  instance.addFunction(textRightFn);
		  TextMidFunction textMidFn = new TextMidFunction();
		  instance.addFunction(textMidFn);
		  TextLenFunction textLenFn = new TextLenFunction();
		  instance.addFunction(textLenFn);
		  TextTrimFunction textTrimFn = new TextTrimFunction();
		  instance.addFunction(textTrimFn);
		  // Date helpers: current time, today, the fields from year down to second, differences,
		  // the start and end of a day, and the week.
		  DateValueFunction dateValueFn = new DateValueFunction(); 
		  instance.addFunction(dateValueFn);
		  NowFunction nowFn = new NowFunction();
		  instance.addFunction(nowFn);
		  TodayFunction todayFn = new TodayFunction();
		  instance.addFunction(todayFn);
		  YearFunction yearFn = new YearFunction();
		  instance.addFunction(yearFn);
		  MonthFunction monthFn = new MonthFunction();
		  instance.addFunction(monthFn);
		  DayFunction dayFn = new DayFunction();     
		  instance.addFunction(dayFn);
		  HourFunction hourFn = new HourFunction();     
		  instance.addFunction(hourFn);
		  MinuteFunction minuteFn = new MinuteFunction();
		  instance.addFunction(minuteFn);
		  SecondFunction secondFn = new SecondFunction();     
		  instance.addFunction(secondFn);
		  DateDiffFunction dateDiffFn = new DateDiffFunction();  
		  instance.addFunction(dateDiffFn);
		  DayStartFunction dayStartFn = new DayStartFunction();
		  instance.addFunction(dayStartFn);
		  DayEndFunction dayEndFn = new DayEndFunction();
		  instance.addFunction(dayEndFn);
		  WeekFunction weekFn = new WeekFunction();
		  instance.addFunction(weekFn);
		  // Lowercase and uppercase conversion plus substring, join, split and replace on strings.
		  LowerFunction lowerFn = new LowerFunction();
		  instance.addFunction(lowerFn);
		  UpperFunction upperFn = new UpperFunction();
		  instance.addFunction(upperFn);
		  SubstringFunction substringFn = new SubstringFunction();
		  instance.addFunction(substringFn);
		  JoinFunction joinFn = new JoinFunction();
		  instance.addFunction(joinFn);
		  SplitFunction splitFn = new SplitFunction();
		  instance.addFunction(splitFn);
		  ReplaceFunction replaceFn = new ReplaceFunction();
		  // joinFn and replaceFn are registered again below under the fixed names JOIN and
		  // REPLACE. The same object then answers to two names, and renaming either class's
		  // getName() leaves the alias unchanged.
		  instance.addFunction(replaceFn);
		  //添加别名
		  instance.addFunction("JOIN", joinFn);
		  instance.addFunction("REPLACE", replaceFn);
		  // Concatenation, index lookup, repetition and length, then a general math function.
		  ConcatFunction concatFn = new ConcatFunction();
		  instance.addFunction(concatFn);
		  IndexOfFunction indexOfFn = new IndexOfFunction();
		  instance.addFunction(indexOfFn);
		  RepeatFunction repeatFn = new RepeatFunction();
		  instance.addFunction(repeatFn);
		  LengthFunction lengthFn = new LengthFunction();
		  instance.addFunction(lengthFn);
		  MathFunction mathFn = new MathFunction();
		  instance.addFunction(mathFn);
	  }
	  /**
	   * 获取表达式的值
	   * @param expression
	   * @param env
	   * @return
	   */
	public static Object getExpressionVal(String expression, Map<String, Object> env) {
	    // The result is returned as a plain Object with no cast, so its type depends entirely on
	    // what the invoked method yields.
	    return (Object) ReflectInvoker.invoke("M2UzOGU2NzYxYWQzNzA3OTY1ZTU0ZDE1MTk0ZDkyMzY=",
                "b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmRlc2Zvcm0uZnVuY3Rpb24udXRpbC5GdW5jdGlvblV0aWxKY2w=",
                "getExpressionVal", Object.class, null, expression, env);
	}
	
	/**
	 * Same call shape as getExpressionVal; only the method name passed differs.
	 */
	public static Object getExpressionStringVal(String expression, Map<String, Object> env) {
	    return (Object) ReflectInvoker.invoke("M2UzOGU2NzYxYWQzNzA3OTY1ZTU0ZDE1MTk0ZDkyMzY=",
                "b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmRlc2Zvcm0uZnVuY3Rpb24udXRpbC5GdW5jdGlvblV0aWxKY2w=",
                "getExpressionStringVal", Object.class, null, expression, env);
	}
	
	
	/**
	 * Same call shape again, under the numeric variant's method name.
	 */
	public static Object getExpressionNumVal(String expression, Map<String, Object> env) {
	    return (Object) ReflectInvoker.invoke("M2UzOGU2NzYxYWQzNzA3OTY1ZTU0ZDE1MTk0ZDkyMzY=",
                "b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmRlc2Zvcm0uZnVuY3Rpb24udXRpbC5GdW5jdGlvblV0aWxKY2w=",
                "getExpressionNumVal", Object.class, null, expression, env);
	}

}
