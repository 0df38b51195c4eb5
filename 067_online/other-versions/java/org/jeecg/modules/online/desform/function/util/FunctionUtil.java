/*
 * Holds one shared Aviator evaluator that the static block fills with the form formula functions
 * (date, logic, math and text), then compiles and runs expression strings against a variable map.
 * The three public evaluators differ only in how they shape a result: one always as BigDecimal,
 * one as String, and one as BigDecimal with a fallback to String. Each logs compile and execution
 * errors and returns null rather than throwing them. Compiled expressions are cached by their text
 * inside the shared instance, so repeated calls with the same formula skip recompilation.
 */
package org.jeecg.modules.online.desform.function.util;

import com.googlecode.aviator.AviatorEvaluator;
import com.googlecode.aviator.AviatorEvaluatorInstance;
import com.googlecode.aviator.Expression;
import com.googlecode.aviator.Options;

import java.math.BigDecimal;
import java.util.Map;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.online.desform.function.date.DateAdd;
import org.jeecg.modules.online.desform.function.date.DateAdd2;
import org.jeecg.modules.online.desform.function.date.DateFormat;
import org.jeecg.modules.online.desform.function.date.DateIf;
import org.jeecg.modules.online.desform.function.date.DateNow;
import org.jeecg.modules.online.desform.function.date.DayVal;
import org.jeecg.modules.online.desform.function.date.MonthVal;
import org.jeecg.modules.online.desform.function.date.YearVal;
import org.jeecg.modules.online.desform.function.logic.FunAnd;
import org.jeecg.modules.online.desform.function.logic.FunIf;
import org.jeecg.modules.online.desform.function.logic.FunInclude;
import org.jeecg.modules.online.desform.function.logic.FunIsBlank;
import org.jeecg.modules.online.desform.function.logic.FunOr;
import org.jeecg.modules.online.desform.function.math.Abs;
import org.jeecg.modules.online.desform.function.math.Avg;
import org.jeecg.modules.online.desform.function.math.Counta;
import org.jeecg.modules.online.desform.function.math.IntVal;
import org.jeecg.modules.online.desform.function.math.Max;
import org.jeecg.modules.online.desform.function.math.Min;
import org.jeecg.modules.online.desform.function.math.Mod;
import org.jeecg.modules.online.desform.function.math.Product;
import org.jeecg.modules.online.desform.function.math.Round;
import org.jeecg.modules.online.desform.function.math.RoundDown;
import org.jeecg.modules.online.desform.function.math.RoundUp;
import org.jeecg.modules.online.desform.function.math.Sum;
import org.jeecg.modules.online.desform.function.text.CleanFormat;
import org.jeecg.modules.online.desform.function.text.ConcatFormat;
import org.jeecg.modules.online.desform.function.text.FindFormat;
import org.jeecg.modules.online.desform.function.text.JoinFormat;
import org.jeecg.modules.online.desform.function.text.LeftFormat;
import org.jeecg.modules.online.desform.function.text.ReplaceFormat;
import org.jeecg.modules.online.desform.function.text.RightFormat;
import org.jeecg.modules.online.desform.function.text.SplitFormat;
import org.jeecg.modules.online.desform.function.text.StringFormat;
import org.jeecg.modules.online.desform.function.text.TrimFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FunctionUtil {

    private static final Logger log = LoggerFactory.getLogger(FunctionUtil.class);

    static public final String FUN_TEXT = "funText";
    static public final String FUN_CONTEXT = "funContext";

    /**
     * Configured once in the static block below. Class initialisation finishes before any static
     * method here can run, so every caller sees all functions registered.
     */
    static AviatorEvaluatorInstance instance = AviatorEvaluator.newInstance();

    static {
        // Evaluation tracing is switched on for every expression this instance compiles and runs.
        instance.setOption(Options.TRACE_EVAL,true);
        //日期函数
        DateAdd dateAdd = new DateAdd();
        // The single-argument addFunction registers each function under the name its own getName
        // returns, so a formula calls it by that name rather than by the Java class name.
        instance.addFunction(dateAdd);

        DateFormat df = new DateFormat();
        instance.addFunction(df);

        DateIf di = new DateIf();
        instance.addFunction(di);

        DateNow dn = new DateNow();
        instance.addFunction(dn);

        DayVal dv = new DayVal();
        instance.addFunction(dv);

        MonthVal mv = new MonthVal();
        instance.addFunction(mv);

        YearVal yv = new YearVal();
        instance.addFunction(yv);

//        逻辑函数
        FunAnd fa = new FunAnd();
        instance.addFunction(fa);

        FunIf funIf = new FunIf();
        instance.addFunction(funIf);

        FunInclude funInclude = new FunInclude();
        instance.addFunction(funInclude);

        FunIsBlank funIsBlank = new FunIsBlank();
        instance.addFunction(funIsBlank);

        FunOr funOr = new FunOr();
        instance.addFunction(funOr);

//        数学函数
        Abs abs = new Abs();
        instance.addFunction(abs);

        Avg avg = new Avg();
        instance.addFunction(avg);

        Counta counta = new Counta();
        instance.addFunction(counta);

        IntVal intVal = new IntVal();
        instance.addFunction(intVal);

        Max max = new Max();
        instance.addFunction(max);

        Min min = new Min();
        instance.addFunction(min);

        Mod mod = new Mod();
        instance.addFunction(mod);

        // Fully qualified because an unqualified Number would resolve to java.lang.Number, which
        // is visible in every file without an import.
        org.jeecg.modules.online.desform.function.math.Number number = new org.jeecg.modules.online.desform.function.math.Number();
        instance.addFunction(number);

        Product product = new Product();
        instance.addFunction(product);

        Round round = new Round();
        instance.addFunction(round);

        RoundUp roundUp = new RoundUp();
        instance.addFunction(roundUp);

        RoundDown roundDown = new RoundDown();
        instance.addFunction(roundDown);

        Sum sum = new Sum();
        instance.addFunction(sum);

//        文本函数
        CleanFormat cf = new CleanFormat();
        instance.addFunction(cf);

        ConcatFormat concatFormat = new ConcatFormat();
        instance.addFunction(concatFormat);

        FindFormat findFormat = new FindFormat();
        instance.addFunction(findFormat);

        JoinFormat joinFormat = new JoinFormat();
        instance.addFunction(joinFormat);

        LeftFormat leftFormat = new LeftFormat();
        instance.addFunction(leftFormat);

        ReplaceFormat replaceFormat = new ReplaceFormat();
        instance.addFunction(replaceFormat);
        // joinFormat and replaceFormat are registered a second time under the explicit names JOIN
        // and REPLACE. Formulas can therefore call them by these names as well as by whatever
        // their getName returns.
        instance.addFunction("JOIN", joinFormat);
        instance.addFunction("REPLACE", replaceFormat);

        SplitFormat splitFormat = new SplitFormat();
        instance.addFunction(splitFormat);

        StringFormat stringFormat = new StringFormat();
        instance.addFunction(stringFormat);

        TrimFormat trimFormat = new TrimFormat();
        instance.addFunction(trimFormat);

        RightFormat rightFormat = new RightFormat();
        instance.addFunction(rightFormat);

        DateAdd2 dateAdd2 = new DateAdd2();
        instance.addFunction(dateAdd2);
    }

    /**
     * Returns a numeric result as a BigDecimal built from its toString. A non-numeric result makes
     * the BigDecimal constructor throw NumberFormatException, which is not caught here. Use
     * getExpressionNumVal when a formula may produce text.
     */
    public static Object getExpressionVal(String expression, Map<String, Object> env) {
        Expression exp = null;
        try {
            // The true flag asks Aviator to cache the compiled form keyed by the expression text.
            exp = instance.compile(expression,true);
        } catch (RuntimeException e) {
            log.error("表达式编译失败:" + expression, e);
        }
        // exp stays null after a compile error, which falls through to the final null return.
        if (exp != null) {
            Object obj = null;
            try {
                obj = exp.execute(env);
            } catch (RuntimeException e) {
                // The log records the variable map rather than the expression, so the failing
                // formula has to be traced back from its inputs.
                log.error("表达式执行失败:" + env.toString(), e);
                //所有的解析错误都return null
                return null;
            }
            // Only results accepted by oConvertUtils.isNotEmpty are converted; anything else ends
            // with null.
            if (oConvertUtils.isNotEmpty(obj)) {
                return new BigDecimal(obj.toString());
            }
        }
        return null;
    }

    /**
     * Follows the same compile, execute and null-on-error steps as getExpressionVal, but hands
     * back the result's toString, so numbers come back as text.
     */
    public static Object getExpressionStringVal(String expression, Map<String, Object> env) {
        Expression exp = null;
        try {
            exp = instance.compile(expression,true);
        } catch (RuntimeException e) {
            log.error("表达式编译失败:" + expression, e);
        }
        if (exp != null) {
            Object obj = null;
            try {
                obj = exp.execute(env);
            } catch (RuntimeException e) {
                log.error("表达式执行失败:" + env.toString(), e);
                //所有的解析错误都return null
                return null;
            }
            if (oConvertUtils.isNotEmpty(obj)) {
                return obj.toString();
            }
        }
        return null;
    }

    /**
     * Same compile and execute steps as the other two evaluators. The result is tried as a
     * BigDecimal first, so "12.50" becomes a number while "abc" comes back as the string "abc".
     */
    public static Object getExpressionNumVal(String expression, Map<String, Object> env) {
        Expression exp = null;
        try {
            exp = instance.compile(expression,true);
        } catch (RuntimeException e) {
            log.error("表达式编译失败:" + expression, e);
        }
        if (exp != null) {
            Object obj = null;
            try {
                obj = exp.execute(env);
            } catch (RuntimeException e) {
                log.error("表达式执行失败:" + env.toString());
                //所有的解析错误都return null
                return null;
            }
            if (oConvertUtils.isNotEmpty(obj)) {
                try {
                    return new BigDecimal(obj.toString());
                } catch (Exception e) {
                    // The constructor throws NumberFormatException for non-numeric text, and that
                    // is caught here so text results survive instead of escaping.
                    return obj.toString();
                }
            }
        }
        return null;
    }
}
