/*
 * Builds one Aviator evaluator shared by the whole class and registers the form's custom date,
 * logic, math and text functions on it when the class is first loaded. Registration sits in a
 * static initializer, so it runs once per class loader, before any method here can be called. The
 * three expression methods do not touch that instance directly. Like FunctionArgUtil, they forward
 * the expression text and parameter map through ReflectionInvoker.invoke and return the untyped
 * result. They differ only in method name and descriptor.
 */
package org.jeecg.modules.online.desform.function.util;

import com.googlecode.aviator.AviatorEvaluator;
import com.googlecode.aviator.AviatorEvaluatorInstance;
import com.googlecode.aviator.Options;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.online.desform.controller.ReflectionInvoker;
import org.jeecg.modules.online.desform.function.date.DateAdd;
import org.jeecg.modules.online.desform.function.date.DateAddV2;
import org.jeecg.modules.online.desform.function.date.DateFormat;
import org.jeecg.modules.online.desform.function.date.DateInterval;
import org.jeecg.modules.online.desform.function.date.DateNow;
import org.jeecg.modules.online.desform.function.date.DateValue;
import org.jeecg.modules.online.desform.function.date.MonthValue;
import org.jeecg.modules.online.desform.function.date.YearValue;
import org.jeecg.modules.online.desform.function.logic.FunAnd;
import org.jeecg.modules.online.desform.function.logic.FunIf;
import org.jeecg.modules.online.desform.function.logic.FunInclude;
import org.jeecg.modules.online.desform.function.logic.FunIsBlank;
import org.jeecg.modules.online.desform.function.logic.FunOr;
import org.jeecg.modules.online.desform.function.math.Abs;
import org.jeecg.modules.online.desform.function.math.Avg;
import org.jeecg.modules.online.desform.function.math.CountA;
import org.jeecg.modules.online.desform.function.math.IntVal;
import org.jeecg.modules.online.desform.function.math.Max;
import org.jeecg.modules.online.desform.function.math.Min;
import org.jeecg.modules.online.desform.function.math.Mod;
import org.jeecg.modules.online.desform.function.math.Number;
import org.jeecg.modules.online.desform.function.math.Product;
import org.jeecg.modules.online.desform.function.math.Round;
import org.jeecg.modules.online.desform.function.math.RoundDown;
import org.jeecg.modules.online.desform.function.math.RoundUp;
import org.jeecg.modules.online.desform.function.math.Sum;
import org.jeecg.modules.online.desform.function.text.ConcatFormat;
import org.jeecg.modules.online.desform.function.text.ContainsFormat;
import org.jeecg.modules.online.desform.function.text.FindFormat;
import org.jeecg.modules.online.desform.function.text.JoinFormat;
import org.jeecg.modules.online.desform.function.text.LeftFormat;
import org.jeecg.modules.online.desform.function.text.ReplaceFormat;
import org.jeecg.modules.online.desform.function.text.RightFormat;
import org.jeecg.modules.online.desform.function.text.SplitFormat;
import org.jeecg.modules.online.desform.function.text.StringFormat;
import org.jeecg.modules.online.desform.function.text.TrimFormat;

@Slf4j
public class FunctionUtil {

    public static final String FUN_TEXT = "funText";
    public static final String FUN_CONTEXT = "funContext";

    /**
     * Package-private and static: one evaluator and one function table are shared by every caller
     * in this class loader, and code in the same package can reach it directly.
     */
    static AviatorEvaluatorInstance instance = AviatorEvaluator.newInstance();

