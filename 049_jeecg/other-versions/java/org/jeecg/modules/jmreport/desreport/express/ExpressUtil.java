/*
 * Sets up one shared Aviator expression engine, limits which language features it allows, and
 * registers the report's functions and arithmetic operators on it, along with any functions an
 * optional Spring bean adds. evaluateCell compiles a cell's expression and runs it against the
 * cell's environment. It writes the value, display text and style hints back onto the ExpressCell,
 * and hands oversized expressions to evaluateChunkedCell, which works in batches. buildCell passes
 * each new cell through a fixed handler chain, and renderRows hands a whole report JSON to
 * ExpressRenderer. The remaining static helpers convert spreadsheet column letters, check value
 * formats and resolve query parameter values with the same engine.
 */
package org.jeecg.modules.jmreport.desreport.express;

import com.alibaba.fastjson.JSONObject;
import com.googlecode.aviator.AviatorEvaluator;
import com.googlecode.aviator.AviatorEvaluatorInstance;
import com.googlecode.aviator.Expression;
import com.googlecode.aviator.Feature;
import com.googlecode.aviator.Options;
import com.googlecode.aviator.exception.CompileExpressionErrorException;
import com.googlecode.aviator.exception.UnsupportedFeatureException;
import com.googlecode.aviator.lexer.token.OperatorType;
import com.googlecode.aviator.runtime.function.AbstractVariadicFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorType;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.constant.JmConst;
import org.jeecg.modules.jmreport.common.constant.CommonConstant;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.express.ExpressHandler;
import org.jeecg.modules.jmreport.desreport.express.handler.impl.ExpressHandlerA;
import org.jeecg.modules.jmreport.desreport.express.handler.impl.ExpressHandlerB;
import org.jeecg.modules.jmreport.desreport.express.handler.impl.ExpressHandlerC;
import org.jeecg.modules.jmreport.desreport.express.handler.impl.ExpressHandlerD;
import org.jeecg.modules.jmreport.desreport.express.handler.impl.ExpressHandlerE;
import org.jeecg.modules.jmreport.desreport.express.handler.impl.ExpressHandlerF;
import org.jeecg.modules.jmreport.desreport.express.handler.impl.ExpressHandlerG;
import org.jeecg.modules.jmreport.desreport.express.handler.impl.ExpressHandlerH;
import org.jeecg.modules.jmreport.desreport.express.handler.impl.ExpressHandlerI;
import org.jeecg.modules.jmreport.desreport.express.enhance.IJmExpressCustom;
import org.jeecg.modules.jmreport.desreport.express.function.base.Avg;
import org.jeecg.modules.jmreport.desreport.express.function.base.Case;
import org.jeecg.modules.jmreport.desreport.express.function.base.CountNoZero;
import org.jeecg.modules.jmreport.desreport.express.function.base.Max;
import org.jeecg.modules.jmreport.desreport.express.function.base.Min;
import org.jeecg.modules.jmreport.desreport.express.function.base.RowNum;
import org.jeecg.modules.jmreport.desreport.express.function.base.Sum;
import org.jeecg.modules.jmreport.desreport.express.function.date.Date2Str;
import org.jeecg.modules.jmreport.desreport.express.function.date.DateFormat;
import org.jeecg.modules.jmreport.desreport.express.function.date.DateStrFun;
import org.jeecg.modules.jmreport.desreport.express.function.date.DayFormat;
import org.jeecg.modules.jmreport.desreport.express.function.date.DayFormat2;
import org.jeecg.modules.jmreport.desreport.express.function.date.HourFormat;
import org.jeecg.modules.jmreport.desreport.express.function.date.HourFormat2;
import org.jeecg.modules.jmreport.desreport.express.function.date.MinuteFormat;
import org.jeecg.modules.jmreport.desreport.express.function.date.MinuteFormat2;
import org.jeecg.modules.jmreport.desreport.express.function.date.MonthFormat;
import org.jeecg.modules.jmreport.desreport.express.function.date.MonthFormat2;
import org.jeecg.modules.jmreport.desreport.express.function.date.NowStrFormat;
import org.jeecg.modules.jmreport.desreport.express.function.date.TimeFormat;
import org.jeecg.modules.jmreport.desreport.express.function.date.YearFormat;
import org.jeecg.modules.jmreport.desreport.express.function.judge.IsDateFormat;
import org.jeecg.modules.jmreport.desreport.express.function.judge.IsNumberFormat;
import org.jeecg.modules.jmreport.desreport.express.function.judge.IsTimeFormat;
import org.jeecg.modules.jmreport.desreport.express.function.math.AbsFormat;
import org.jeecg.modules.jmreport.desreport.express.function.math.AddOperation;
import org.jeecg.modules.jmreport.desreport.express.function.math.CeilFormat;
import org.jeecg.modules.jmreport.desreport.express.function.math.DivOperation;
import org.jeecg.modules.jmreport.desreport.express.function.math.FloorFormat;
import org.jeecg.modules.jmreport.desreport.express.function.math.MultOperation;
import org.jeecg.modules.jmreport.desreport.express.function.math.RoundFormat;
import org.jeecg.modules.jmreport.desreport.express.function.math.SubOperation;
import org.jeecg.modules.jmreport.desreport.express.function.math.TruncFormat;
import org.jeecg.modules.jmreport.desreport.express.function.math.VaildFormat;
import org.jeecg.modules.jmreport.desreport.express.function.string.CharFormat;
import org.jeecg.modules.jmreport.desreport.express.function.string.CnMoneyFormat;
import org.jeecg.modules.jmreport.desreport.express.function.string.ConcatFormat;
import org.jeecg.modules.jmreport.desreport.express.function.string.DateStr;
import org.jeecg.modules.jmreport.desreport.express.function.string.IntValFormat;
import org.jeecg.modules.jmreport.desreport.express.function.string.LowerFormat;
import org.jeecg.modules.jmreport.desreport.express.function.string.StrValFormat;
import org.jeecg.modules.jmreport.desreport.express.function.string.UpperFormat;
import org.jeecg.modules.jmreport.desreport.express.function.style.Color;
import org.jeecg.modules.jmreport.desreport.express.function.style.ColorRow;
import org.jeecg.modules.jmreport.desreport.express.function.style.FontBold;
import org.jeecg.modules.jmreport.desreport.express.function.style.FontBoldRow;
import org.jeecg.modules.jmreport.desreport.util.PatternConstants;

