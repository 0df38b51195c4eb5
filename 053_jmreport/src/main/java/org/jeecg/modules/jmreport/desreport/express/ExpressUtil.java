/*
 * Evaluates spreadsheet-style report formulas with one shared Aviator engine. The static block
 * configures that engine once per class load: it registers the report functions, replaces the
 * arithmetic and comparison operators, and collects function names and call tokens. buildScript
 * passes a cell's text through a fixed chain of preprocess handlers to produce a Script.
 * evaluateScript compiles and runs that Script's expression against its env. It writes the value,
 * display content and style flags back onto the Script, falling back to sumArguments when the
 * compiled code would be too large. renderCells hands a whole JSON sheet to ExpressSupport, then
 * clears the shared caches. The remaining helpers convert column letters, resolve query config
 * values and test or format numbers.
 */
package org.jeecg.modules.jmreport.desreport.express;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson2.JSONFactory;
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
import java.math.RoundingMode;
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
import org.jeecg.modules.jmreport.common.constant.ReportFormulaConstants;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.express.handler.ExpressHandler;
import org.jeecg.modules.jmreport.desreport.express.preprocess.CaseExpressionRewriter;
import org.jeecg.modules.jmreport.desreport.express.preprocess.CustomFunctionHandler;
import org.jeecg.modules.jmreport.desreport.express.preprocess.MissingOperandFiller;
import org.jeecg.modules.jmreport.desreport.express.preprocess.RangeExpandHandler;
import org.jeecg.modules.jmreport.desreport.express.preprocess.RangeFunctionHandler;
import org.jeecg.modules.jmreport.desreport.express.preprocess.RoundFloorHandler;
import org.jeecg.modules.jmreport.desreport.express.preprocess.RowHandler;
import org.jeecg.modules.jmreport.desreport.express.preprocess.SingleCellHandler;
import org.jeecg.modules.jmreport.desreport.express.handler.preprocess.ChainEntryHandler;
import org.jeecg.modules.jmreport.desreport.express.enhance.IJmExpressCustom;
import org.jeecg.modules.jmreport.desreport.express.function.base.Avg;
import org.jeecg.modules.jmreport.desreport.express.function.base.Case;
import org.jeecg.modules.jmreport.desreport.express.function.base.CountNoZero;
import org.jeecg.modules.jmreport.desreport.express.function.base.IfError;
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
import org.jeecg.modules.jmreport.desreport.express.function.math.CompareOperation;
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
import org.jeecg.modules.jmreport.desreport.model.JmExpression;
import org.jeecg.modules.jmreport.desreport.util.RegexPatterns;

/**
 * @Description: 表达式引擎计算工具类
 */
@Slf4j
public class ExpressUtil {
    // 前景色
    public static final String FONT_COLOR_KEY = "fontColor";
    // 条件样式
    public static final String COLOR_LEVEL_KEY = "colorLevel";
    // 背景色
    public static final String BACKGROUND_COLOR_KEY = "backgroundColor";
    // 值
    public static final String TEXT_KEY = "text";
    // 是否加粗
    public static final String FONT_BOLD_KEY = "fontBold";
    // 保留小数后数
    public static final String DECIMAL_SCALE_KEY = "decimal_scale";

    /**
     * Each holder gives every thread its own SimpleDateFormat, because one instance keeps mutable
     * parse and format state and cannot be shared between threads.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormatCache = new ThreadLocal<>();
    private static final ThreadLocal<SimpleDateFormat> datetimeFormatCache = new ThreadLocal<>();

    /**
     * Creates the "yyyy-MM-dd" formatter on a thread's first call and returns the same object on
     * every later call from that thread. A caller that changes its pattern, time zone or leniency
     * therefore changes it for all later users on that thread.
     */
    public static SimpleDateFormat getDateFormat(){
        SimpleDateFormat sdf = dateFormatCache.get();
        if(sdf == null){
            sdf = new SimpleDateFormat("yyyy-MM-dd");
            dateFormatCache.set(sdf);
        }
        return sdf;
    }

    /**
     * Works the same way as getDateFormat, with the "yyyy-MM-dd HH:mm:ss" pattern and a separate
     * per-thread holder.
     */
    public static SimpleDateFormat getDatetimeFormat(){
        SimpleDateFormat sdf = datetimeFormatCache.get();
        if(sdf == null){
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            datetimeFormatCache.set(sdf);
        }
        return sdf;
    }

    /**
     * Filled once in the static block with the keys of every function registered on the engine.
     * Keys made of anything other than word characters and dots are dropped.
     */
    static List<String> functionNames;

    /**
     * 特殊运算 Tokens
     */
    public static Set<String> functionTokens = new HashSet<>();

    /**
     * 表达式引擎
     */
    public static AviatorEvaluatorInstance evaluator;

