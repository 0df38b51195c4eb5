/*
 * Holds one shared Aviator evaluator for form expressions and three entry points that compile and
 * run an expression against a variable map. The static block registers the date, logic, math and
 * text functions once, when the class is first loaded, so every later call sees the same function
 * set. The three getters differ only in how they shape the result: getExpressionVal forces a
 * BigDecimal, getExpressionStringVal returns text, and getExpressionNumVal tries BigDecimal and
 * falls back to text. Each returns null when compiling or running fails, or when
 * oConvertUtils.isNotEmpty rejects the result.
 */
package org.jeecg.modules.online.desform.function.util;

import com.googlecode.aviator.AviatorEvaluator;
import com.googlecode.aviator.AviatorEvaluatorInstance;
import com.googlecode.aviator.Expression;
import com.googlecode.aviator.Options;

import java.math.BigDecimal;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.function.date.DateAddFunction;
import org.jeecg.modules.online.desform.function.date.DateAdd2Function;
import org.jeecg.modules.online.desform.function.date.DateFormatFunction;
import org.jeecg.modules.online.desform.function.date.DateIfFunction;
import org.jeecg.modules.online.desform.function.date.DateNowFunction;
import org.jeecg.modules.online.desform.function.date.DayFunction;
import org.jeecg.modules.online.desform.function.date.MonthFunction;
import org.jeecg.modules.online.desform.function.date.YearFunction;
import org.jeecg.modules.online.desform.function.logic.AndFunction;
import org.jeecg.modules.online.desform.function.logic.IfFunction;
import org.jeecg.modules.online.desform.function.logic.IncludeFunction;
import org.jeecg.modules.online.desform.function.logic.IsBlankFunction;
import org.jeecg.modules.online.desform.function.logic.OrFunction;
import org.jeecg.modules.online.desform.function.math.AbsFunction;
import org.jeecg.modules.online.desform.function.math.AverageFunction;
import org.jeecg.modules.online.desform.function.math.CountAFunction;
import org.jeecg.modules.online.desform.function.math.IntFunction;
import org.jeecg.modules.online.desform.function.math.MaxFunction;
import org.jeecg.modules.online.desform.function.math.MinFunction;
import org.jeecg.modules.online.desform.function.math.ModFunction;
import org.jeecg.modules.online.desform.function.math.NumberFunction;
import org.jeecg.modules.online.desform.function.math.ProductFunction;
import org.jeecg.modules.online.desform.function.math.RoundDownFunction;
import org.jeecg.modules.online.desform.function.math.RoundFunction;
import org.jeecg.modules.online.desform.function.math.RoundUpFunction;
import org.jeecg.modules.online.desform.function.math.SumFunction;
import org.jeecg.modules.online.desform.function.text.CleanFormat;
import org.jeecg.modules.online.desform.function.text.Concat;
import org.jeecg.modules.online.desform.function.text.Find;
import org.jeecg.modules.online.desform.function.text.Join2;
import org.jeecg.modules.online.desform.function.text.Left;
import org.jeecg.modules.online.desform.function.text.Replace2;
import org.jeecg.modules.online.desform.function.text.Right;
import org.jeecg.modules.online.desform.function.text.Split;
import org.jeecg.modules.online.desform.function.text.StringFunction;
import org.jeecg.modules.online.desform.function.text.TrimFormat;

/**
 * 表达式函数工具类初始化
 *
 */
@Slf4j
public class FunctionUtil {

    public static final String FUN_TEXT = "funText";

    public static final String FUN_CONTEXT = "funContext";

    /**
     * Built with AviatorEvaluator.newInstance rather than the global evaluator, so the functions
     * registered below are visible only to expressions compiled through this class.
     */
    static AviatorEvaluatorInstance instance = AviatorEvaluator.newInstance();