/**
 * 表达式 工具类
 */
@Slf4j
public class ExpressUtil {
    /**
     * The next five names are keys of the Map that style and format functions return; evaluateCell
     * and evaluateChunkedCell read TEXT, FONT_COLOR, BACKGROUND_COLOR, FONT_BOLD and COLOR_LEVEL
     * from it, while DECIMAL_SCALE is the env key getDecimalScale reads.
     */
    public static final String FONT_COLOR = "fontColor";
    public static final String COLOR_LEVEL = "colorLevel";
    public static final String BACKGROUND_COLOR = "backgroundColor";
    public static final String TEXT = "text";
    public static final String FONT_BOLD = "fontBold";
    public static final String DECIMAL_SCALE = "decimal_scale";

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own formatter, created on first
     * use and then reused by every later call on that thread.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormatLocal = new ThreadLocal<>();
    private static final ThreadLocal<SimpleDateFormat> datetimeFormatLocal = new ThreadLocal<>();

    /**
     * On the first call from a thread this creates a "yyyy-MM-dd" formatter and stores it in the
     * ThreadLocal; later calls on that thread return the same instance, so callers must not change
     * its pattern.
     */
    public static SimpleDateFormat getDateFormat() {
        SimpleDateFormat formatter = dateFormatLocal.get();
        if (formatter == null) {
            formatter = new SimpleDateFormat("yyyy-MM-dd");
            dateFormatLocal.set(formatter);
        }
        return formatter;
    }

    /**
     * Works like getDateFormat but uses its own ThreadLocal and the "yyyy-MM-dd HH:mm:ss" pattern.
     */
    public static SimpleDateFormat getDatetimeFormat() {
        SimpleDateFormat formatter = datetimeFormatLocal.get();
        if (formatter == null) {
            formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            datetimeFormatLocal.set(formatter);
        }
        return formatter;
    }

