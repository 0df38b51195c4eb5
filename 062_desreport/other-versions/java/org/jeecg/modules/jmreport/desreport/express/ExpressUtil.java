/*
 * Sets up one shared Aviator evaluator for report formulas and uses it to turn cell text into
 * values. The static block narrows the engine's feature set, reads floating literals as
 * BigDecimal, and registers every report function under its own name and its upper-case name. It
 * also routes the four arithmetic operators to custom functions, lets an optional Spring bean add
 * more, and finally records the registered function names. parseCell runs a handler chain that
 * fills a CellContext; evaluateCell then compiles and runs that context's expression and writes
 * the value, display text, colours and error flag back into the same context. When a formula is
 * too large to compile, evaluateCell falls back to sumValues, which computes it in batches;
 * resolveCellText and resolveExpression cover plain text cells that hold "=" formulas or "#"
 * parameter placeholders.
 */
package org.jeecg.modules.jmreport.desreport.express;

import com.alibaba.fastjson.JSONObject;
import com.googlecode.aviator.AviatorEvaluator;
import com.googlecode.aviator.AviatorEvaluatorInstance;
import com.googlecode.aviator.Expression;
import com.googlecode.aviator.Feature;
import com.googlecode.aviator.Options;
import com.googlecode.aviator.lexer.token.OperatorType;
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

import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.CommonUtil;
import org.jeecg.modules.jmreport.desreport.express.chain.ChainHandler;
import org.jeecg.modules.jmreport.desreport.express.chain.handler.ConstantHandler;
import org.jeecg.modules.jmreport.desreport.express.chain.handler.EmptyCellHandler;
import org.jeecg.modules.jmreport.desreport.express.chain.handler.ReferenceHandler;
import org.jeecg.modules.jmreport.desreport.express.chain.handler.RangeHandler;
import org.jeecg.modules.jmreport.desreport.express.chain.handler.DefaultHandler;
import org.jeecg.modules.jmreport.desreport.express.chain.handler.FunctionHandler;
import org.jeecg.modules.jmreport.desreport.express.chain.handler.ArithmeticHandler;
import org.jeecg.modules.jmreport.desreport.express.chain.handler.StringHandler;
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
import org.jeecg.modules.jmreport.desreport.util.ExpressionPatterns;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 表格表达式工具类
 */
public class ExpressUtil {
    private static final Logger log = LoggerFactory.getLogger(ExpressUtil.class);

    //文字颜色
    public static final String FONT_COLOR_KEY = "fontColor";
    //色阶，炫彩颜色
    public static final String COLOR_LEVEL_KEY = "colorLevel";
    //背景颜色
    public static final String BACKGROUND_COLOR_KEY = "backgroundColor";
    //文本
    public static final String TEXT_KEY = "text";
    //小数位数
    public static final String DECIMAL_SCALE_KEY = "decimal_scale";
    //日期格式化器
    private static final ThreadLocal<SimpleDateFormat> dateFormatHolder = new ThreadLocal<>();
    /**
     * SimpleDateFormat keeps mutable parse state, so each thread gets its own instance through
     * these holders instead of sharing a single static formatter.
     */
    private static final ThreadLocal<SimpleDateFormat> datetimeFormatHolder = new ThreadLocal<>();

    /**
     * Creates the "yyyy-MM-dd" formatter on a thread's first call and returns that same instance
     * on later calls from that thread, so changing its pattern or time zone would affect every
     * later caller on the thread.
     */
    public static SimpleDateFormat getDateFormat() {
        SimpleDateFormat simpleDateFormat = dateFormatHolder.get();
        if (simpleDateFormat == null) {
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            dateFormatHolder.set(simpleDateFormat);
        }
        return simpleDateFormat;
    }

    /**
     * Same per-thread lazy creation as getDateFormat, but with the "yyyy-MM-dd HH:mm:ss" pattern
     * and its own holder.
     */
    public static SimpleDateFormat getDatetimeFormat() {
        SimpleDateFormat simpleDateFormat = datetimeFormatHolder.get();
        if (simpleDateFormat == null) {
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            datetimeFormatHolder.set(simpleDateFormat);
        }
        return simpleDateFormat;
    }

    /**
     * 表达式引擎
     */
    static AviatorEvaluatorInstance evaluator;
    /**
     * 所有方法名称
     */
    static List<String> functionNames;