    static {
        // 开启表达式求值跟踪
        instance.setOption(Options.TRACE_EVAL, true);
        // 日期函数
        DateAddFunction dateAdd = new DateAddFunction();
        // Single-argument addFunction registers each function under the name its own getName
        // returns, so the names usable in expressions come from those classes.
        instance.addFunction(dateAdd);
        DateFormatFunction dateFormat = new DateFormatFunction();
        instance.addFunction(dateFormat);
        DateIfFunction dateIf = new DateIfFunction();
        instance.addFunction(dateIf);
        DateNowFunction dateNow = new DateNowFunction();
        instance.addFunction(dateNow);
        DayFunction day = new DayFunction();
        instance.addFunction(day);
        MonthFunction month = new MonthFunction();
        instance.addFunction(month);
        YearFunction year = new YearFunction();
        instance.addFunction(year);
        // 逻辑函数
        AndFunction and = new AndFunction();
        instance.addFunction(and);
        IfFunction funIf = new IfFunction();
        instance.addFunction(funIf);
        IncludeFunction funInclude = new IncludeFunction();
        instance.addFunction(funInclude);
        IsBlankFunction funIsBlank = new IsBlankFunction();
        instance.addFunction(funIsBlank);
        OrFunction funOr = new OrFunction();
        instance.addFunction(funOr);
        // 数字函数
        AbsFunction abs = new AbsFunction();
        instance.addFunction(abs);
        AverageFunction avg = new AverageFunction();
        instance.addFunction(avg);
        CountAFunction counta = new CountAFunction();
        instance.addFunction(counta);
        IntFunction intVal = new IntFunction();
        instance.addFunction(intVal);
        MaxFunction max = new MaxFunction();
        instance.addFunction(max);
        MinFunction min = new MinFunction();
        instance.addFunction(min);
        ModFunction mod = new ModFunction();
        instance.addFunction(mod);
        NumberFunction number = new NumberFunction();
        instance.addFunction(number);
        ProductFunction product = new ProductFunction();
        instance.addFunction(product);
        RoundFunction round = new RoundFunction();
        instance.addFunction(round);
        RoundUpFunction roundUp = new RoundUpFunction();
        instance.addFunction(roundUp);
        RoundDownFunction roundDown = new RoundDownFunction();
        instance.addFunction(roundDown);
        SumFunction sum = new SumFunction();
        instance.addFunction(sum);
        // 文本函数
        CleanFormat charFormat = new CleanFormat();
        instance.addFunction(charFormat);
        Concat concatFormat = new Concat();
        instance.addFunction(concatFormat);
        Find findFormat = new Find();
        instance.addFunction(findFormat);
        Join2 joinFormat = new Join2();
        instance.addFunction(joinFormat);
        Left leftFormat = new Left();
        instance.addFunction(leftFormat);
        Replace2 replaceFormat = new Replace2();
        instance.addFunction(replaceFormat);
        // The same Join2 and Replace2 objects are registered a second time under the fixed names
        // JOIN and REPLACE, so expressions can reach them by either name.
        instance.addFunction("JOIN",joinFormat);
        instance.addFunction("REPLACE",replaceFormat);
        Split splitFormat = new Split();
        instance.addFunction(splitFormat);
        StringFunction stringFormat = new StringFunction();
        instance.addFunction(stringFormat);
        TrimFormat trimFormat = new TrimFormat();
        instance.addFunction(trimFormat);
        Right rightFormat = new Right();
        instance.addFunction(rightFormat);
        DateAdd2Function dateAdd2 = new DateAdd2Function();
        instance.addFunction(dateAdd2);
    }

    public static Object getExpressionVal(String expression, Map<String, Object> env) {
        // 编译表达式
        Expression exp = null;
        try {
            // The second argument turns on Aviator's compile cache, so repeated calls with
            // identical expression text reuse the compiled form instead of compiling again.
            exp = instance.compile(expression, true);
        } catch (RuntimeException e) {
            // A compile error is only logged; exp stays null and the method falls through to
            // return null.
            log.error("表达式编译失败:" + expression, e);
        }
        if (exp != null) {
            Object obj = null;
            try {
                // Variables named in the expression are looked up in env; a runtime error is
                // logged together with the whole env and ends the call with null.
                obj = exp.execute(env);
            } catch (RuntimeException e) {
                log.error("表达式执行失败:" + env.toString(), e);
                return null;
            }
            if (oConvertUtils.isNotEmpty(obj)) {
                // The result is parsed from its text, e.g. Integer 3 becomes BigDecimal 3 and
                // Double 2.5 becomes 2.5; this conversion sits outside any try, so a non-numeric
                // result throws NumberFormatException to the caller.
                return new BigDecimal(obj.toString());
            }
        }
        return null;
    }


    /**
     * Same compile-and-run steps as getExpressionVal, but any non-empty result is returned as its
     * toString text, so numbers come back as strings such as "2.5".
     */
    public static Object getExpressionStringVal(String expression, Map<String, Object> env) {
        // 编译表达式
        Expression exp = null;
        try {
            exp = instance.compile(expression, true);
        } catch (RuntimeException e) {
            log.error("表达式编译失败:" + expression, e);
        }
        if (exp != null) {
            Object obj = null;
            try {
                obj = exp.execute(env);
            } catch (RuntimeException e) {
                log.error("表达式执行失败:" + env.toString(), e);
                return null;
            }
            if (oConvertUtils.isNotEmpty(obj)) {
                return obj.toString();
            }
        }
        return null;
    }

    /**
     * Mixes the two getters above: numeric results come back as BigDecimal and anything else as
     * text, so callers must check the type they receive.
     */
    public static Object getExpressionNumVal(String expression, Map<String, Object> env) {
        // 编译表达式
        Expression exp = null;
        try {
            // All three getters compile through the same cached instance, so expression text
            // compiled by one getter is reused by the others.
            exp = instance.compile(expression, true);
        } catch (RuntimeException e) {
            log.error("表达式编译失败:" + expression, e);
        }
        if (exp != null) {
            Object obj = null;
            try {
                obj = exp.execute(env);
            } catch (RuntimeException e) {
                // This log line records only the env, not the exception.
                log.error("表达式执行失败:" + env.toString());
                return null;
            }
            if (oConvertUtils.isNotEmpty(obj)) {
                try {
                    // For example "1.50" yields BigDecimal 1.50, while "abc" fails to parse, the
                    // error is swallowed, and the string "abc" is returned.
                    return new BigDecimal(obj.toString());
                } catch (Exception e) {
                    // 非数字结果按字符串返回
                }
                return obj.toString();

            }
        }
        return null;
    }
}