    static {
        // A separate instance, so the options, functions and operator overrides below apply only
        // to expressions compiled here and leave the global AviatorEvaluator untouched.
        // useLRUExpressionCache returns the instance it configures, which is why the result is
        // assigned back.
        evaluator = AviatorEvaluator.newInstance();
        //开启相关的系统参数和功能以及缓存machine code 最多缓存1000个
        evaluator = evaluator.useLRUExpressionCache(1000);
        // Compiled expressions are cached by their text, so recompiling the same formula is a
        // cache hit. Once the LRU cache holds 1000 entries, the least recently used ones are
        // evicted.
        evaluator.setCachedExpressionByDefault(true);
        evaluator.setOption(Options.TRACE_EVAL, false);
        // Decimal literals compile to BigDecimal rather than double, so 0.1 stays exactly 0.1 and
        // does not become a binary approximation.
        evaluator.setOption(Options.ALWAYS_PARSE_FLOATING_POINT_NUMBER_INTO_DECIMAL, true);
        //禁用直接new Instance功能
        evaluator.disableFeature(Feature.NewInstance);
        //注入自定义函数
        Sum sum = new Sum();
        // Every built-in function is registered under the name it reports and again under that
        // name upper-cased. Both "sum(A1)" and "SUM(A1)" then resolve whenever the reported name
        // is lower case; other mixed spellings depend on later lower-casing.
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
        Case caseFun = new Case();
        evaluator.addFunction(caseFun);
        evaluator.addFunction(caseFun.getName().toUpperCase(), caseFun);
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
        MinuteFormat minuteFormat = new MinuteFormat();
        evaluator.addFunction(minuteFormat);
        evaluator.addFunction(minuteFormat.getName().toUpperCase(), minuteFormat);
        MinuteFormat2 minuteFormat2 = new MinuteFormat2();
        evaluator.addFunction(minuteFormat2);
        evaluator.addFunction(minuteFormat2.getName().toUpperCase(), minuteFormat2);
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
        //两种大小写形式的兼容
        evaluator.addFunction(dateStrFun.getName().toLowerCase(), dateStrFun);
        evaluator.addFunction(dateStrFun.getName().toUpperCase(), dateStrFun);
        Date2Str date2Str = new Date2Str();
        evaluator.addFunction(date2Str);
        evaluator.addFunction(date2Str.getName().toLowerCase(), date2Str);
        evaluator.addFunction(date2Str.getName().toUpperCase(), date2Str);

        //转换运算符函数
        evaluator.addOpFunction(OperatorType.DIV, new DivOperation());
        // These overrides route every +, -, * and / in any expression compiled by this instance
        // through the report's own operation classes instead of Aviator's built-in arithmetic.
        evaluator.addOpFunction(OperatorType.ADD, new AddOperation());
        evaluator.addOpFunction(OperatorType.SUB, new SubOperation());
        evaluator.addOpFunction(OperatorType.MULT, new MultOperation());
        // One CompareOperation is created per operator and given that operator type, so a single
        // class serves all six comparisons.
        for (OperatorType compare : new OperatorType[]{OperatorType.EQ, OperatorType.NEQ, OperatorType.LT, OperatorType.LE, OperatorType.GT, OperatorType.GE}) {
            evaluator.addOpFunction(compare, new CompareOperation(compare));
        }

        DateStr dateStr = new DateStr();
        evaluator.addFunction(dateStr);
        evaluator.addFunction(dateStr.getName().toUpperCase(), dateStr);
        //增加 vaild 函数的兼容性
        VaildFormat vaildFormat = new VaildFormat();
        evaluator.addFunction(vaildFormat);
        evaluator.addFunction(vaildFormat.getName().toUpperCase(), vaildFormat);
        //CountNoZero 函数扩展
        CountNoZero countNoZero = new CountNoZero();
        evaluator.addFunction(countNoZero);
        evaluator.addFunction(countNoZero.getName().toUpperCase(), countNoZero);

        // 条件粗体状态
        FontBold fontBold = new FontBold();
        evaluator.addFunction(fontBold);
        evaluator.addFunction(fontBold.getName().toUpperCase(), fontBold);
        // 条件样式行
        FontBoldRow fontBoldRow = new FontBoldRow();
        evaluator.addFunction(fontBoldRow);
        evaluator.addFunction(fontBoldRow.getName().toUpperCase(), fontBoldRow);
        //iferror 函数扩展
        IfError ifError = new IfError();
        evaluator.addFunction(ifError);
        evaluator.addFunction(ifError.getName().toUpperCase(), ifError);
        //自定义函数扩展
        try {
            // An optional Spring bean may add its own functions to this same evaluator. Any
            // failure to find it, such as no context or no bean, is only logged at debug level.
            // This step runs before functionNames and functionTokens are built, so custom
            // functions appear in both.
            IJmExpressCustom jmExpressFun = JimuSpringContextUtils.getBean(IJmExpressCustom.class);
            if (jmExpressFun != null) {
                jmExpressFun.addFunction(evaluator);
            }
        } catch (Exception e) {
            log.debug("未发现自定义函数 IJmExpressCustom 实现类 ~");
        }

        // 函数名  筛掉 正则 key
        functionNames = (List<String>) evaluator.getFuncMap().keySet().stream()
                .filter(Objects::nonNull)
                .filter(Key -> Key.matches("[\\w.]+"))
                .map(String::toString)
                .collect(Collectors.toList());
        // The fixed token list from ReportFormulaConstants comes first; the loop below then adds
        // call tokens for variadic functions.
        functionTokens.addAll(Arrays.asList(ReportFormulaConstants.expressionFunctions));
        //格式化函数判断
        evaluator.getFuncMap().forEach((key, func) -> {
            // Applies the same filter as functionNames: empty keys, empty functions and keys
            // containing characters other than word characters and dots are skipped.
            if (OkConvertUtils.isEmpty(key) || OkConvertUtils.isEmpty(func)) {
                return;
            }
            if (!key.matches("[\\w.]+")) {
                return;
            }
            // Only AbstractVariadicFunction subclasses contribute tokens, in both cases with an
            // opening parenthesis. For example, key "sum" yields "sum(" and "SUM(". The upper-case
            // alias produces the same pair, which the set keeps only once.
            Class funcClazz = func.getClass();
            //检测到有多变量函数
            if (AbstractVariadicFunction.class.isAssignableFrom(funcClazz)) {
                //特殊处理 Concat 函数
                if (key.equalsIgnoreCase(concatFormat.getName())) {
                    // Concat is matched by name, ignoring case, so none of its aliases ever
                    // produce a token.
                    return;
                }
                functionTokens.add(key.toLowerCase() + "(");
                functionTokens.add(key.toUpperCase() + "(");
            }
        });
    }