    /**
     * 取消方法追踪
     */
    static {
        // A separate evaluator instance, so the functions, operators and options set below do not
        // touch Aviator's global default instance.
        evaluator = AviatorEvaluator.newInstance();
        //表达式中不允许访问Java类、创建对象及加载模块
        Set<Feature> features = new HashSet<>(Feature.getFullFeatures());
        features.remove(Feature.Module);
        features.remove(Feature.NewInstance);
        features.remove(Feature.StaticMethods);
        features.remove(Feature.StaticFields);
        features.remove(Feature.Use);
        // The feature set replaces the full set, so expressions can still use every Aviator
        // feature except the five removed above.
        evaluator.setOption(Options.FEATURE_SET, features);
        evaluator.setOption(Options.TRACE_EVAL, false);
        //将浮点数作为大精度的小数 BigDecimal 读入
        evaluator.setOption(Options.ALWAYS_PARSE_FLOATING_POINT_NUMBER_INTO_DECIMAL, true);

        //注册自定义函数
        Sum sum = new Sum();
        // Each function is registered twice, under getName() and its upper-case form, so both
        // "sum(A1,A2)" and "SUM(A1,A2)" resolve to the same object; the pattern repeats for every
        // function below.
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

        RowNum rowNum = new RowNum();
        evaluator.addFunction(rowNum);
        evaluator.addFunction(rowNum.getName().toUpperCase(), rowNum);

        Case _case = new Case();
        evaluator.addFunction(_case);
        evaluator.addFunction(_case.getName().toUpperCase(), _case);

        DateFormat dateFormat = new DateFormat();
        evaluator.addFunction(dateFormat);
        evaluator.addFunction(dateFormat.getName().toUpperCase(), dateFormat);

        DayFormat dayFormat = new DayFormat();
        evaluator.addFunction(dayFormat);
        evaluator.addFunction(dayFormat.getName().toUpperCase(), dayFormat);

        DayFormat2 dayFormat2 = new DayFormat2();
        evaluator.addFunction(dayFormat2);
        evaluator.addFunction(dayFormat2.getName().toUpperCase(), dayFormat2);

        HourFormat hourFormat = new HourFormat();
        evaluator.addFunction(hourFormat);
        evaluator.addFunction(hourFormat.getName().toUpperCase(), hourFormat);

        HourFormat2 hourFormat2 = new HourFormat2();
        evaluator.addFunction(hourFormat2);
        evaluator.addFunction(hourFormat2.getName().toUpperCase(), hourFormat2);

        MonthFormat monthFormat = new MonthFormat();
        evaluator.addFunction(monthFormat);
        evaluator.addFunction(monthFormat.getName().toUpperCase(), monthFormat);

        MonthFormat2 monthFormat2 = new MonthFormat2();
        evaluator.addFunction(monthFormat2);
        evaluator.addFunction(monthFormat2.getName().toUpperCase(), monthFormat2);

        TimeFormat timeFormat = new TimeFormat();
        evaluator.addFunction(timeFormat);
        evaluator.addFunction(timeFormat.getName().toUpperCase(), timeFormat);

        YearFormat yearFormat = new YearFormat();
        evaluator.addFunction(yearFormat);
        evaluator.addFunction(yearFormat.getName().toUpperCase(), yearFormat);

        RoundFormat roundFormat = new RoundFormat();
        evaluator.addFunction(roundFormat);
        evaluator.addFunction(roundFormat.getName().toUpperCase(), roundFormat);

        FloorFormat floorFormat = new FloorFormat();
        evaluator.addFunction(floorFormat);
        evaluator.addFunction(floorFormat.getName().toUpperCase(), floorFormat);

        AbsFormat absFormat = new AbsFormat();
        evaluator.addFunction(absFormat);
        evaluator.addFunction(absFormat.getName().toUpperCase(), absFormat);

        CeilFormat ceilFormat = new CeilFormat();
        evaluator.addFunction(ceilFormat);
        evaluator.addFunction(ceilFormat.getName().toUpperCase(), ceilFormat);

        CharFormat charFormat = new CharFormat();
        evaluator.addFunction(charFormat);
        evaluator.addFunction(charFormat.getName().toUpperCase(), charFormat);

        Color color = new Color();
        evaluator.addFunction(color);
        evaluator.addFunction(color.getName().toUpperCase(), color);

        ColorRow colorRow = new ColorRow();
        evaluator.addFunction(colorRow);
        evaluator.addFunction(colorRow.getName().toUpperCase(), colorRow);

        TruncFormat truncFormat = new TruncFormat();
        evaluator.addFunction(truncFormat);
        evaluator.addFunction(truncFormat.getName().toUpperCase(), truncFormat);

        ConcatFormat concatFormat = new ConcatFormat();
        evaluator.addFunction(concatFormat);
        evaluator.addFunction(concatFormat.getName().toUpperCase(), concatFormat);

        LowerFormat lowerFormat = new LowerFormat();
        evaluator.addFunction(lowerFormat);
        evaluator.addFunction(lowerFormat.getName().toUpperCase(), lowerFormat);

        UpperFormat upperFormat = new UpperFormat();
        evaluator.addFunction(upperFormat);
        evaluator.addFunction(upperFormat.getName().toUpperCase(), upperFormat);

        CnMoneyFormat cnMoneyFormat = new CnMoneyFormat();
        evaluator.addFunction(cnMoneyFormat);
        evaluator.addFunction(cnMoneyFormat.getName().toUpperCase(), cnMoneyFormat);

        NowStrFormat nowStrFormat = new NowStrFormat();
        evaluator.addFunction(new NowStrFormat());
        evaluator.addFunction(nowStrFormat.getName().toUpperCase(), nowStrFormat);

        IsTimeFormat isTimeFormat = new IsTimeFormat();
        evaluator.addFunction(new IsTimeFormat());
        evaluator.addFunction(isTimeFormat.getName().toUpperCase(), isTimeFormat);

        IsDateFormat isDateFormat = new IsDateFormat();
        evaluator.addFunction(new IsDateFormat());
        evaluator.addFunction(isDateFormat.getName().toUpperCase(), isDateFormat);

        IsNumberFormat isNumberFormat = new IsNumberFormat();
        evaluator.addFunction(new IsNumberFormat());
        evaluator.addFunction(isNumberFormat.getName().toUpperCase(), isNumberFormat);

        IntValFormat intValFormat = new IntValFormat();
        evaluator.addFunction(new IntValFormat());
        evaluator.addFunction(intValFormat.getName().toUpperCase(), intValFormat);

        StrValFormat strValFormat = new StrValFormat();
        evaluator.addFunction(new StrValFormat());
        evaluator.addFunction(strValFormat.getName().toUpperCase(), strValFormat);

        DateStrFun dateStrFun = new DateStrFun();
        evaluator.addFunction(dateStrFun);
        // Date functions in this group are also registered under a lower-case name, so three
        // spellings of the name resolve.
        evaluator.addFunction(dateStrFun.getName().toLowerCase(), dateStrFun);
        evaluator.addFunction(dateStrFun.getName().toUpperCase(), dateStrFun);

        Date2Str date2Str = new Date2Str();
        evaluator.addFunction(date2Str);
        evaluator.addFunction(date2Str.getName().toLowerCase(), date2Str);
        evaluator.addFunction(date2Str.getName().toUpperCase(), date2Str);

        /**
         * 将运算符“/”、“+”、“-”、“*”交给自定义运算函数处理
         */
        evaluator.addOpFunction(OperatorType.DIV, new DivOperation());
        // After these calls, every "+", "-", "*" and "/" in any compiled expression runs through
        // these operation objects instead of Aviator's built-in arithmetic.
        evaluator.addOpFunction(OperatorType.ADD, new AddOperation());
        evaluator.addOpFunction(OperatorType.SUB, new SubOperation());
        evaluator.addOpFunction(OperatorType.MULT, new MultOperation());

        DateStr dateStr = new DateStr();
        evaluator.addFunction(dateStr);
        evaluator.addFunction(dateStr.getName().toUpperCase(), dateStr);

        VaildFormat vaildFormat = new VaildFormat();
        evaluator.addFunction(vaildFormat);
        evaluator.addFunction(vaildFormat.getName().toUpperCase(), vaildFormat);

        CountNoZero countNoZero = new CountNoZero();
        evaluator.addFunction(countNoZero);
        evaluator.addFunction(countNoZero.getName().toUpperCase(), countNoZero);

        //自定义表达式扩展
        try {
            // The extension bean gets the evaluator only after all built-ins are registered; any
            // exception from the lookup or from the bean is logged at debug level and startup
            // continues without custom functions.
            IJmExpressCustom customExpressBean = JimuSpringContextUtils.getBean(IJmExpressCustom.class);
            if(customExpressBean != null){
                customExpressBean.addFunction(evaluator);
            }
        }catch (Exception e){
            log.debug("未发现自定义函数 IJmExpressCustom 实现类 ~");
        }

        // Built last, so names added by the extension bean are included; the regex keeps only keys
        // made of word characters and dots, so operator-style keys are left out of functionNames.
        List<String> nameList = evaluator.getFuncMap().keySet().stream().
                filter(Objects::nonNull).
                filter(x -> x.matches("[\\w.]+")).
                map(String::toString).
                collect(Collectors.toList());
        functionNames = nameList;
    }

