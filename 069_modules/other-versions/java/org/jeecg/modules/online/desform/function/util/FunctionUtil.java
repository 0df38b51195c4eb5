/*
 * Holds one shared Aviator evaluator for form formulas, configured and filled with custom date,
 * logic, math and text functions in a static initializer. It also exposes three ways to evaluate
 * an expression against a map. Class initialization runs the static block once, before any static
 * method here can run, so registration is finished before any evaluation through this class. The
 * three getExpression methods delegate to DesformReflectiveInvoker.invoke with the expression and
 * env and differ only in the method name they pass. All three return Object uncast.
 */
package org.jeecg.modules.online.desform.function.util;

import com.googlecode.aviator.AviatorEvaluator;
import com.googlecode.aviator.AviatorEvaluatorInstance;
import com.googlecode.aviator.Options;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.online.desform.function.date.DateAddFunction;
import org.jeecg.modules.online.desform.function.date.DateAddAltFunction;
import org.jeecg.modules.online.desform.function.date.DateFormatFunction;
import org.jeecg.modules.online.desform.function.date.DateIntervalFunction;
import org.jeecg.modules.online.desform.function.date.DateNowFunction;
import org.jeecg.modules.online.desform.function.date.DateValueFunction;
import org.jeecg.modules.online.desform.function.date.MonthFunction;
import org.jeecg.modules.online.desform.function.date.YearFunction;
import org.jeecg.modules.online.desform.function.logic.FieldValueFunction;
import org.jeecg.modules.online.desform.function.logic.IfFunction;
import org.jeecg.modules.online.desform.function.logic.IncludeFunction;
import org.jeecg.modules.online.desform.function.logic.IsBlankFunction;
import org.jeecg.modules.online.desform.function.logic.OrFunction;
import org.jeecg.modules.online.desform.function.math.AbsFunction;
import org.jeecg.modules.online.desform.function.math.AvgFunction;
import org.jeecg.modules.online.desform.function.math.CountAFunction;
import org.jeecg.modules.online.desform.function.math.IntFunction;
import org.jeecg.modules.online.desform.function.math.MaxFunction;
import org.jeecg.modules.online.desform.function.math.MinFunction;
import org.jeecg.modules.online.desform.function.math.ModFunction;
import org.jeecg.modules.online.desform.function.math.NumberFunction;
import org.jeecg.modules.online.desform.function.math.ProductFunction;
import org.jeecg.modules.online.desform.function.math.RoundFunction;
import org.jeecg.modules.online.desform.function.math.RoundDownFunction;
import org.jeecg.modules.online.desform.function.math.RoundUpFunction;
import org.jeecg.modules.online.desform.function.math.SumFunction;
import org.jeecg.modules.online.desform.function.text.TextFormatFunction;
import org.jeecg.modules.online.desform.function.text.ConcatFunction;
import org.jeecg.modules.online.desform.function.text.FindFunction;
import org.jeecg.modules.online.desform.function.text.JoinFunction;
import org.jeecg.modules.online.desform.function.text.LeftFunction;
import org.jeecg.modules.online.desform.function.text.ReplaceFunction;
import org.jeecg.modules.online.desform.function.text.RightFunction;
import org.jeecg.modules.online.desform.function.text.SplitFunction;
import org.jeecg.modules.online.desform.function.text.StringFunction;
import org.jeecg.modules.online.desform.function.text.TrimFunction;
import org.jeecg.modules.online.desform.web.DesformReflectiveInvoker;

/**
 * 公式函数相关逻辑处理
 *
 */
@Slf4j
public class FunctionUtil {

    /**
     * 表达式中的函数 - 文本
     */
    public static final String FUN_TEXT = "funText";
    /**
     * 表达式中的函数 - 上下文
     */
    public static final String FUN_CONTEXT = "funContext";
    /**
     * 仅前端使用的函数 - 连动
     */
    public static final String FRONT_ONLY_FUN_LINKAGET = "LINKAGET(";


    /**
     * The evaluator is created once per class load and shared by every caller. It is neither final
     * nor private, so code in the same package can reach and reassign it.
     */
    static AviatorEvaluatorInstance instance = AviatorEvaluator.newInstance();