    /**
     * Filled once at the end of the static block with the registered function names made only of
     * word characters and dots, so operator entries such as "|" are left out.
     */
    static List<String> functionNames;
    /**
     * 支持自定义扩展.处理要统一转小写的可变参数函数
     */
    public static Set<String> variadicFunctionNames = new HashSet<>();
    /**
     * This single instance is shared by every compile in this class; the static block below
     * configures it and fills it before any method can use it.
     */
    public static AviatorEvaluatorInstance evaluator = AviatorEvaluator.newInstance();
    static {
        evaluator.setOption(Options.TRACE_EVAL, false);
        // Makes floating-point literals parse as BigDecimal, so decimal values in formulas keep
        // exact digits and the rounding code later can work on BigDecimal text.
        evaluator.setOption(Options.ALWAYS_PARSE_FLOATING_POINT_NUMBER_INTO_DECIMAL, true);
        // The six disabled features stop expressions from creating objects, reading static methods
        // or fields, loading modules, using use statements or reading internal variables; an
        // expression that tries any of them fails to compile with UnsupportedFeatureException.
        evaluator.disableFeature(Feature.NewInstance);
        evaluator.disableFeature(Feature.StaticMethods);
        evaluator.disableFeature(Feature.StaticFields);
        evaluator.disableFeature(Feature.Module);
        evaluator.disableFeature(Feature.Use);
        evaluator.disableFeature(Feature.InternalVars);
        // Each function is registered under getName() and again under the upper-case form of that
        // name, so formulas written in either case resolve; other mixed casings resolve only if
        // they equal the registered name.
        Sum sum = new Sum();
        evaluator.addFunction(sum);
        evaluator.addFunction(sum.getName().toUpperCase(), sum);

        Avg avg = new Avg();
        evaluator.addFunction(avg);
        evaluator.addFunction(avg.getName().toUpperCase(), avg);

        Max max = new Max();
        evaluator.addFunction(max);
        evaluator.addFunction(max.getName().toUpperCase(), max);

        Min min = new Min();
        evaluator.addFunction(min);
        evaluator.addFunction(min.getName().toUpperCase(), min);

        RowNum row = new RowNum();
        evaluator.addFunction(row);
        evaluator.addFunction(row.getName().toUpperCase(), row);

        Case _case = new Case();
        evaluator.addFunction(_case);
        evaluator.addFunction(_case.getName().toUpperCase(), _case);

        DateFormat date2 = new DateFormat();
        evaluator.addFunction(date2);
        evaluator.addFunction(date2.getName().toUpperCase(), date2);

        DayFormat day1 = new DayFormat();
        evaluator.addFunction(day1);
        evaluator.addFunction(day1.getName().toUpperCase(), day1);

        DayFormat2 day2 = new DayFormat2();
        evaluator.addFunction(day2);
        evaluator.addFunction(day2.getName().toUpperCase(), day2);

        HourFormat hour1 = new HourFormat();
        evaluator.addFunction(hour1);
        evaluator.addFunction(hour1.getName().toUpperCase(), hour1);

        HourFormat2 hour2 = new HourFormat2();
        evaluator.addFunction(hour2);
        evaluator.addFunction(hour2.getName().toUpperCase(), hour2);

        MinuteFormat minute1 = new MinuteFormat();
        evaluator.addFunction(minute1);
        evaluator.addFunction(minute1.getName().toUpperCase(), minute1);

        MinuteFormat2 minute2 = new MinuteFormat2();
        evaluator.addFunction(minute2);
        evaluator.addFunction(minute2.getName().toUpperCase(), minute2);

        MonthFormat month1 = new MonthFormat();
        evaluator.addFunction(month1);
        evaluator.addFunction(month1.getName().toUpperCase(), month1);

        MonthFormat2 month2 = new MonthFormat2();
        evaluator.addFunction(month2);
        evaluator.addFunction(month2.getName().toUpperCase(), month2);

        TimeFormat time = new TimeFormat();
        evaluator.addFunction(time);
        evaluator.addFunction(time.getName().toUpperCase(), time);

        YearFormat year = new YearFormat();
        evaluator.addFunction(year);
        evaluator.addFunction(year.getName().toUpperCase(), year);

        RoundFormat round = new RoundFormat();
        evaluator.addFunction(round);
        evaluator.addFunction(round.getName().toUpperCase(), round);

        FloorFormat floor = new FloorFormat();
        evaluator.addFunction(floor);
        evaluator.addFunction(floor.getName().toUpperCase(), floor);


        AbsFormat abs = new AbsFormat();
        evaluator.addFunction(abs);
        evaluator.addFunction(abs.getName().toUpperCase(), abs);

        CeilFormat ceil = new CeilFormat();
        evaluator.addFunction(ceil);
        evaluator.addFunction(ceil.getName().toUpperCase(), ceil);

        CharFormat _char = new CharFormat();
        evaluator.addFunction(_char);
        evaluator.addFunction(_char.getName().toUpperCase(), _char);

        Color color = new Color();
        evaluator.addFunction(color);
        evaluator.addFunction(color.getName().toUpperCase(), color);

        ColorRow colorRow = new ColorRow();
        evaluator.addFunction(colorRow);
        evaluator.addFunction(colorRow.getName().toUpperCase(), colorRow);

        TruncFormat trunc = new TruncFormat();
        evaluator.addFunction(trunc);
        evaluator.addFunction(trunc.getName().toUpperCase(), trunc);

        ConcatFormat concat = new ConcatFormat();
        evaluator.addFunction(concat);
        evaluator.addFunction(concat.getName().toUpperCase(), concat);

        LowerFormat lower = new LowerFormat();
        evaluator.addFunction(lower);
        evaluator.addFunction(lower.getName().toUpperCase(), lower);

        UpperFormat upper = new UpperFormat();
        evaluator.addFunction(upper);
        evaluator.addFunction(upper.getName().toUpperCase(), upper);

        CnMoneyFormat cnMoneyFormat = new CnMoneyFormat();
        evaluator.addFunction(cnMoneyFormat);
        evaluator.addFunction(cnMoneyFormat.getName().toUpperCase(), cnMoneyFormat);


        /**
         * 获取当前时间戳
         */
        NowStrFormat nowStrFormat = new NowStrFormat();
        evaluator.addFunction(new NowStrFormat());
        evaluator.addFunction(nowStrFormat.getName().toUpperCase(), nowStrFormat);

        /**
         * 判断是否是时间格式
         */
        IsTimeFormat isTimeFormat = new IsTimeFormat();
        evaluator.addFunction(new IsTimeFormat());
        evaluator.addFunction(isTimeFormat.getName().toUpperCase(), isTimeFormat);

        /**
         * 判断是否是日期格式
         */
        IsDateFormat isDateFormat = new IsDateFormat();
        evaluator.addFunction(new IsDateFormat());
        evaluator.addFunction(isDateFormat.getName().toUpperCase(), isDateFormat);

        /**
         * 判断是否是数字格式
         */
        IsNumberFormat isNumberFormat = new IsNumberFormat();
        evaluator.addFunction(new IsNumberFormat());
        evaluator.addFunction(isNumberFormat.getName().toUpperCase(), isNumberFormat);

        /**
         * 字符串转数字
         */
        IntValFormat intValFormat = new IntValFormat();
        evaluator.addFunction(new IntValFormat());
        evaluator.addFunction(intValFormat.getName().toUpperCase(), intValFormat);

        /**
         * 数字转字符串
         */
        StrValFormat strValFormat = new StrValFormat();
        evaluator.addFunction(new StrValFormat());
        evaluator.addFunction(strValFormat.getName().toUpperCase(), strValFormat);

        // DateStrFun and Date2Str are registered three times, under the name as returned, in lower
        // case and in upper case, so all three spellings resolve.
        DateStrFun date2Str = new DateStrFun();
        evaluator.addFunction(date2Str);
        evaluator.addFunction(date2Str.getName().toLowerCase(), date2Str);
        evaluator.addFunction(date2Str.getName().toUpperCase(), date2Str);

        Date2Str date3Str = new Date2Str();
        evaluator.addFunction(date3Str);
        evaluator.addFunction(date3Str.getName().toLowerCase(), date3Str);
        evaluator.addFunction(date3Str.getName().toUpperCase(), date3Str);


        // Replaces the engine's /, +, -, and * operators with these classes, so every arithmetic
        // step in every compiled expression, the chunked batches included, runs through them.
        evaluator.addOpFunction(OperatorType.DIV, new DivOperation());
        evaluator.addOpFunction(OperatorType.ADD, new AddOperation());
        evaluator.addOpFunction(OperatorType.SUB, new SubOperation());
        evaluator.addOpFunction(OperatorType.MULT, new MultOperation());

        //日期转换
        DateStr dateStr = new DateStr();
        evaluator.addFunction(dateStr);
        evaluator.addFunction(dateStr.getName().toUpperCase(), dateStr);

        VaildFormat vaildFormat = new VaildFormat();
        evaluator.addFunction(vaildFormat);
        evaluator.addFunction(vaildFormat.getName().toUpperCase(), vaildFormat);

        CountNoZero countNoZero = new CountNoZero();
        evaluator.addFunction(countNoZero);
        evaluator.addFunction(countNoZero.getName().toUpperCase(), countNoZero);

        //字体加粗
        FontBold fontBoldFormat = new FontBold();
        evaluator.addFunction(fontBoldFormat);
        evaluator.addFunction(fontBoldFormat.getName().toUpperCase(), fontBoldFormat);

        //整行显示粗体
        FontBoldRow fontBoldRowFormat = new FontBoldRow();
        evaluator.addFunction(fontBoldRowFormat);
        evaluator.addFunction(fontBoldRowFormat.getName().toUpperCase(), fontBoldRowFormat);

        /**
         * 扩展函数处理
         */
        try {
            // An optional IJmExpressCustom bean can add more functions to the same engine; if the
            // lookup or the call throws, the error is logged at debug level only and the built-in
            // functions stay registered.
            IJmExpressCustom customFunction = JimuSpringContextUtils.getBean(IJmExpressCustom.class);
            if (customFunction != null) {
                customFunction.addFunction(evaluator);
            }
        } catch (Exception e) {
            log.debug("未发现自定义函数 IJmExpressCustom 实现类 ~");
        }

        // This runs after the custom hook, so names the hook adds are included; the regex drops
        // entries whose names are operator symbols.
        functionNames = evaluator.getFuncMap().keySet().stream().filter(Objects::nonNull).filter(e -> e.matches("[\\w.]+")).map(String::toString).collect(Collectors.toList());

        // The set starts with the constant list; then each registered function derived from
        // AbstractVariadicFunction, except concat, adds its name followed by "(" in lower and
        // upper case, e.g. a key xyz gives "xyz(" and "XYZ(".
        variadicFunctionNames.addAll(Arrays.asList(CommonConstant.VARIADIC_FUNCTIONS));
        //1、先找出可变函数名称集合
        evaluator.getFuncMap().forEach((key, value) -> {
            // Entries with an empty key or value are skipped instead of being inspected.
            if (OkConvertUtils.isEmpty(key) || OkConvertUtils.isEmpty(value)) {
                return;
            }
            // 有的函数的名字就是特殊符号，需要过滤掉 比如 "|" 或 "&"
            if (!key.matches("[\\w.]+")) {
                return;
            }
            Class<?> valueClass = value.getClass();
            //说明是可变函数
            if (AbstractVariadicFunction.class.isAssignableFrom(valueClass)) {
                //跳过concat函数
                if (key.equalsIgnoreCase(concat.getName())) {
                    return;
                }
                variadicFunctionNames.add(key.toLowerCase() + "(");
                variadicFunctionNames.add(key.toUpperCase() + "(");
            }
        });
    }