    //AVIATOR表达式渲染数据
    public static String renderRows(JSONObject paramJson) {
        // The SheetRenderer constructor takes the request JSON, and its rows then replace "rows"
        // in that same object, so the caller sees the rendered rows in paramJson.
        SheetRenderer sheetRenderer = new SheetRenderer(paramJson);
        paramJson.put("rows", sheetRenderer.getRows());
        List<String> errorCellList = sheetRenderer.getErrorCellList();
        // Returns a message naming the failed cells, for example errors ["A1","B2"] give the
        // prefix followed by "A1,B2"; an empty string means every cell rendered.
        if (errorCellList != null && errorCellList.size() > 0) {
            return "表达式渲染错误的单元格：" + String.join(",", errorCellList);
        } else {
            return "";
        }
    }



    //解析单元格builtExpress
    public static void evaluateCell(CellContext context) {
        // Results go back into context instead of being returned: val, content, colour fields,
        // error and resolve are all set on the same CellContext.
        String builtExpress = context.getExpression();
        Map<String, Object> env = context.getEnv();
        Expression expression = null;
        if (context.isScript()) {
            try {
                // Script compile failures are only printed, leaving expression null, so the
                // context is neither resolved nor marked as an error.
                expression = evaluator.compileScript(builtExpress, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            //空参数处理
            builtExpress = fillEmptyArguments(builtExpress);
            try {
                // The true flag caches the compiled expression keyed by its text, so identical
                // formulas in many cells compile once.
                expression = evaluator.compile(builtExpress, true);
            } catch (RuntimeException e) {
                String error = "Method code too large!";
                if (error.equals(e.getMessage())) {
                    log.warn("表达式解析失败，原因：方法代码不能超过65536字节，请采用分页计算");
                }
                // Only a failure whose cause message contains "Method code too large!" goes to
                // batch evaluation; any other compile failure marks the cell as an error and
                // leaves expression null, so nothing below runs.
                String message = CommonUtil.isNotEmpty(e.getCause()) ? e.getCause().getMessage() : null;
                if ((CommonUtil.isNotEmpty((Object) message)) && message.contains(error)) {
                    //表达式过大时拆分计算
                    sumValues(context,builtExpress);
                } else {
                    //标记错误
                    context.setError(true);
                }
            }
        }
        if (expression != null) {
            Object result = null;
            try {
                // Runtime failures are logged and leave result null, so the cell still ends up
                // resolved, with an empty value and empty content.
                result = expression.execute(env);
            } catch (Exception e) {
                log.warn("执行表达式错误:: expression={}, env={}, error={}", builtExpress, env.toString(), e.getMessage());
            }
            String rsString = "";
            // A null result or one whose text is empty stores "" as the value and keeps rsString
            // empty.
            if (result != null && !"".equals(result.toString())) {
                //渲染错误
                if ("NAN".equals(result.toString())) {
                    context.setError(true);
                }
                //返回对象，包含字体背景信息
                if (result instanceof Map) {
                    // Style functions return a map; its text entry becomes the displayed result
                    // and the colour entries are copied onto the context, while the colour level
                    // is set even when it is null.
                    Map<String, Object> resultMap = (Map<String, Object>) result;
                    result = (String) resultMap.get(TEXT_KEY);
                    String fontColor = (String) resultMap.get(FONT_COLOR_KEY);
                    if (fontColor != null && !"".equals(fontColor)) {
                        context.setColor(fontColor);
                    }
                    String backgroundColor = (String) resultMap.get(BACKGROUND_COLOR_KEY);
                    if (backgroundColor != null && !"".equals(backgroundColor)) {
                        context.setBackground(backgroundColor);
                    }
                    //色阶
                    context.setStyleLevel((String) resultMap.get(COLOR_LEVEL_KEY));
                }

                //数字类型，判断是否读取小数位数
                if (context.isNumber() && !"NAN".equals(result.toString())) {
                    // Numeric cells without configured decimal places round to 2.
                    Integer decimalPlaces = context.getDecimalPlaces();
                    decimalPlaces = decimalPlaces == null ? 2 : decimalPlaces;
                    // A result other than NAN must be a valid decimal for a numeric cell. Otherwise
                    // NumberFormatException leaves this method uncaught.
                    BigDecimal bigDecimal = new BigDecimal(result.toString());
                    // Zero decimal places store a Long, for example 12.5 rounds half-up to 13 with
                    // content "13"; otherwise the value is the rounded text, for example 3.14159
                    // with 2 places gives "3.14" as both value and content.
                    if (decimalPlaces == 0) {
                        BigDecimal bigDecimal2 = bigDecimal.setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP);
                        context.setVal(bigDecimal2.longValue());
                        rsString = bigDecimal2.toString();
                    } else {
                        rsString = bigDecimal.setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP).toString();
                        context.setVal(rsString);
                    }
                } else {
                    // Non-numeric cells keep the raw result object as their value and show its
                    // toString.
                    context.setVal(result);
                    rsString = toStringOrEmpty(result);
                }
            }else{
                context.setVal("");
            }
            // Content and the resolve flag are set whenever an expression was compiled, whatever
            // the result was.
            context.setContent(rsString);
            context.setResolve(true);
        }
    }