    static {
        // TRACE_EVAL makes Aviator trace the steps of each evaluation, which adds that tracing
        // cost to every expression run on this instance.
        instance.setOption(Options.TRACE_EVAL, true);
        // With this option a literal such as 0.1 is parsed as BigDecimal rather than double, so
        // 0.1 + 0.2 gives exactly 0.3 instead of 0.30000000000000004. Numeric values from such
        // literals therefore arrive as BigDecimal.
        instance.setOption(Options.ALWAYS_PARSE_FLOATING_POINT_NUMBER_INTO_DECIMAL, true);

        // Each single-argument addFunction call registers the function under the name the function
        // object itself reports. The names usable in expressions therefore come from those
        // classes, not from these local variable names.
        DateAddFunction dateAdd = new DateAddFunction();
        instance.addFunction(dateAdd);
        DateFormatFunction dateFormat = new DateFormatFunction();
        instance.addFunction(dateFormat);
        DateIntervalFunction dateInterval = new DateIntervalFunction();
        instance.addFunction(dateInterval);
        DateNowFunction dateNow = new DateNowFunction();
        instance.addFunction(dateNow);
        DateValueFunction dateValue = new DateValueFunction();
        instance.addFunction(dateValue);
        MonthFunction month = new MonthFunction();
        instance.addFunction(month);
        YearFunction year = new YearFunction();
        instance.addFunction(year);

        // The local variables only hold each object until it is registered. Nothing keeps them
        // after the static block ends, apart from the instance's own registry.
        FieldValueFunction fieldValue = new FieldValueFunction();
        instance.addFunction(fieldValue);
        IfFunction funIf = new IfFunction();
        instance.addFunction(funIf);
        IncludeFunction funInclude = new IncludeFunction();
        instance.addFunction(funInclude);
        IsBlankFunction funIsBlank = new IsBlankFunction();
        instance.addFunction(funIsBlank);
        OrFunction funOr = new OrFunction();
        instance.addFunction(funOr);

        // Math functions are registered the same way. Because floating literals become BigDecimal
        // under the option above, these functions can receive BigDecimal arguments.
        AbsFunction abs = new AbsFunction();
        instance.addFunction(abs);
        AvgFunction avg = new AvgFunction();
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

        // Text functions follow. joinFormat and replaceFormat are kept in variables because they
        // are registered a second time below.
        TextFormatFunction cf = new TextFormatFunction();
        instance.addFunction(cf);
        ConcatFunction concatFormat = new ConcatFunction();
        instance.addFunction(concatFormat);
        FindFunction findFormat = new FindFunction();
        instance.addFunction(findFormat);
        JoinFunction joinFormat = new JoinFunction();
        instance.addFunction(joinFormat);
        LeftFunction leftFormat = new LeftFunction();
        instance.addFunction(leftFormat);
        ReplaceFunction replaceFormat = new ReplaceFunction();
        instance.addFunction(replaceFormat);
        // Registers the same JoinFunction and ReplaceFunction objects again under the explicit
        // names JOIN and REPLACE. Expressions can then call them by those names as well as by the
        // names the objects report, with one object serving both names.
        instance.addFunction("JOIN", joinFormat);
        instance.addFunction("REPLACE", replaceFormat);
        SplitFunction splitFormat = new SplitFunction();
        instance.addFunction(splitFormat);
        StringFunction stringFormat = new StringFunction();
        instance.addFunction(stringFormat);
        TrimFunction trimFormat = new TrimFunction();
        instance.addFunction(trimFormat);
        RightFunction rightFormat = new RightFunction();
        instance.addFunction(rightFormat);

        // DateAddAltFunction is registered after the text group rather than with the other date
        // functions, but its registration works the same way.
        DateAddAltFunction dateAdd2 = new DateAddAltFunction();
        instance.addFunction(dateAdd2);
    }

    /**
     * 获取计算表达式的值
     *
     * @param expression 表达式
     * @return 结果
     */
    public static Object getExpressionVal(String expression, Map<String, Object> env) {
        // Passes expression and env, in that order, to the invoker under the name getExpressionVal
        // and returns whatever comes back, without casting.
        return DesformReflectiveInvoker.invoke("NGQyMDMyODc4MDY2ZDYzOGNmNmM4YjExNzdjMzdhYjE=", "b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmRlc2Zvcm0uZnVuY3Rpb24udXRpbC5GdW5jdGlvblV0aWxKY2w=", "getExpressionVal", Object.class, null, new Object[]{expression, env}, "Z2V0RXhwcmVzc2lvblZhbChqYXZhLmxhbmcuU3RyaW5nLGphdmEudXRpbC5NYXApOmphdmEubGFuZy5PYmplY3Q=");
    }

    /**
     * 获取表达式的值（字符串返回结果）
     */
    public static Object getExpressionStringVal(String expression, Map<String, Object> env) {
        // This makes the same call as getExpressionVal except for the method name passed. Despite
        // the string-oriented name, the declared return type is Object, so callers still need to
        // check or convert the value.
        return DesformReflectiveInvoker.invoke("NGQyMDMyODc4MDY2ZDYzOGNmNmM4YjExNzdjMzdhYjE=", "b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmRlc2Zvcm0uZnVuY3Rpb24udXRpbC5GdW5jdGlvblV0aWxKY2w=", "getExpressionStringVal", Object.class, null, new Object[]{expression, env}, "Z2V0RXhwcmVzc2lvblN0cmluZ1ZhbChqYXZhLmxhbmcuU3RyaW5nLGphdmEudXRpbC5NYXApOmphdmEubGFuZy5PYmplY3Q=");
    }

    /**
     * 获取表达式的值（数值返回结果）
     */
    public static Object getExpressionNumVal(String expression, Map<String, Object> env) {
        // This delegates the same way under the name getExpressionNumVal. The result is likewise
        // an uncast Object, so a caller that needs a number must convert it itself.
        return DesformReflectiveInvoker.invoke("NGQyMDMyODc4MDY2ZDYzOGNmNmM4YjExNzdjMzdhYjE=", "b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmRlc2Zvcm0uZnVuY3Rpb24udXRpbC5GdW5jdGlvblV0aWxKY2w=", "getExpressionNumVal", Object.class, null, new Object[]{expression, env}, "Z2V0RXhwcmVzc2lvbk51bVZhbChqYXZhLmxhbmcuU3RyaW5nLGphdmEudXRpbC5NYXApOmphdmEubGFuZy5PYmplY3Q=");
    }
}