    static {
        // Turns on Aviator's evaluation tracing for every expression this instance runs, adding
        // trace output to each evaluation.
        instance.setOption(Options.TRACE_EVAL, true);
        // Each addFunction call registers the function under the name the function object reports,
        // so the name used in expressions comes from the function class, not the local variable.
        // If any constructor here throws, class initialization fails and later uses of the class
        // raise NoClassDefFoundError.
        DateAdd dataAdd = new DateAdd();
        instance.addFunction(dataAdd);

        DateFormat dateFormat = new DateFormat();
        instance.addFunction(dateFormat);

        DateInterval dateInterval = new DateInterval();
        instance.addFunction(dateInterval);

        DateNow dateNow = new DateNow();
        instance.addFunction(dateNow);

        DateValue dateValue = new DateValue();
        instance.addFunction(dateValue);

        MonthValue monthValue = new MonthValue();
        instance.addFunction(monthValue);

        YearValue yearValue = new YearValue();
        instance.addFunction(yearValue);

        FunAnd funAnd = new FunAnd();
        instance.addFunction(funAnd);

        FunIf funIf = new FunIf();
        instance.addFunction(funIf);

        FunInclude funInclude = new FunInclude();
        instance.addFunction(funInclude);

        FunIsBlank funIsBlank = new FunIsBlank();
        instance.addFunction(funIsBlank);

        FunOr funOr = new FunOr();
        instance.addFunction(funOr);

        Abs abs = new Abs();
        instance.addFunction(abs);

        Avg avg = new Avg();
        instance.addFunction(avg);

        CountA countA = new CountA();
        instance.addFunction(countA);

        IntVal intVal = new IntVal();
        instance.addFunction(intVal);

        Max max = new Max();
        instance.addFunction(max);

        Min min = new Min();
        instance.addFunction(min);

        Mod mod = new Mod();
        instance.addFunction(mod);

        // Number is this module's function class imported above, not java.lang.Number, which the
        // explicit import shadows.
        Number number = new Number();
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

        ContainsFormat containsFormat = new ContainsFormat();
        instance.addFunction(containsFormat);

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

        // Registers the same JoinFormat and ReplaceFormat objects a second time under the fixed
        // names JOIN and REPLACE. Expressions can then call them by these names as well as by
        // whatever names the objects report, with one instance serving both entries.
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

        // DateAddV2 is registered alongside the original DateAdd rather than in its place.
        DateAddV2 dateAddV2 = new DateAddV2();
        instance.addFunction(dateAddV2);
    }

    /**
     * Forwards expressionStr and paramMap to the delegate and returns its result as a plain
     * Object. All three expression methods share the same two leading strings, which differ from
     * those used in FunctionArgUtil.
     */
    public static Object getExpressionVal(String expressionStr, Map<String, Object> paramMap) {
        return ReflectionInvoker.invoke("M2UzOGU2NzYxYWQzNzA3OTY1ZTU0ZDE1MTk0ZDkyMzY=", "b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmRlc2Zvcm0uZnVuY3Rpb24udXRpbC5GdW5jdGlvblV0aWxKY2w=", "getExpressionVal", Object.class, null, new Object[]{expressionStr, paramMap}, "Z2V0RXhwcmVzc2lvblZhbChqYXZhLmxhbmcuU3RyaW5nLGphdmEudXRpbC5NYXApOmphdmEubGFuZy5PYmplY3Q=");
    }


    /**
     * Same call shape as getExpressionVal; only the method name and descriptor change, so any
     * difference in how the result is typed lies in the delegate.
     */
    public static Object getExpressionStringVal(String expressionStr, Map<String, Object> paramMap) {
        return ReflectionInvoker.invoke("M2UzOGU2NzYxYWQzNzA3OTY1ZTU0ZDE1MTk0ZDkyMzY=", "b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmRlc2Zvcm0uZnVuY3Rpb24udXRpbC5GdW5jdGlvblV0aWxKY2w=", "getExpressionStringVal", Object.class, null, new Object[]{expressionStr, paramMap}, "Z2V0RXhwcmVzc2lvblN0cmluZ1ZhbChqYXZhLmxhbmcuU3RyaW5nLGphdmEudXRpbC5NYXApOmphdmEubGFuZy5PYmplY3Q=");
    }

    /**
     * Also returns Object rather than a numeric type, so callers still have to check or convert
     * the result themselves.
     */
    public static Object getExpressionNumVal(String expressionStr, Map<String, Object> paramMap) {
        return ReflectionInvoker.invoke("M2UzOGU2NzYxYWQzNzA3OTY1ZTU0ZDE1MTk0ZDkyMzY=", "b3JnLmplZWNnLm1vZHVsZXMub25saW5lLmRlc2Zvcm0uZnVuY3Rpb24udXRpbC5GdW5jdGlvblV0aWxKY2w=", "getExpressionNumVal", Object.class, null, new Object[]{expressionStr, paramMap}, "Z2V0RXhwcmVzc2lvbk51bVZhbChqYXZhLmxhbmcuU3RyaW5nLGphdmEudXRpbC5NYXApOmphdmEubGFuZy5PYmplY3Q=");
    }
}