    /**
     * 将参数过多的表达式拆分成多个小表达式分批计算，再对结果求和（max、min 取各批结果的最大、最小值）
     *
     * @param cellContext
     * @param method
     */
    public static void sumValues(CellContext cellContext, String method) {
        // method must have the form name(arguments); the name is the text before the first "(" and
        // the arguments lie between that and the last ")".
        Map<String, Object> env = cellContext.getEnv();
        try {
            log.info("方法参数env数值:{}", env);
            //将method解析成方法名和参数
            String methodName = method.substring(0, method.indexOf('('));
            log.info("方法名methodName:{}", methodName);

            String arguments = method.substring(method.indexOf('(') + 1, method.lastIndexOf(')'));
            log.info("方法参数arguments:{}", arguments);

            //每次处理单元格数量
            int batchSize = 2000;
            // Batches of 2000 arguments each: 4500 arguments give three compiled calls, covering
            // 0-1999, 2000-3999 and 4000-4499. The batch results are added together, except for
            // max and min, which keep the largest or smallest batch result.
            String[] args = arguments.split(",");

            //分批计算结果
            List<Object> objs = new ArrayList(2);
            // Each pass compiles name(a, b, ...) over the next slice of at most batchSize
            // arguments; the last slice may be shorter.
            for (int i = 0; i < args.length; i += batchSize) {
                String[] subArray = Arrays.copyOfRange(args, i, Math.min(i + batchSize, args.length));
                //拼接表达式
                String join = String.join(", ", subArray);

                //拆分完成之后的小方法
                String filterMethod = methodName + "(" + join + ")";
                log.info("拆分后的小方法method:{}", filterMethod);

                //编译运行
                Expression expression = evaluator.compile(filterMethod, true);
                //执行表达式，返回原始值
                if (expression != null) {
                    Object obj = expression.execute(env);
                    log.info("表达式计算后的数值obj:{}", obj);
                    objs.add(obj);
                }
            }
            log.info("最终获取到的数据集合valueList：：{}", objs);

            // sum accumulates the combined result; for max and min it holds the best batch result
            // so far.
            BigDecimal sum = BigDecimal.ZERO;
            Integer decimalPlaces = 2;
            //解析
            for (int i = 0; i < objs.size(); i++) {
                Object result = objs.get(i);
                // The first "NAN" batch marks the cell as an error and stops combining, so later
                // batches are not added.
                if ("NAN".equals(result.toString())) {
                    cellContext.setError(true);
                    break;
                }
                //返回对象，包含字体背景信息
                if (result instanceof Map) {
                    Map<String, Object> resultMap = (Map<String, Object>) result;
                    // Map results have their colours copied to the context just as in
                    // evaluateCell, and only their text entry takes part in the total.
                    result = (String) resultMap.get(TEXT_KEY);
                    String fontColor = (String) resultMap.get(FONT_COLOR_KEY);
                    if (fontColor != null && !"".equals(fontColor)) {
                        cellContext.setColor(fontColor);
                    }
                    String backgroundColor = (String) resultMap.get(BACKGROUND_COLOR_KEY);
                    if (backgroundColor != null && !"".equals(backgroundColor)) {
                        cellContext.setBackground(backgroundColor);
                    }
                    //色阶
                    cellContext.setStyleLevel((String) resultMap.get(COLOR_LEVEL_KEY));
                }
                // Result text that is not a number throws NumberFormatException, which the
                // RuntimeException handler below turns into an error flag.
                BigDecimal bigDecimal = new BigDecimal(result.toString());
                //数字类型，判断是否读取小数位数
                if (cellContext.isNumber()) {
                    // Each batch is rounded before combining, for example two batches of 1.005 and
                    // 2.005 at 2 places give 1.01 + 2.01 = 3.02.
                    decimalPlaces = CommonUtil.defaultIfNull(cellContext.getDecimalPlaces(), 2);
                    if (decimalPlaces == 0) {
                        BigDecimal bigDecimal2 = bigDecimal.setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP);
                        bigDecimal = bigDecimal2;
                    } else {
                        BigDecimal bigDecimal2 = bigDecimal.setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP);
                        bigDecimal = bigDecimal2;
                    }
                }
                // The first batch is taken as is because sum starts at zero; for min over batch
                // results 5 then 3, sum becomes 5 and then 3, whereas comparing with the starting
                // zero would keep 0.
                if ("max".equalsIgnoreCase(methodName.trim()) || "min".equalsIgnoreCase(methodName.trim())) {
                    int cmp = bigDecimal.compareTo(sum);
                    sum = (i == 0 || ("max".equalsIgnoreCase(methodName.trim()) ? cmp > 0 : cmp < 0)) ? bigDecimal : sum;
                } else {
                    sum = bigDecimal.add(sum);
                }
            }
            log.info("最终获取到的数据求和值：：{}", sum);
            // decimalPlaces changes from 2 only for numeric cells, so a Long value is stored only
            // when a numeric cell asks for 0 decimal places.
            if (decimalPlaces == 0) {
                cellContext.setVal(sum.longValue());
            } else {
                cellContext.setVal(sum);
            }
            if (cellContext.isNumber()) {
                cellContext.setContent(sum.toString());
            } else {
                cellContext.setContent(toStringOrEmpty(sum));
            }
            cellContext.setResolve(true);
        } catch (RuntimeException e) {
            // Any runtime failure while splitting, compiling, running or combining marks the cell
            // as an error without setting resolve.
            log.error(e.getMessage(), e);

            cellContext.setError(true);
        }
    }


    private static String toStringOrEmpty(Object obj) {
        return obj == null ? "" : obj.toString();
    }


    /**
     * 提取配置的一些辅助属性
     *
     * @param otherConfig
     * @return
     */
    public static List<String> getIgnoreList(Map<String, Object> otherConfig) {
        // Returns null when there is no "ignore" key; a stored value that is not a List fails here
        // with ClassCastException, and element types are not checked.
        Object obj = otherConfig.get("ignore");
        if (obj != null) {
            return (List<String>) obj;
        } else {
            return null;
        }
    }

    /**
     * 读取小数点长度
     *
     * @param otherConfig
     * @return
     */
    public static Integer getDecimalScale(Map<String, Object> otherConfig) {
        // Parses the value's text, so both an Integer 3 and the string "3" give 3; non-numeric
        // text throws NumberFormatException and a missing key gives null.
        Object obj = otherConfig.get(DECIMAL_SCALE_KEY);
        if (obj != null) {
            return Integer.parseInt(obj.toString());
        } else {
            return null;
        }
    }

    public static String getArgString(AviatorObject aviatorObj, Map<String, Object> env) {
        // Converts an Aviator argument to text by its type: a Java-type variable is looked up in
        // env and gives "" when it is null, a string is used as is, nil gives "", and any other
        // type is read as a number, for example a Long 5 becomes "5".
        AviatorType type = aviatorObj.getAviatorType();
        String val;
        if (AviatorType.JavaType == type) {
            Object obj = FunctionUtils.getJavaObject(aviatorObj, env);
            if (null == obj) {
                return "";
            } else {
                val = obj.toString();
            }
        } else if (AviatorType.String == type) {
            val = FunctionUtils.getStringValue(aviatorObj, env);
        } else if (AviatorType.Nil == type) {
            val = "";
        } else {
            val = FunctionUtils.getNumberValue(aviatorObj, env).toString();
        }
        return val;
    }

    public static boolean isCellRef(String expression) {
        // Uses matches rather than find, so the whole text must fit the cell pattern, not just a
        // part of it.
        Pattern pattern = ExpressionPatterns.CELL_PATTERN;

        Matcher matcher = pattern.matcher(expression);
        if (!matcher.matches()) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isRangeRef(String expression) {
        // Like isCellRef, the whole text must match the range pattern.
        Pattern pattern = ExpressionPatterns.RANGE_PATTERN;
        Matcher matcher = pattern.matcher(expression);
        if (matcher.matches()) {
            return true;
        } else {
            return false;
        }
    }

    public static CellContext parseCell(String code, String abbr, String expression) {
        // Handlers are linked in a fixed order from the empty-cell check to the default handler,
        // and only the first one is called, so each handler decides whether to work on the context
        // or pass it on; reordering the links changes which handler gets the cell first.
        CellContext cellContext = new CellContext(code, abbr, expression);
        ChainHandler emptyCellHandler = new EmptyCellHandler();
        ChainHandler constantHandler = new ConstantHandler();
        ChainHandler functionHandler = new FunctionHandler();
        ChainHandler stringHandler = new StringHandler();
        ChainHandler rangeHandler = new RangeHandler();
        ChainHandler arithmeticHandler = new ArithmeticHandler();
        ChainHandler referenceHandler = new ReferenceHandler();
        DefaultHandler defaultHandler = new DefaultHandler();
        emptyCellHandler.setNextSupport(constantHandler);
        constantHandler.setNextSupport(functionHandler);
        functionHandler.setNextSupport(stringHandler);
        stringHandler.setNextSupport(rangeHandler);
        rangeHandler.setNextSupport(arithmeticHandler);
        arithmeticHandler.setNextSupport(referenceHandler);
        referenceHandler.setNextSupport(defaultHandler);

        emptyCellHandler.handle(cellContext);
        // Fallback for "=" text that no handler turned into an expression: the function name is
        // lower-cased and the leading "=" is removed, for example "=SUM(A1)" becomes "sum(A1)".
        if (cellContext.getExpression() == null && expression.startsWith("=")) {
            //parse express, convert function name to lowercase
            String functionName = expression;
            // Without "(", functionName stays the whole text including "=", so all of it is
            // lower-cased, for example "=ABC" becomes "abc".
            if (expression.contains("(")) {
                functionName = expression.substring(1, expression.indexOf("("));
            }
            String expressionLower = expression.replace(functionName, functionName.toLowerCase());
            cellContext.setExpression(expressionLower.replaceFirst("=", ""));
        }
        return cellContext;
    }

    public static int columnToIndex(String column) {
        // Reads the letters as base 26 with A=1, for example "AB" gives 1*26 + 2 = 28 and "A"
        // gives 1; uppercase letters are expected because 64 is subtracted from each char code,
        // and an empty string gives 0.
        int index = 0;
        char[] chars = column.toCharArray();
        int p = chars.length - 1;
        for (int i = 0; i < chars.length; i++) {
            int n = chars[i] - 64;
            index += n * (Math.pow(26, p--));
        }
        return index;
    }

    public static String indexToColumn(int index) {
        // Inverse of columnToIndex, where 0 gives "": 28 splits into m=1 and n=2, giving "AB"; 26
        // has n=0, so it recurses on (26-26)/26 = 0 and appends "Z", giving "Z"; 52 gives
        // indexToColumn(1) + "Z" = "AZ".
        if (index == 0) {
            return "";
        }
        String column = "";
        int m = index / 26;
        int n = index % 26;
        if (m == 0) {
            column = String.valueOf((char) (n + 64));
        } else if (m > 0) {
            if (n == 0) {
                column = indexToColumn((index - 26) / 26) + "Z";
            } else {
                column = String.valueOf((char) (m + 64)) + String.valueOf((char) (n + 64));
            }
        }
        return column;
    }

    /**
     * 空参数处理
     *
     * @param builtExpress
     */
    public static String fillEmptyArguments(String builtExpress) {
        // The pattern needs the whole text to be a letters-only name followed by parentheses, with
        // the greedy group running to the final ")"; any other text, such as "A1+B1" or a name
        // with digits, is returned unchanged.
        Pattern pattern = Pattern.compile("^([a-zA-Z]+)\\((.*)\\)$");
        Matcher matcher = pattern.matcher(builtExpress);
        if (matcher.find()) {
            String methodName = matcher.group(1);
            String arguments = matcher.group(2);
            if (arguments.length() > 0) {
                // Each blank argument becomes nil, for example "max(A1, ,B2)" becomes
                // "max(A1,nil,B2)"; String.split drops trailing empty pieces, so "sum(A1,)"
                // becomes "sum(A1)".
                String[] subParams = arguments.split(",");
                List<String> paramList = new ArrayList<>();
                for (String string : subParams) {
                    if (string.trim().length() == 0) {
                        paramList.add("nil");
                    } else {
                        paramList.add(string);
                    }
                }
                String newParams = String.join(",", paramList);
                return methodName + "(" + newParams + ")";
            } else {
                // Empty argument text is rebuilt as name() with nothing inserted.
                return methodName + "()";
            }
        }
        return builtExpress;
    }

    /**
     * 将SUM函数转换成sum
     *
     * @param expression
     * @return
     */
    public static String lowerCaseFunctionName(String expression) {
        // Only a leading letters-only name directly followed by a parenthesised tail is
        // lower-cased, for example "SUM(A1:A3)" gives "sum(A1:A3)"; other text is returned
        // unchanged.
        Pattern pattern = Pattern.compile("^([a-zA-Z]+)(\\(.*\\))$");
        Matcher matcher = pattern.matcher(expression);
        if (matcher.find()) {
            String methodName = matcher.group(1);
            String arguments = matcher.group(2);
            expression = methodName.toLowerCase() + arguments;
        }
        return expression;
    }

    public static String resolveCellText(String cellTxt, Integer descType, Map<String, Object> paramMap) {
        // Null or empty text gives "". In split-text mode the text is split on "|" and each
        // trimmed half is resolved on its own, for example "#{a}|#{b}" with a=1 and b=2 gives
        // "1|2", and "x" with no "|" gives "x|".
        if (cellTxt == null || "".equals(cellTxt)) {
            return "";
        }else if(descType != null && org.jeecg.modules.jmreport.common.constant.JmConstant.SPLIT_TEXT_TYPE.equals(descType)){
            //按“|”拆分成两段分别解析
            String[] sp  = cellTxt.split("\\|");
            String left = "";
            String right = "";
            if(sp.length > 0){
                left = ExpressUtil.resolveExpression(sp[0].trim(), paramMap);
            }
            if(sp.length > 1){
                right = ExpressUtil.resolveExpression(sp[1].trim(), paramMap);
            }
            cellTxt = left + "|" + right;
        }else{
            cellTxt = ExpressUtil.resolveExpression(cellTxt, paramMap);
        }
        return cellTxt;
    }

    public static String resolveExpression(String cellTxt, Map<String, Object> paramMap){
        // Trims first, so leading spaces do not hide a "=" or "#" prefix. A bare "=" is returned
        // as is, and any other "=" text is compiled and run against a new empty env, so a formula
        // that reads variables sees none of them.
        if (cellTxt == null) return cellTxt;
        cellTxt = cellTxt.trim();
        if (cellTxt.startsWith("=")) {
            String expression = cellTxt.substring(1);
            boolean existsFun = CommonUtil.isEmpty((Object) expression);
            if (existsFun) {
                return cellTxt;
            }
            Expression  expression2 = ExpressUtil.evaluator.compile(expression, true);
            Map<String, Object> env = new HashMap(5);
            return expression2.execute(env).toString();
        } else if (cellTxt.startsWith("#") && paramMap != null) {
            // Drops the first two characters and the last one, so "#{name}" looks up "name"; when
            // paramMap is null or has no value for that key, the trimmed original text is
            // returned.
            String paramCode = cellTxt.substring(2, cellTxt.length() - 1);
            if (paramMap.get(paramCode) != null) {
                return paramMap.get(paramCode).toString();
            }
        }
        return cellTxt;
    }

}