    /**
     * 渲染表达式
     *
     * @param json
     * @return
     */
    public static String renderRows(JSONObject json) {
        // 表达式格式化
        ExpressRenderer renderer = new ExpressRenderer(json);
        // ExpressRenderer does the evaluation; its rows replace "rows" in the same JSONObject the
        // caller passed in, so the caller's object is changed in place.
        json.put("rows", renderer.getRows());
        List<String> errorCellList = renderer.getErrorCellList();
        // Returns an empty string when no cell failed; otherwise it returns a message with the
        // failing cell positions joined by commas.
        if (errorCellList != null && errorCellList.size() > 0) {
            //拼接错误单元格
            return "表达式渲染错误的单元格：" + String.join(",", errorCellList);
        }
        return "";
    }

    /**
     * 计算表达式结果
     *
     * @param cell
     */
    public static void evaluateCell(ExpressCell cell) {
        // A script is compiled as a script. Anything else is first normalized, so empty arguments
        // become nil, and then compiled with caching on, keyed by its text. If compiling fails, or
        // a script throws IOException, e stays null and the result block below is skipped.
        String origin = cell.getExpression();
        Map<String, Object> env = cell.getEnv();
        Expression e = null;
        if (cell.isScript()) {
            try {
                e = evaluator.compileScript(origin, true);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            origin = normalizeExpression(origin);

            try {
                // There are two ways into chunked evaluation: the cause's message mentions the JVM
                // "Method code too large!" limit, or the text is longer than 65536 characters and
                // the failure is a CompileExpressionErrorException. Any other failure only marks
                // the cell as an error.
                e = evaluator.compile(origin, true);
            } catch (RuntimeException ex) {
                // 超过65536字节时编译报错
                String messageStr = "Method code too large!";
                String messageStr2 = null;
                if (OkConvertUtils.isNotEmpty(ex.getCause())) {
                    messageStr2 = ex.getCause().getMessage();
                }
                if (OkConvertUtils.isNotEmpty(messageStr2) && messageStr2.contains(messageStr)) {
                    log.warn("表达式解析失败，原因：方法代码不能超过65536字节，正在进行拆分计算");
                    //进行拆分计算
                    evaluateChunkedCell(cell, origin);
                } else if (origin.length() > 65536 && ex instanceof CompileExpressionErrorException) {
                    log.warn("表达式解析失败，原因：方法代码不能超过65536字节，正在进行拆分计算");
                    //进行拆分计算
                    evaluateChunkedCell(cell, origin);
                } else {
                    log.error("表达式解析失败:{}", ex.getMessage());
                    cell.setError(true);
                }
            }
        }
        if (e != null) {
            Object obj = null;
            try {
                // If execution throws, the failure is only logged and obj stays null; the cell
                // then gets an empty value and content but is still marked resolved, not as an
                // error.
                obj = e.execute(env);
            } catch(Exception ex) {
                log.warn("执行表达式错误:: expression={}, env={}, error={}", origin, env.toString(), ex.getMessage());
            }
            String objStr = "";
            if (obj != null && !"".equals(obj.toString())) {

                // A "NAN" result marks the cell as an error, but processing goes on, so "NAN" is
                // still stored as the value and content.
                if ("NAN".equals(obj.toString())) {
                    cell.setError(true);
                }
                // 说明是格式化函数
                if (obj instanceof Map) {
                    Map<String, String> objMap = (Map<String, String>) obj;
                    obj = objMap.get(ExpressUtil.TEXT);
                    // 字体颜色
                    String fontColor = objMap.get(ExpressUtil.FONT_COLOR);
                    if (fontColor != null && !"".equals(fontColor)) {
                        cell.setColor(fontColor);
                    }
                    // 背景色
                    String backgroundColor = objMap.get(ExpressUtil.BACKGROUND_COLOR);
                    if (backgroundColor != null && !"".equals(backgroundColor)) {
                        cell.setBackground(backgroundColor);
                    }
                    //每行加粗
                    String fontBoldRow = objMap.get(ExpressUtil.FONT_BOLD);
                    if ("true".equals(fontBoldRow)) {
                        cell.setBold(true);
                    }
                    //记录颜色等级
                    String colorLevel = objMap.get(ExpressUtil.COLOR_LEVEL);
                    cell.setStyleLevel(colorLevel);
                }
                // Rounding applies only when the cell asks for decimals and the text matches
                // NUMERIC_PATTERN, with 2 places if no scale is set. For example, 3.14159 at scale
                // 2 becomes the string "3.14", and 2.5 at scale 0 rounds half-up to the Long 3
                // with content "3".
                if (cell.needsDecimal() && OkConvertUtils.isNotEmpty(obj) && ExpressUtil.isNumeric(obj.toString())) {
                    Integer scale = cell.getDecimalPlaces();
                    if (scale == null) {
                        scale = 2;
                    }
                    BigDecimal val = new BigDecimal(obj.toString());
                    //判断是否整型
                    if (scale == 0) {
                        val = val.setScale(scale, BigDecimal.ROUND_HALF_UP);
                        cell.setVal(val.longValue());
                        objStr = val.toString();
                    } else {
                        objStr = val.setScale(scale, BigDecimal.ROUND_HALF_UP).toString();
                        cell.setVal(objStr);
                    }
                } else {
                    // Non-numeric or unrounded results keep their original object as the value;
                    // the content is its toString.
                    cell.setVal(obj);
                    objStr = toStringOrEmpty(obj);
                }
            } else {
                cell.setVal("");
            }
            // This runs for any compiled expression, so a cell whose execution threw still ends up
            // resolved, with empty content.
            cell.setContent(objStr);
            cell.setResolve(true);
        }
    }


    /**
     * 表达式过长时按参数拆分计算后求和，max、min取各组结果的最大、最小值
     *
     * @param cell
     * @param origin
     */
    public static void evaluateChunkedCell(ExpressCell cell, String origin) {
        // The text must have the form name(args): the name is everything before the first "(", and
        // the arguments lie between that "(" and the last ")". The arguments are split on every
        // comma and evaluated in batches of 2000, so 4500 arguments give three calls with 2000,
        // 2000 and 500 arguments.
        Map<String, Object> env = cell.getEnv();
        try {
            log.info("方法参数env数值:{}",env);

            //拆分表达式（表达式超过64K的处理）
            //获取方法名
            String methodName = origin.substring(0, origin.indexOf('('));
            log.info("方法名methodName:{}",methodName);
            //获取参数
            String arguments = origin.substring(origin.indexOf('(')+1, origin.lastIndexOf(')'));
            log.info("方法参数arguments:{}",arguments);
            //拆分参数
            String[] argsArray = arguments.split(",");
            //每组拼接2000个参数
            int batchSize = 2000;
            List<Object> valueList = new ArrayList<>(2);
            for (int i = 0; i < argsArray.length; i += batchSize) {
                //对拆分的每一组，我们拼接出小的方法method
                String method = methodName +"("+ String.join(", ", Arrays.copyOfRange(argsArray, i, Math.min(i + batchSize, argsArray.length)))+")";
                log.info("拆分后的小方法method:{}",method);
                //将拼接后的小方法method转化成表达式e
                Expression e = evaluator.compile(method, true);
                if (e != null) {
                    //表达式e计算出数值obj
                    Object obj = e.execute(env);
                    log.info("表达式计算后的数值obj:{}",obj);
                    valueList.add(obj);
                }
            }
            log.info("最终获取到的数据集合valueList：：{}",valueList);

            // The batch results are added together, except for max and min, which keep the largest
            // or smallest batch result.
            BigDecimal sum = BigDecimal.ZERO;
            Integer decimalPlaces = 2;
            // A "NAN" batch result marks the cell as an error and stops the loop; the total of the
            // earlier batches is still written to the cell below.
            for (int i = 0; i < valueList.size(); i++) {
                Object obj = valueList.get(i);

                if ("NAN".equals(obj.toString())) {
                    cell.setError(true);
                    break;
                }

                // 说明是格式化函数
                if (obj instanceof Map) {
                    Map<String, String> objMap = (Map<String, String>) obj;
                    obj = objMap.get(ExpressUtil.TEXT);
                    // 字体颜色
                    String fontColor = objMap.get(ExpressUtil.FONT_COLOR);
                    if (fontColor != null && !"".equals(fontColor)) {
                        cell.setColor(fontColor);
                    }
                    // 背景色
                    String backgroundColor = objMap.get(ExpressUtil.BACKGROUND_COLOR);
                    if (backgroundColor != null && !"".equals(backgroundColor)) {
                        cell.setBackground(backgroundColor);
                    }
                    String colorLevel = objMap.get(ExpressUtil.COLOR_LEVEL);
                    cell.setStyleLevel(colorLevel);
                }

                // Each batch result must parse as a BigDecimal; otherwise NumberFormatException is
                // caught below and the cell is marked as an error.
                BigDecimal number = new BigDecimal(obj.toString());
                // Each batch result is rounded half-up before it is combined, using the cell's
                // decimal places or 2 if none are set; both branches use the same scale call.
                if (cell.needsDecimal()) {
                    decimalPlaces = OkConvertUtils.getInt(cell.getDecimalPlaces(), 2);
                    if (decimalPlaces == 0) {
                        number = number.setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP);
                    } else {
                        number = number.setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP);

                    }
                }
                // For max or min the first batch result starts the running value, and a later
                // result replaces it only if it is larger or smaller: batch results 5, 9, 3 under
                // max give 5, then 9, then 9. Any other function name adds them up, giving 17.
                if ("max".equalsIgnoreCase(methodName.trim()) || "min".equalsIgnoreCase(methodName.trim())) {
                    int cmp = number.compareTo(sum);
                    sum = (i == 0 || ("max".equalsIgnoreCase(methodName.trim()) ? cmp > 0 : cmp < 0)) ? number : sum;
                } else {
                    sum = number.add(sum);
                }

            }
            log.info("最终获取到的数据求和值：：{}",sum);
            // decimalPlaces stays 2 unless the cell asks for decimals, so a Long value is stored
            // only when the cell sets 0 places explicitly.
            if (decimalPlaces == 0) {
                cell.setVal(sum.longValue());
            } else {
                cell.setVal(sum);
            }
            String objStr;
            if (cell.needsDecimal()) {
                objStr = sum.toString();
                cell.setContent(objStr);
            } else {
                objStr = toStringOrEmpty(sum);
                cell.setContent(objStr);
            }
            cell.setResolve(true);
        } catch (RuntimeException ex) {
            log.error(ex.getMessage(), ex);
            cell.setError(true);
        }

    }

    /**
     * 对象转字符串，避免null
     *
     * @param obj
     * @return
     */
    private static String toStringOrEmpty(Object obj) {
        // null becomes an empty string, so callers never store the text "null" as cell content.
        if (obj == null) {
            return "";
        }
        return obj.toString();
    }



    /**
     * 获取要忽略的函数参数名称
     *
     * @param env
     * @return
     */
    public static List<String> getIgnoreList(Map<String, Object> env) {
        // Returns null when env has no "ignore" entry; a value that is not a List fails the cast
        // with ClassCastException.
        Object o = env.get("ignore");
        if (o != null) {
            return (List<String>) o;
        }
        return null;
    }

    /**
     * 获取全局表达式结果保留几位小数
     *
     * @param env
     * @return
     */
    public static Integer getDecimalScale(Map<String, Object> env) {
        // The value is parsed through its toString, so 2 or "2" gives 2, while text such as "2.5"
        // throws NumberFormatException. Returns null when the key is absent.
        Object o = env.get(DECIMAL_SCALE);
        if (o != null) {
            return Integer.parseInt(o.toString());
        }
        return null;
    }


    /**
     * Turns an Aviator function argument into text. A Java-type variable is looked up in env, and
     * a null result gives ""; strings give their value; nil gives "". Any other type is read as a
     * Number and printed with its toString, so a decimal keeps its scale.
     */
    public static String getArgString(AviatorObject arg, Map<String, Object> env) {
        String result;
        AviatorType aviatorType = arg.getAviatorType();
        if (AviatorType.JavaType == aviatorType) {
            Object javaObject = FunctionUtils.getJavaObject(arg, env);
            if (null == javaObject) {
                return "";
            }
            result = javaObject.toString();
        } else if (AviatorType.String == aviatorType) {
            result = FunctionUtils.getStringValue(arg, env);
        } else if (AviatorType.Nil == aviatorType) {
            result = "";
        } else {
            // 保留全部小数
            result = FunctionUtils.getNumberValue(arg, env).toString();

        }
        return result;
    }

    /**
     * 校验是否是数字格式
     *
     * @param str
     * @return
     */
    public static boolean isNumeric(String str) {
        // The whole string must match NUMERIC_PATTERN, not just part of it; a null argument throws
        // NullPointerException.
        if (!PatternConstants.NUMERIC_PATTERN.matcher(str).matches()) {
            return false;
        }
        return true;
    }

    /**
     * 校验是否是日期格式
     *
     * @param str
     * @return
     */
    public static boolean isDate(String str) {
        // Like isNumeric, the whole string must match DATE_PATTERN.
        if (PatternConstants.DATE_PATTERN.matcher(str).matches()) {
            return true;
        }
        return false;
    }

    /**
     * Each call builds a new chain of nine handlers, linked B, A, G, F, I, D, H, C, E, and starts
     * it at B with recordError. If no handler set an expression and the formula starts with "=",
     * the function name is lower-cased and the "=" is removed.
     */
    public static ExpressCell buildCell(String position,
                                        String formula,
                                        String expression) {
        ExpressCell cell = new ExpressCell(position, formula, expression);
        ExpressHandler[] chain = new ExpressHandler[8];
        chain[0] = new ExpressHandlerB();
        chain[1] = new ExpressHandlerA();
        chain[2] = new ExpressHandlerF();
        chain[3] = new ExpressHandlerI();
        chain[4] = new ExpressHandlerD();
        chain[5] = new ExpressHandlerH();
        chain[6] = new ExpressHandlerC();
        chain[7] = new ExpressHandlerE();
        ExpressHandlerG  handlerG= new ExpressHandlerG();
        chain[0].setNextSupport(chain[1]);
        chain[1].setNextSupport(handlerG);
        handlerG.setNextSupport(chain[2]);
        chain[2].setNextSupport(chain[3]);
        chain[3].setNextSupport(chain[4]);
        chain[4].setNextSupport(chain[5]);
        chain[5].setNextSupport(chain[6]);
        chain[6].setNextSupport(chain[7]);
        chain[0].recordError(cell);

        //表达式函数转成全部小写--针对函数可变参数函数
        if(cell.getExpression() == null && formula.startsWith("=")){
            //截取出来函数名称
            String funcName = formula;
            if(formula.contains("(")) {
                // The name is the text between "=" and the first "("; without a "(" it is the
                // whole formula, "=" included, so "=ABC" becomes "=abc" and then "abc".
                funcName = formula.substring(1, formula.indexOf("("));
            }
            //把函数内容转小写
            String formulaNew = formula.replace(funcName, funcName.toLowerCase());
            cell.setExpression(formulaNew.replaceFirst("=", ""));
        }

        return cell;
    }
    // 将报表坐标从字母换转成索引

    public static int columnToIndex(String position) {
        // Reads the letters as a base-26 number with A=1 and no zero digit, starting from the last
        // letter; the input must be upper-case A to Z. For "AB", 'B' gives 2*1 and 'A' gives 1*26,
        // so the result is 28; "Z" gives 26 and "AA" gives 27.
        int length = position.length();
        int num = 0;
        int result = 0;
        for (int i = 0; i < length; i++) {
            // 依次取反过来的26进制每位的值，并乘以26的幂次进行累加
            num = position.charAt(length - i - 1) - 'A' + 1;
            result += num * Math.pow(26, i);
        }
        return result;
    }

    // 将报表坐标从数字转字符坐标

    public static String indexToColumn(int index) {
        String position = "";
        // Index 0 has no column and gives an empty string; indexes 1 to 25 give one letter through
        // the +64 offset, so 1 becomes "A".
        if (index == 0) {
            return position;
        } else {
            int num = index / 26;
            int sur = index % 26;
            if (num == 0) {
                position = String.valueOf((char) (sur + 64));
            } else if (num > 0) {
                // When the remainder is 0 the last letter is Z and the prefix comes from
                // (index-26)/26: 26 gives "" plus "Z", i.e. "Z", and 52 gives "A" plus "Z", i.e.
                // "AZ".
                if (sur == 0) {
                    position = indexToColumn((index - 26) / 26) + "Z";
                } else {
                    // Otherwise the quotient and remainder become two letters: 28 gives num 1 and
                    // sur 2, i.e. "AB".
                    position = String.valueOf((char) (num + 64)) + String.valueOf((char) (sur + 64));
                }
            }
        }
        return position;
    }

    public static String normalizeExpression(String origin) {
        // Applies only when the whole text is a letters-only name followed by a bracketed list
        // ending in ")"; any other text is returned unchanged. The pattern is compiled anew on
        // each call.
        Pattern pattern = Pattern.compile("^([a-zA-Z]+)\\((.*)\\)$");
        Matcher matcher = pattern.matcher(origin);
        if (matcher.find()) {
            String funcName = matcher.group(1);
            String param = matcher.group(2);
            if (param.length() > 0) {
                // Blank arguments become nil, so "sum(A1,,B1)" becomes "sum(A1,nil,B1)".
                // String.split drops trailing empty parts, so "sum(A1,)" becomes "sum(A1)" instead
                // of gaining a nil.
                String[] params = param.split(",");
                List<String> paramList = new ArrayList<>();
                for (String value : params) {
                    if (value.trim().length() == 0) {
                        paramList.add("nil");
                    } else {
                        paramList.add(value);
                    }
                }
                return funcName + "(" + String.join(",", paramList) + ")";
            } else {
                return funcName + "()";
            }
        } else {
            return origin;
        }
    }

    /**
     * 函数名称转小写
     *
     * @param origin
     * @return
     */
    public static String lowerFunctionName(String origin) {
        // Only the leading name is lower-cased and the arguments stay as they are: "SUM(A1)"
        // becomes "sum(A1)". Text that does not match is returned unchanged.
        Matcher matcher = Pattern.compile("^([a-zA-Z]+)(\\(.*\\))$").matcher(origin);
        if (matcher.find()) {
            String funcName = matcher.group(1);
            String params = matcher.group(2);
            origin = funcName.toLowerCase() + params;
        }
        return origin;
    }

    /**
     * 计算参数值，范围查询时按"|"分别计算
     *
     * @param value
     * @param mode
     * @param params
     * @return
     */
    public static String getQueryParamValue(String value, Integer mode, Map<String, Object> params) {
        // Null or empty input gives "". In range mode the value is split on "|", and each side is
        // trimmed and resolved separately, a missing side giving "": "a" becomes "a|" and "|b"
        // becomes "|b".
        if (value != null && !"".equals(value)) {
            if (mode != null && JmConst.QUERY_MODE_RANGE.equals(mode)) {
                String[] values = value.split("\\|");
                String begin = "";
                String end = "";
                if (values.length > 0) {
                    begin = getParamValue(values[0].trim(), params);
                }
                if (values.length > 1) {
                    end = getParamValue(values[1].trim(), params);
                }
                return begin + "|" + end;
            }
            return getParamValue(value, params);
        }
        return "";
    }

    /**
     * 计算参数值："="开头按表达式计算，"#"开头从参数中取值
     *
     * @param value
     * @param params
     * @return
     */
    public static String getParamValue(String value, Map<String, Object> params) {
        // Null is returned as it is; any other value is trimmed first. Text starting with "=" is
        // run as an expression, text starting with "#" is looked up in params, and everything else
        // comes back trimmed.
        if (value == null) {
            return value;
        }
        String str = value.trim();
        if (str.startsWith("=")) {
            String express = str.substring(1);
            // A bare "=" has nothing to compile and is returned as it is.
            if (OkConvertUtils.isEmpty(express)) {
                return str;
            }
            Expression expression;
            try {
                // Only UnsupportedFeatureException is caught here and returns the original text
                // with its "="; other compile errors reach the caller.
                expression = evaluator.compile(express, true);
            } catch (UnsupportedFeatureException ex) {
                log.error("使用了不支持的表达式功能{}", ex.getMessage(), ex);
                return str;
            }
            // The expression runs against an empty map, so the request params are not visible to
            // it as variables.
            return expression.execute(new HashMap<>(5)).toString();
        }
        if (str.startsWith("#") && params != null) {
            // The key is the text after the first two characters, minus the last character: "#{x}"
            // gives "x". If params has no value for that key, the trimmed input "#{x}" comes back
            // unchanged.
            String key = str.substring(2, str.length() - 1);
            if (params.get(key) != null) {
                return params.get(key).toString();
            }
        }
        return str;
    }

}