    /**
     * Mutates data in place by replacing its "rows" with the rows ExpressSupport produced. Returns
     * "" when no cell failed, otherwise a message listing the failed cells joined by commas.
     * clearCache empties the engine's compiled cache for every thread, not just this render, and
     * sleeps for 100 ms on each call.
     */
    public static String renderCells(JSONObject data) {
        ExpressSupport expressHandler = new ExpressSupport(data);
        data.put("rows", expressHandler.getRows());
        List errorList = expressHandler.getErrorCellList();
        String errorMsg = "";
        if (errorList != null && errorList.size() > 0) {
            errorMsg = "表达式渲染错误的单元格：" + String.join(",", errorList);
        }
        clearCache();
        expressHandler.cleanup();
        return errorMsg;
    }


    /**
     * Every failure inside is logged and swallowed, so a render never fails because of cleanup.
     */
    public static void clearCache() {
        try {
            // 获取更详细的内存信息
            Runtime runtime = Runtime.getRuntime();
            long beforeTotalMemory = runtime.totalMemory();
            long beforeFreeMemory = runtime.freeMemory();
            // Used memory is the heap the JVM has reserved minus its free part. For example, a 512
            // MB total with 200 MB free gives 312 MB used.
            long beforeUsedMemory = beforeTotalMemory - beforeFreeMemory;

            log.debug("========== 开始清理缓存 ==========");
            log.debug("清理前内存状态 - 总内存: {} MB, 已用: {} MB, 空闲: {} MB",
                    toMegabytes(beforeTotalMemory),
                    toMegabytes(beforeUsedMemory),
                    toMegabytes(beforeFreeMemory));

            // 清理 Aviator 缓存
            if (evaluator != null) {
                // The size is read before clearing only so it can be logged. After the clear, the
                // next compile of any formula on any thread must compile it again.
                int cacheSize = evaluator.getExpressionCacheSize();
                evaluator.clearExpressionCache();

                log.debug("Aviator表达式缓存已清理，清理前缓存数量: {}", cacheSize);
            }

            // 清理 Fastjson2 缓存
            try {
                // Fastjson2's writer and reader providers cache per-class serializers; clearing
                // them lets those entries be collected.
                JSONFactory.getDefaultObjectWriterProvider().clear();
                JSONFactory.getDefaultObjectReaderProvider().clear();
                log.debug("Fastjson2缓存已清理");
            } catch (Exception e) {
                log.warn("清理Fastjson2缓存失败: {}", e.getMessage());
            }

            // 建议JVM进行垃圾回收
            System.gc();

            // 等待GC完成并更新内存统计
            try {
                // System.gc is only a request, and the short sleep gives a collection time to run
                // before memory is measured again. If the sleep is interrupted, the flag is
                // restored so callers higher up can still see the interrupt.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            long afterTotalMemory = runtime.totalMemory();
            long afterFreeMemory = runtime.freeMemory();
            long afterUsedMemory = afterTotalMemory - afterFreeMemory;

            // Can come out negative if the heap grew during the sleep. For example, 300 MB used
            // before and 240 MB after gives 60 MB freed, logged as "20.00".
            long freedMemory = beforeUsedMemory - afterUsedMemory;

            log.debug("清理后内存状态 - 总内存: {} MB, 已用: {} MB, 空闲: {} MB",
                    toMegabytes(afterTotalMemory),
                    toMegabytes(afterUsedMemory),
                    toMegabytes(afterFreeMemory));

            // The zero check avoids dividing by zero when nothing was in use before the clear.
            log.debug("清理后释放内存: {} MB ({}%)",
                    toMegabytes(freedMemory),
                    beforeUsedMemory > 0 ?
                            String.format("%.2f", (freedMemory * 100.0 / beforeUsedMemory)) : "0");

            log.debug("========== 缓存清理完成 ==========");
        } catch (Exception e) {
            log.error("清理缓存失败", e);
        }
    }

    private static String toMegabytes(long bytes) {
        // Divides by 1048576 and keeps two decimals, so 1572864 bytes gives "1.50".
        return String.format("%.2f", bytes / (1024.0 * 1024.0));
    }


    /**
     * 解析计算表达式
     *
     * @param script
     */
    public static void evaluateScript(Script script) {
        // File scripts treat the expression as a script path. If reading fails, the stack trace is
        // printed and exp stays null, so the Script is left unresolved with no value.
        String expression = script.getExpression();
        Map<String, Object> env = script.getEnv();
        Expression exp = null;
        //是否为文件计算
        if (script.isFile()) {
            try {
                exp = evaluator.compileScript(expression, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            //单方法特殊处理 增加补 nil 空白
            expression = normalizeFunctionCall(expression);
            //开始计算
            try {
                exp = evaluator.compile(expression, true);
            } catch (RuntimeException e) {
                // The JVM limits one method's bytecode to 64 KB. A compile failure counts as this
                // case when its cause says so, or when the text is over 65536 characters and the
                // error is CompileExpressionErrorException. sumArguments then evaluates the call
                // in batches and sets the result itself. Any other compile error marks the Script
                // as an error, and exp stays null.
                String msg = "Method code too large!";
                String errorMessage = OkConvertUtils.isNotEmpty(e.getCause()) ? e.getCause().getMessage() : null;
                if ((OkConvertUtils.isNotEmpty(errorMessage) && errorMessage.contains(msg))
                        || (expression.length() > 65536 && e instanceof CompileExpressionErrorException)) {
                    log.warn("表达式解析失败，原因：方法代码不能超过65536字节，正在进行拆分计算");
                    //累加计算
                    sumArguments(script, expression);
                }else {
                    log.error("表达式解析失败:{}", e.getMessage());
                    script.setError(true);
                }
            }
        }
        // Skipped whenever compiling failed, so a Script handled by sumArguments, or one that is
        // simply broken, is not overwritten below.
        if (exp != null) {
            Object obj = null;
            try {
                // When execution fails and the text contains "iferror(" in any case, the result
                // becomes the last comma piece between the first "(" and the last ")", with one
                // pair of quotes removed. For example, iferror(a/b,'-') yields "-". An unquoted
                // fallback stays text, so iferror(x,0) yields the string "0". If extraction fails,
                // obj stays null and the value becomes "".
                obj = exp.execute(env);
            } catch (Exception e) {
                String lower = expression == null ? "" : expression.toLowerCase();
                if (lower.contains("iferror(")) {
                    try {
                        String args = expression.substring(expression.indexOf('(') + 1, expression.lastIndexOf(')'));
                        String[] parts = args.split(",");
                        if (parts.length >= 2) {
                            String fallbackArg = parts[parts.length - 1].trim();
                            Object fallback = fallbackArg;
                            if ((fallbackArg.startsWith("'") && fallbackArg.endsWith("'")) || (fallbackArg.startsWith("\"") && fallbackArg.endsWith("\""))) {
                                fallback = fallbackArg.substring(1, fallbackArg.length() - 1);
                            }
                            obj = fallback;
                        }
                    } catch (Exception ignore) {}
                } else {
                    log.warn("执行表达式错误:: expression={}, env={}, error={}", expression, env.toString(), e.getMessage());
                }
            }
            //输出结果
            String content = "";
            // A null or empty result still counts as resolved, with both the value and the content
            // set to "".
            if (obj == null || "".equals(obj.toString())) {
                script.setVal("");
            } else {
                String notNumber = "NAN";
                // A result whose text is exactly "NAN" marks the Script as an error, but
                // processing continues, so a value and content are still written.
                if (notNumber.equals(obj.toString())) {
                    script.setError(true);
                }
                //属性值特殊处理(解析样式)
                if (obj instanceof Map) {
                    Map map = (Map) obj;
                    String text = (String) map.get(TEXT_KEY);
                    obj = text;
                    //前置颜色
                    String color = (String) map.get(FONT_COLOR_KEY);
                    if (color != null && !"".equals(color)) {
                        script.setColor(color);
                    }
                    //背景颜色
                    String background = (String) map.get(BACKGROUND_COLOR_KEY);
                    if (background != null && !"".equals(background)) {
                        script.setBackground(background);
                    }
                    //是否加粗字体
                    String isBold = (String) map.get(FONT_BOLD_KEY);
                    if ("true".equals(isBold)) {
                        script.setBold(true);
                    }
                    //条件样式级别
                    String styleLevel = (String) map.get(COLOR_LEVEL_KEY);
                    script.setStyleLevel(styleLevel);
                }
                //格式化数据
                if (script.isNumberFormat() && OkConvertUtils.isNotEmpty(obj) && isNumeric(obj.toString())) {
                    Integer place = script.getDecimalPlaces();
                    place = place == null ? 2 : place;
                    //两位小数点计算
                    BigDecimal decimal = new BigDecimal(obj.toString());
                    boolean noHalfUp = isNoHalfUp(env);
                    //不四舍五入处理
                    if(place == 0){
                        // With zero places the stored value is a long, while the content is the
                        // rounded text. For example, 7.6 stores 8 and shows "8" under HALF_UP.
                        decimal = decimal.setScale(place, !noHalfUp ? RoundingMode.HALF_UP : RoundingMode.DOWN);
                        long value = decimal.longValue();
                        script.setVal(value);
                        content = decimal.toString();
                    }else {
                        // With places above zero, both the value and the content are the rounded
                        // text, so the value is a String and not a number.
                        decimal = decimal.setScale(place, !noHalfUp ? RoundingMode.HALF_UP : RoundingMode.DOWN);
                        content = decimal.toString();
                        script.setVal(content);
                    }
                } else {
                    // Without formatting, the raw result object is stored as the value, and its
                    // toString is used as the content.
                    script.setVal(obj);
                    content = toStringOrEmpty(obj);
                }
            }
            script.setContent(content);
            script.setResolve(true);
        }
    }

    /**
     * 处理单方法超过 65536字节 场景
     *
     * @param script
     * @param expression
     */
    public static void sumArguments(Script script, String expression) {
        // Splits "name(args)" on plain commas and evaluates the same function over batches of 2000
        // arguments. Batch results are combined by comparison for max and min, and added for every
        // other function. For example, 4500 arguments become three calls of 2000, 2000 and 500,
        // and for sum the three partial results are added.
        Map<String, Object> env = script.getEnv();
        try {
            // The text before the first "(" is reused untrimmed to build each batch call; only the
            // comparison against max and min uses the trimmed name.
            String methodName = expression.substring(0, expression.indexOf('('));
            String arguments = expression.substring(expression.indexOf('(') + 1, expression.lastIndexOf(')'));
            log.debug("方法参数env:{}, methodName:{}, arguments:{}", env, methodName, arguments);
            // The split is by raw commas, so commas inside nested calls or quoted strings also
            // separate arguments.
            String[] params = arguments.split(",");
            String fn = methodName.trim();
            boolean isMax = "max".equalsIgnoreCase(fn), isMin = "min".equalsIgnoreCase(fn);
            //一次最多迭代2000位参数
            int batchSize = 2000;
            List valueList = new ArrayList(2);
            // 批处理
            for (int start = 0; start < params.length; start += batchSize) {
                int endIndex = Math.min(start + batchSize, params.length);
                String[] batchParams = Arrays.copyOfRange(params, start, endIndex);
                String method = methodName + "(" + String.join(", ", batchParams) + ")";
                //开始计算
                Expression exp = evaluator.compile(method, true);
                if (exp != null) {
                    Object obj = exp.execute(env);
                    valueList.add(obj);
                }
            }
            BigDecimal sumValue = BigDecimal.ZERO;
            Integer place = 2;
            // A partial result whose text is "NAN" marks an error and stops the loop, leaving the
            // combined value built so far. A non-numeric or null partial result throws from the
            // BigDecimal parse, and the catch below turns that into an error.
            for (int idx = 0; idx < valueList.size(); idx++) {
                Object obj = valueList.get(idx);
                String notNumber = "NAN";
                if (notNumber.equals(obj.toString())) {
                    script.setError(true);
                    break;
                }
                //属性值特殊处理
                if (obj instanceof Map) {
                    Map map = (Map) obj;
                    String text = (String) map.get(TEXT_KEY);
                    obj = text;
                    //前置颜色
                    String color = (String) map.get(FONT_COLOR_KEY);
                    if (color != null && !"".equals(color)) {
                        script.setColor(color);
                    }
                    //背景颜色
                    String background = (String) map.get(BACKGROUND_COLOR_KEY);
                    if (background != null && !"".equals(background)) {
                        script.setBackground(background);
                    }
                    //条件样式级别
                    String styleLevel = (String) map.get(COLOR_LEVEL_KEY);
                    script.setStyleLevel(styleLevel);
                }
                BigDecimal decimal = new BigDecimal(obj.toString());
                //格式化数据
                if (script.isNumberFormat()) {
                    // Each partial result is rounded HALF_UP before being combined; the noHalfUp
                    // env flag is not consulted on this path.
                    place = OkConvertUtils.getInt(script.getDecimalPlaces(), 2);
                    //两位小数点计算
                    if(place == 0){
                        decimal = decimal.setScale(place, RoundingMode.HALF_UP);
                    }else {
                        decimal = decimal.setScale(place, RoundingMode.HALF_UP);
                    }
                }
                // The first partial result always replaces the starting zero, so zero can never
                // win. For example, max over partial results -5 and -3 gives -3, not 0.
                if (isMax || isMin) {
                    int cmp = decimal.compareTo(sumValue);
                    sumValue = (idx == 0 || (isMax ? cmp > 0 : cmp < 0)) ? decimal : sumValue;
                } else {
                    sumValue = decimal.add(sumValue);
                }
            }
            log.debug("最终获取到的数据求和值：：{}", sumValue);
            //设置最终值
            if (place == 0) {
                script.setVal(sumValue.longValue());
            } else {
                script.setVal(sumValue);
            }
            //构建输出结果
            if (script.isNumberFormat()) {
                script.setContent(sumValue.toString());
            } else {
                script.setContent(toStringOrEmpty(sumValue));
            }
            script.setResolve(true);
        } catch (RuntimeException evalError) {
            log.error(evalError.getMessage(), evalError);
            script.setError(true);
        }
    }

    private static String toStringOrEmpty(Object obj) {
        if (obj == null) {
            return "";
        }
        return obj.toString();
    }

    /**
     * 获取需要忽略的单元格
     *
     * @param env
     * @return
     */
    public static List<String> getIgnoreList(Map<String, Object> env) {
        // Returns null when the "ignore" key is absent. A present value that is not a List fails
        // the cast with ClassCastException.
        Object ignore = env.get("ignore");
        if (ignore != null) {
            return (List<String>) ignore;
        }
        return null;
    }

    /**
     * 获取保留几位小数
     *
     * @param env
     * @return
     */
    public static Integer getDecimalScale(Map<String, Object> env) {
        // Accepts either an Integer or integer text, so 3 and "3" both give 3. Text such as "2.5"
        // throws NumberFormatException; an absent key gives null.
        Object scale = env.get(DECIMAL_SCALE_KEY);
        if (scale != null) {
            return Integer.parseInt(scale.toString());
        }
        return null;
    }

    /**
     * 获取参数值
     *
     * @param arg
     * @param env
     * @return
     */
    public static String getArgString(AviatorObject arg, Map<String, Object> env) {
        // Converts an Aviator argument to text. A Java object uses its toString, and a null object
        // gives "". A string is kept as it is, nil gives "", and every other type is read as a
        // number, so a long 5 gives "5" and BigDecimal 1.50 gives "1.50".
        AviatorType aviatorType = arg.getAviatorType();
        String str;
        if (AviatorType.JavaType == aviatorType) {
            Object javaObject = FunctionUtils.getJavaObject(arg, env);
            if (null == javaObject) {
                return "";
            }
            str = javaObject.toString();
        } else if (AviatorType.String == aviatorType) {
            str = FunctionUtils.getStringValue(arg, env);
        } else if (AviatorType.Nil == aviatorType) {
            str = "";
        } else {
            Number number = FunctionUtils.getNumberValue(arg, env);
            str = number.toString();
        }
        return str;
    }

    /**
     * 判断一个字符串是否是可以解析的数字
     *
     * @param str
     * @return
     */
    public static boolean isNumeric(String str) {
        // matches() requires the whole string to fit SCIENTIFIC_NUMBER, so a number followed by
        // trailing text is rejected.
        Matcher match = RegexPatterns.SCIENTIFIC_NUMBER.matcher(str);
        if (!match.matches()) {
            return false;
        }
        return true;
    }

    /**
     * 数字转为不带科学计数法的字符串，如 1.0E3 转为 1000.0
     */
    public static String toPlainNumberString(Object number) {
        // Parses the value's text as a BigDecimal. "1.0E3" gives "1000" and "1.5E-3" gives
        // "0.0015". Non-numeric text throws NumberFormatException.
        return new BigDecimal(number.toString()).toPlainString();
    }

    /**
     * 判断一个值是否完整的格式化字符串
     *
     * @param str
     * @return
     */
    public static boolean isPercent(String str) {
        // As with isNumeric, the whole string must fit the PERCENT pattern, not just part of it.
        Matcher match = RegexPatterns.PERCENT.matcher(str);
        if (match.matches()) {
            return true;
        }
        return false;
    }

    /**
     * The handlers are chained in the order ChainEntryHandler, MissingOperandFiller,
     * RangeExpandHandler, RangeFunctionHandler, RowHandler, SingleCellHandler, RoundFloorHandler,
     * CaseExpressionRewriter and CustomFunctionHandler. RangeExpandHandler is placed ahead of
     * RangeFunctionHandler. Moving a handler changes which rewritten text the next one sees.
     */
    public static Script buildScript(String rowIndex, String colIndex, String text) {
        Script script = new Script(rowIndex, colIndex, text);
        //构建执行链
        ExpressHandler support0 = new ChainEntryHandler();
        ExpressHandler support1 = new MissingOperandFiller();
        ExpressHandler support2 = new RangeFunctionHandler();
        ExpressHandler support3 = new RowHandler();
        ExpressHandler support4 = new SingleCellHandler();
        ExpressHandler support5 = new RoundFloorHandler();
        ExpressHandler support6 = new CaseExpressionRewriter();
        ExpressHandler support7 = new CustomFunctionHandler();
        //两字母增加判断
        RangeExpandHandler support8 = new RangeExpandHandler();
        support0.setNextSupport(support1);
        support1.setNextSupport(support8);
        support8.setNextSupport(support2);
        support2.setNextSupport(support3);
        support3.setNextSupport(support4);
        support4.setNextSupport(support5);
        support5.setNextSupport(support6);
        support6.setNextSupport(support7);
        //最终执行
        support0.handle(script);

        // 特殊处理其他函数
        if (script.getExpression() == null && text.startsWith("=")) {
            String expression, expName = text;
            if (text.contains("(")) {
                expName = text.substring(1, text.indexOf("("));
            }
            //不处理 包含 "." 情况
            if (expName.contains(".")) {
                expression = text.replaceFirst("=", "");
            } else {
                expression = text.replace(expName, expName.toLowerCase()).replaceFirst("=", "");
            }
            script.setExpression(expression);
        }

        return script;
    }

    /**
     * 将字母转为数字
     *
     * @param str
     * @return
     */
    public static int columnLettersToIndex(String str) {
        // Reads upper-case letters as base 26 with A=1 through Z=26, so "Z" gives 26, "AA" gives
        // 27 and "AB" gives 1×26+2=28. Lower-case letters give values above 26.
        int len = str.length();
        int total = 0;
        for (int idx = 0, power = len - 1; idx < len; idx++, power--) {
            char ch = str.charAt(idx);
            int letterValue = ch - 64;
            total += letterValue * Math.pow(26, power);
        }
        return total;
    }

    /**
     * 将数字转为字母
     *
     * @param n
     * @return
     */
    public static String indexToColumnLetters(int n) {
        // The inverse of columnLettersToIndex, traced for 1 through 702 (A to ZZ); 0 gives "". For
        // 28, first=1 and last=2 give "AB". A multiple of 26 ends in "Z" and recurses on the rest.
        // For example, 52 gives indexToColumnLetters(1)+"Z", which is "AZ".
        String s = "";
        if (n == 0) {
            return s;
        }
        int first = n / 26;
        int last = n % 26;
        if (first == 0) {
            int lastCharCode = last + 64;
            s = String.valueOf((char) lastCharCode);
        } else if (first > 0) {
            if (last == 0) {
                s = "Z";
                s = indexToColumnLetters((n - 26) / 26) + s;
            } else {
                int firstCharCode = first + 64;
                int lastCharCode = last + 64;
                s = String.valueOf((char) firstCharCode) + String.valueOf((char) lastCharCode);
            }
        }
        return s;
    }

    /**
     * 处理单变量或者空变量的情况补 nil
     *
     * @param express
     * @return
     */
    public static String normalizeFunctionCall(String express) {
        // Acts only when the whole text is a letters-only name followed by parentheses. The greedy
        // group spans up to the last ")". Whitespace-only arguments become nil, and other
        // arguments are kept untrimmed. String.split drops trailing empty pieces, so "max(,A1)"
        // becomes "max(nil,A1)" while "max(A1,,)" becomes "max(A1)". A call with no arguments
        // stays "name()".
        String regex = "^([a-zA-Z]+)\\((.*)\\)$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(express);
        if (m.find()) {
            String name = m.group(1);
            String args = m.group(2);
            if (args.length() > 0) {
                String[] arr = args.split(",");
                List ls = new ArrayList();
                for (String k : arr) {
                    if(k.trim().length()==0){
                        ls.add("nil");
                    }else {
                        ls.add(k);
                    }
                }
                String argString = String.join(",", ls);
                return name + "(" + argString + ")";
            } else {
                return name + "()";
            }
        } else {
            return express;
        }
    }


    /**
     * 处理函数名大小写
     * 非 vaild
     *
     * @param express
     * @return
     */
    public static String lowercaseFunctionName(String express) {
        // Lower-cases only a leading letters-only name and leaves the arguments alone, so
        // "SUM(A1)" gives "sum(A1)". A dotted name, or text without parentheses, is returned
        // unchanged.
        String regex = "^([a-zA-Z]+)(\\(.*\\))$";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(express);
        if (m.find()) {
            String fun = m.group(1);
            String args = m.group(2);
            express = fun.toLowerCase() + args;
        }
        return express;
    }

    /**
     * 获取值，优先处理系统变量 #{field}
     *
     * @param configString
     * @param mode
     * @param systemParam
     * @return
     */
    public static String resolveConfig(String configString, Integer mode, Map<String, Object> systemParam) {
        // Null or empty config gives "". In range mode each side of "|" is resolved separately,
        // and a missing side becomes "". So "a|b" resolves both sides, "|b" keeps an empty begin,
        // and "a" or "a|" gives "a|".
        if (configString == null || "".equals(configString)) {
            return "";
        }
        if (mode != null && JmConst.QUERY_MODE_RANGE.equals(mode)) {
            String[] arr = configString.split("\\|");
            String rangeBegin = "", rangeEnd = "";
            if (arr.length > 0) {
                rangeBegin = resolveExpression(arr[0].trim(), systemParam);
            }
            if (arr.length > 1) {
                rangeEnd = resolveExpression(arr[1].trim(), systemParam);
            }
            return rangeBegin + "|" + rangeEnd;
        } else {
            return resolveExpression(configString, systemParam);
        }
    }

    /**
     * 计算变量
     *
     * @param expression
     * @return
     */
    public static String resolveExpression(String expression, Map<String, Object> systemParam) {
        // Text starting with "=" has every "=" character removed and is evaluated against an empty
        // map, so any variable is nil. For example, "=1+2" gives "3". An unsupported feature
        // returns the original text. Text starting with "#" loses its first two characters and its
        // last one, so "#{name}" looks up "name". A missing or null value returns the text
        // unchanged.
        if(expression==null){
            return expression;
        }
        expression = expression.trim();
        //表达式方式
        if (expression.startsWith("=")) {
            String formula = expression.replace("=", "");
            //值为空的时候
            if (OkConvertUtils.isEmpty(formula)) {
                return expression;
            }
            //首先使用表达式工具类来计算
            Expression exp = null;
            try {
                exp = evaluator.compile(formula, true);
            }catch (UnsupportedFeatureException e){
                log.error("使用了不支持的表达式功能{}", e.getMessage(), e);
                return expression;
            }
            Object object = exp.execute(new HashMap<>(5));
            return object.toString();
        }

        if (expression.startsWith("#") && systemParam != null) {
            String key = expression.substring(2, expression.length() - 1);
            //配置表达式判断
            if (systemParam.get(key) != null) {
                return systemParam.get(key).toString();
            }
        }
        return expression;
    }

    /**
     * 数组转文本，元素以逗号连接
     */
    public static String arrayToString(Object array) {
        // The argument must be an Object array; a primitive array fails the cast. Null elements
        // print as "null", so {1, "a", null} gives "1,a,null".
        return Arrays.stream((Object[]) array).map(String::valueOf).collect(Collectors.joining(","));
    }

    /**
     * 不四舍五入处理
     *
     * @param env
     * @return
     */
    public static boolean isNoHalfUp(Map<String, Object> env) {
        // Only the text "true", in any case, gives true; an absent key or any other value gives
        // false. evaluateScript uses this flag to truncate instead of rounding half up.
        Object scale = env.get("noHalfUp");
        if (scale != null) {
            return Boolean.parseBoolean(scale.toString());
        }
        return false;
    }

    /** Refuses an expression that is not a valid expression of the engine, before it runs. */
    public static void checkExpression(String expression) {
        // Runs against the configured instance, so registered custom functions and the disabled
        // NewInstance feature are both taken into account; invalid text throws instead of
        // returning.
        evaluator.validate(expression);
    }

    /**
     * Whether a cell's text is a data-set aggregate formula (=DBSUM(ds.field) and the like), whose value
     * the report's expData holds; other texts starting with '=' are cell formulas that the row handlers widen.
     */
    public static boolean isFormula(String text) {
        // The text is trimmed before parsing, and null is never treated as a formula.
        return text != null && new JmExpression(text.trim()).getType() != null;
    }

    /**
     * Whether a cell's text is one that the expData replacement leaves as it is (not empty, no data-set aggregate formula).
     */
    public static boolean isLiteral(String text) {
        // Only a zero-length string counts as empty here, so whitespace-only text is a literal
        // unless its trimmed form parses as an aggregate formula.
        return text != null && !text.isEmpty() && !isFormula(text);
    }
}
