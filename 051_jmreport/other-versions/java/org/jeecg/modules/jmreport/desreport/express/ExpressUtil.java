/*
 * Evaluates report cell formulas with one shared Aviator engine configured in the static block.
 * That block registers each report function under its own name and that name in upper case,
 * replaces the four arithmetic operators and adds any IJmExpressCustom functions. parseCell runs a
 * cell's text through a chain of CellSupport handlers to build a CellContext. resolveCell then
 * compiles that context's expression or script, executes it against the context's env and writes
 * value, display content, colours and error flag back, falling back to sumFunctionValues when
 * compilation fails because the generated method is too large. renderReport rebuilds a report's
 * rows with ReportRenderer and lists failed cells in the result message.
 */
package org.jeecg.modules.jmreport.desreport.express;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.googlecode.aviator.AviatorEvaluator;
import com.googlecode.aviator.AviatorEvaluatorInstance;
import com.googlecode.aviator.Expression;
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
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.modules.jmreport.common.constant.CommonConstants;
import org.jeecg.modules.jmreport.common.util.ApiConvertUtil;
import org.jeecg.modules.jmreport.common.util.ObjectUtil;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.entity.JimuReport;
import org.jeecg.modules.jmreport.desreport.express.chain.CellSupport;
import org.jeecg.modules.jmreport.desreport.express.chain.support.DispatchSupport;
import org.jeecg.modules.jmreport.desreport.express.chain.support.GeneralSupport;
import org.jeecg.modules.jmreport.desreport.express.chain.support.NumericSupport;
import org.jeecg.modules.jmreport.desreport.express.chain.support.OperatorSupport;
import org.jeecg.modules.jmreport.desreport.express.chain.support.DefaultSupport;
import org.jeecg.modules.jmreport.desreport.express.chain.support.ConstantSupport;
import org.jeecg.modules.jmreport.desreport.express.chain.support.TextSupport;
import org.jeecg.modules.jmreport.desreport.express.chain.support.FormulaSupport;
import org.jeecg.modules.jmreport.desreport.express.enhance.IJmExpressCustom;
import org.jeecg.modules.jmreport.desreport.express.function.base.Avg;
import org.jeecg.modules.jmreport.desreport.express.function.base.Case;
import org.jeecg.modules.jmreport.desreport.express.function.base.Max;
import org.jeecg.modules.jmreport.desreport.express.function.base.Min;
import org.jeecg.modules.jmreport.desreport.express.function.base.RowNum;
import org.jeecg.modules.jmreport.desreport.express.function.base.Sum;
import org.jeecg.modules.jmreport.desreport.express.function.date.DateFormat;
import org.jeecg.modules.jmreport.desreport.express.function.date.DateStrFun;
import org.jeecg.modules.jmreport.desreport.express.function.date.DayFormat;
import org.jeecg.modules.jmreport.desreport.express.function.date.HourFormat;
import org.jeecg.modules.jmreport.desreport.express.function.date.MonthFormat;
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
import org.jeecg.modules.jmreport.desreport.util.RegexPatterns;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpressUtil {

    private static final Logger logger = LoggerFactory.getLogger(ExpressUtil.class);

    //单元格字体颜色
    public static final String fontColorKey = "fontColor";
    //颜色级别
    public static final String colorLevelKey = "colorLevel";
    //单元格背景颜色
    public static final String backgroundColorKey = "backgroundColor";

    //单元格内容
    public static final String textKey = "text";


    //小数位数
    public static final String decimalScaleKey = "decimal_scale";

    /**
     * 需要注意，SimpleDateFormat 线程不安全，因此按线程缓存
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormatHolder = new ThreadLocal<>();

    /**
     * Each thread gets its own yyyy-MM-dd formatter, created on first use and kept for the
     * thread's lifetime, so callers must not hand the returned instance to other threads.
     */
    public static SimpleDateFormat getDateFormat() {
        SimpleDateFormat sdf = dateFormatHolder.get();
        if (sdf == null) {
            sdf = new SimpleDateFormat("yyyy-MM-dd");
            dateFormatHolder.set(sdf);
        }
        return sdf;
    }

    private static final ThreadLocal<SimpleDateFormat> datetimeFormatHolder = new ThreadLocal<>();

    /**
     * Uses the same per-thread scheme as getDateFormat with the pattern yyyy-MM-dd HH:mm:ss; the
     * two holders are independent.
     */
    public static SimpleDateFormat getDatetimeFormat() {
        SimpleDateFormat sdf = datetimeFormatHolder.get();
        if (sdf == null) {
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            datetimeFormatHolder.set(sdf);
        }
        return sdf;
    }


    /**
     * 表达式解析引擎
     */
    static AviatorEvaluatorInstance evaluator = AviatorEvaluator.newInstance();

    static {

        // 关闭跟踪日志
        evaluator.setOption(Options.TRACE_EVAL, false);
        // 浮点数统一解析为 BigDecimal
        evaluator.setOption(Options.ALWAYS_PARSE_FLOATING_POINT_NUMBER_INTO_DECIMAL, true);

        // 注册聚合函数
        Sum sum = new Sum();
        // Each function is registered under the name it reports and again under that name in upper
        // case, so an expression can call it in either spelling; a new function needs both calls
        // to behave like the others.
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

        Case case1 = new Case();
        evaluator.addFunction(case1);
        evaluator.addFunction(case1.getName().toUpperCase(), case1);


        DateFormat format = new DateFormat();
        evaluator.addFunction(format);
        evaluator.addFunction(format.getName().toUpperCase(), format);

        DayFormat dayformat = new DayFormat();
        evaluator.addFunction(dayformat);
        evaluator.addFunction(dayformat.getName().toUpperCase(), dayformat);

        HourFormat hourFormat = new HourFormat();
        evaluator.addFunction(hourFormat);
        evaluator.addFunction(hourFormat.getName().toUpperCase(), hourFormat);

        MonthFormat monthFormat = new MonthFormat();
        evaluator.addFunction(monthFormat);
        evaluator.addFunction(monthFormat.getName().toUpperCase(), monthFormat);

        TimeFormat timeFormat = new TimeFormat();
        evaluator.addFunction(timeFormat);
        evaluator.addFunction(timeFormat.getName().toUpperCase(), timeFormat);

        YearFormat yearFormat = new YearFormat();
        evaluator.addFunction(yearFormat);
        evaluator.addFunction(yearFormat.getName().toUpperCase(), yearFormat);

        RoundFormat round = new RoundFormat();
        evaluator.addFunction(round);
        evaluator.addFunction(round.getName().toUpperCase(), round);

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
        evaluator.addFunction(dateStrFun.getName().toUpperCase(), dateStrFun);
        // 自定义四则运算符
        evaluator.addOpFunction(OperatorType.DIV, new DivOperation());
        evaluator.addOpFunction(OperatorType.ADD,  new AddOperation());
        evaluator.addOpFunction(OperatorType.SUB, new SubOperation());
        evaluator.addOpFunction(OperatorType.MULT, new MultOperation());

        DateStr dateStr = new DateStr();
        evaluator.addFunction(dateStr);
        evaluator.addFunction(dateStr.getName().toUpperCase(), dateStr);

        // The lookup runs once, during class initialization; if no IJmExpressCustom bean exists or
        // getBean throws, the failure is logged at debug level and only the built-in functions are
        // available.
        try{
            // 存在 IJmExpressCustom 实现类时注册其自定义函数
            IJmExpressCustom expressCustom = ApiConvertUtil.getBean(IJmExpressCustom.class);
            if (expressCustom != null){
                expressCustom.addFunction(evaluator);
            }
        }catch (Exception e){
            logger.debug("未发现自定义函数 IJmExpressCustom 实现类 ~");
        }

    }

    /**
     * 渲染报表：即填充单元格的数据和样式，也就是求解单元格内容
     * 1. 提取需要渲染的公式表达式变量
     * 2. 按顺序进行计算，即求解
     *
     * @param result
     */
    public static void renderReport(Result<JimuReport> result) {

        JimuReport report = result.getResult();
        // Feature.OrderedField keeps the JSON keys in their input order, so the rewritten jsonStr
        // keeps that order and only its rows entry is replaced with the renderer's output.
        JSONObject jsonObj = JSON.parseObject(report.getJsonStr(), Feature.OrderedField);
        ReportRenderer reportRenderer = new ReportRenderer(jsonObj);
        jsonObj.put("rows", reportRenderer.getRows());
        report.setJsonStr(jsonObj.toJSONString());
        List<String> errorCellList = reportRenderer.getErrorCellList();
        // Failed cells do not stop rendering; their addresses are joined with commas into the
        // result message, and the message is left unchanged when there are none.
        if (errorCellList != null && errorCellList.size() > 0) {
            result.setMessage("表达式渲染错误的单元格：" + String.join(",", errorCellList));
        }

    }


    /**
     * Reads the expression, env and script flag from cellContext and writes the outcome back into
     * it, so callers inspect the context afterwards rather than a return value. A script is
     * compiled whole, while a plain expression first passes through normalizeFunctionCall. Both
     * are compiled with caching, so the same text is compiled only once by this engine.
     */
    public static void resolveCell( CellContext cellContext) {
        String expression = cellContext.getExpression();
        Map<String, Object> env = cellContext.getEnv();
        Expression compiledExp = null;
        boolean isScript = cellContext.isScript();
        if (isScript) {
            // If script compilation throws IOException, compiledExp stays null, so the cell is
            // neither resolved nor marked as an error.
            try {
                // 获取脚本表达式
                compiledExp = evaluator.compileScript(expression, true);
            } catch (IOException e) {
                // 脚本解析异常
                e.printStackTrace();
            }
        } else {
            // 单个函数参数为空时自动补nil
            String formatExpression = normalizeFunctionCall(expression);
            try {
                // 获取单个表达式
                compiledExp = evaluator.compile(formatExpression, true); // 开启缓存
            } catch (RuntimeException e) {
                // Splitting is chosen only when the cause's message contains this text; any other
                // compile failure marks the cell as an error and leaves it unresolved.
                String errMessage = "Method code too large!";
                if (errMessage.equals(e.getMessage())) {
                    logger.warn("表达式解析失败，原因：方法代码不能超过65536字节，请采用分页计算");
                }
                // 异常打包(原生异常)
                String nativeExcpMessage = ObjectUtil.isNotNull(e.getCause()) ? e.getCause().getMessage() : null;
                if (ObjectUtil.isNotNull((Object) nativeExcpMessage) && nativeExcpMessage.contains(errMessage)) {
                    // 表达式方法体过大，需要分解计算
                    sumFunctionValues(cellContext, formatExpression);
                }else{
                    // 标记为错误
                    cellContext.setError(true);
                }

            }
        }
        // 计算结果
        if (compiledExp != null) {
            // 1. 执行表达式，计算结果存放于此，
            Object result = compiledExp.execute(env);
            String content = "";
            // A null or empty result gives an empty value and content, because content starts as
            // "" and nothing below assigns it on this path.
            if(result == null || "".equals(result.toString())){
                cellContext.setVal("");
            }else{
                // A "NAN" text marks the cell as an error but is still stored as value and
                // content; only the decimal scaling below is skipped for it.
                if("NAN".equals(result.toString())){
                    // 是错误
                    cellContext.setError(true);
                }
                // Style functions return a Map: its text entry becomes the result, non-empty font
                // and background colours are applied, and colorLevel is set even when null.
                if (result instanceof Map) {
                    Map<String, Object> objResult = (Map) result;
                    result = (String) objResult.get(ExpressUtil.textKey);
                    String fontColor = (String) objResult.get(ExpressUtil.fontColorKey);
                    if (null != fontColor && !"".equals(fontColor)) {
                        cellContext.setColor(fontColor);
                    }
                    String backgroundColor = (String) objResult.get(ExpressUtil.backgroundColorKey);
                    if (null != backgroundColor && !"".equals(backgroundColor)) {
                        cellContext.setBackground(backgroundColor);
                    }
                    String colorLevel = (String) objResult.get(ExpressUtil.colorLevelKey);
                    cellContext.setStyleLevel(colorLevel);
                }
                // With decimal formatting, dp defaults to 2 and rounding is half-up: 3.456 gives
                // the content "3.46", stored as text, while dp 0 gives the long 3 with content
                // "3".
                if (cellContext.isDecimal() && !"NAN".equals(result.toString())) {
                    Integer dp = cellContext.getDecimalPlaces();
                    if(dp == null){
                        dp = 2;
                    }
                    BigDecimal bigDecimal = new BigDecimal(result.toString());
                    // BigDecimal.ROUND_HALF_UP 表示四舍五入
                    if( dp == 0){
                        BigDecimal scale = bigDecimal.setScale(dp, BigDecimal.ROUND_HALF_UP);
                        cellContext.setVal(scale.longValue());
                        content = scale.toString();
                    }else{
                        content = bigDecimal.setScale(dp, BigDecimal.ROUND_HALF_UP).toString();
                        cellContext.setVal(content);
                    }
                } else {
                    cellContext.setVal(result);
                    content = toStringOrEmpty(result);
                }
            }

            cellContext.setContent(content);
            cellContext.setResolve(true);
        }
    }

    /**
     * 方法代码过大时，拆分参数分段计算后再求和
     * 
     * @param cellContext
     * @param formatExpression
     */
    public static void sumFunctionValues(CellContext cellContext, String formatExpression) {
        // Handles one call with too many arguments to compile: sum(A1,...,A4500) is split on
        // commas into 4500 arguments, run as three calls of 2000, 2000 and 500 arguments, and
        // their results are added. The method name is the text before the first '(' and the
        // arguments lie between it and the last ')'.
        Map<String, Object> env = cellContext.getEnv();
        try {
            logger.info("方法参数env数值:{}", env);
            // 0. 获取方法名字
            String methodName = formatExpression.substring(0, formatExpression.indexOf('('));
            logger.info("方法名methodName:{}", methodName);
            // 1. 获取方法体字符串
            String methodArgument = formatExpression.substring(formatExpression.indexOf('(') + 1, formatExpression.lastIndexOf(')'));
            logger.info("方法参数arguments:{}", methodArgument);
            // 2. 拆解数组
            String[] elements = methodArgument.split(",");
            // 3. 设置子数组的最大元素个数
            int maxChunkSize = 2000;
            // 4. 初始容量为2
            List<Object> valueList = new ArrayList<>(2);
            // 5. 开始拆解函数，累加拆解后的值
            for (int i = 0; i < elements.length; i += maxChunkSize) {
                // 拆分方法体
                String[] chunk = Arrays.copyOfRange(elements, i, Math.min(i + maxChunkSize, elements.length));
                // 要计算的小方法
                String method = methodName + "(" + String.join(", ", chunk) + ")";
                logger.info("拆分后的小方法method:{}", method);
                // 计算小表达式
                Expression compiledExp = evaluator.compile(method, true);
                if (compiledExp != null) {
                    // 1. 执行表达式，计算结果存放于此，
                    Object obj = compiledExp.execute(env);
                    logger.info("表达式计算后的数值obj:{}", obj);
                    // 添加到集合中聚合
                    valueList.add(obj);
                }
            }

            logger.info("最终获取到的数据集合valueList：：{}", valueList);

            // 开始正式累加
            BigDecimal sum = BigDecimal.ZERO;
            Integer dp = 2;
            for (int i = 0; i < valueList.size(); i++) {
                Object obj = valueList.get(i);
                // A "NAN" chunk result marks the cell as an error and stops adding further chunks.
                if("NAN".equals(obj.toString())){
                    // 是错误
                    cellContext.setError(true);
                    break;
                }
                // 此时值已解析，需要处理数值问题
                if (obj instanceof Map) {
                    Map<String, Object> objResult = (Map) obj;
                    obj = (String) objResult.get(ExpressUtil.textKey);
                    String fontColor = (String) objResult.get(ExpressUtil.fontColorKey);
                    if (null != fontColor && !"".equals(fontColor)) {
                        cellContext.setColor(fontColor);
                    }
                    String backgroundColor = (String) objResult.get(ExpressUtil.backgroundColorKey);
                    if (null != backgroundColor && !"".equals(backgroundColor)) {
                        cellContext.setBackground(backgroundColor);
                    }
                    String colorLevel = (String) objResult.get(ExpressUtil.colorLevelKey);
                    cellContext.setStyleLevel(colorLevel);
                }
                // 1. 转换成BigDecimal数值
                BigDecimal tempVal = new BigDecimal(obj.toString());
                // 2. 处理小数位数问题
                if (cellContext.isDecimal()) {
                    // The cell's decimal places are read again for every chunk; an unset value
                    // means 2.
                    dp = ObjectUtil.defaultIfNull(cellContext.getDecimalPlaces(), 2);
                    if (dp == 0) {
                        tempVal = tempVal.setScale(dp, BigDecimal.ROUND_HALF_UP);
                    } else {
                        tempVal = tempVal.setScale(dp, BigDecimal.ROUND_HALF_UP);
                    }
                }
                // 3. 累加
                sum = tempVal.add(sum);
            }
            logger.info("最终获取到的数据求和值：：{}", sum);
            // dp keeps its initial 2 unless decimal formatting changed it, so a non-decimal cell
            // stores the BigDecimal sum and only a dp of 0 stores a long.
            if (dp == 0) {
                cellContext.setVal(sum.longValue());
            } else {
                // 累加后等于浮点数
                cellContext.setVal(sum);
            }
            if (cellContext.isDecimal()) {
                cellContext.setContent(sum.toString());
            } else {
                cellContext.setContent(toStringOrEmpty(sum));
            }
            cellContext.setResolve(true);
        } catch (RuntimeException e) {
            logger.error(e.getMessage(), e);
            // 内部执行异常
            cellContext.setError(true);
        }
    }


    private static String toStringOrEmpty(Object value) {
        if (value == null) {
            // 值为空不显示
            return "";
        }
        return value.toString();
    }

    /**
     * 忽略列或者行
     *
     * @param ext
     * @return
     */
    public static List<String> getIgnoreList(Map<String, Object> ext) {
        // Returns the ext "ignore" entry, cast unchecked to a list of strings, or null when it is
        // absent; element types are not checked until elements are read.
        List<String> ignoreList = null;
        Object tempIgnoreList = ext.get("ignore");
        if (tempIgnoreList != null) {
            ignoreList = (List<String>) tempIgnoreList;
        }
        return ignoreList;
    }

    /**
     * 保留小数位数
     *
     * @param ext
     * @return
     */
    public static Integer getDecimalScale(Map<String, Object> ext) {
        Integer decimalScale = null;
        // Accepts a number or numeric text, so 2 and "2" both give 2; other text throws
        // NumberFormatException, and a missing key gives null.
        Object tempDecimalScale = ext.get(decimalScaleKey);
        if (tempDecimalScale != null) {
            decimalScale = Integer.parseInt(tempDecimalScale.toString());
        }
        return decimalScale;
    }

    /**
     * 解决表达式函数处理， 常量字符串添加了双引号的问题
     *
     * @param arg
     * @param env
     * @return
     */
    public static String getArgString(AviatorObject arg, Map<String, Object> env) {
        // String arguments come back without quotes, nil and a null Java value give "", a JavaType
        // argument is looked up through env, and other types are read as numbers, so 3 becomes
        // "3".
        String val;
        AviatorType aviatorType = arg.getAviatorType();
        if (AviatorType.JavaType == aviatorType) {
            Object javaObject = FunctionUtils.getJavaObject(arg, env);
            if (null == javaObject) {
                return "";
            }
            val = javaObject.toString();
        } else if (AviatorType.String == aviatorType) {
            val = FunctionUtils.getStringValue(arg, env);
        } else if (AviatorType.Nil == aviatorType) {
            val = "";
        } else {
            val = FunctionUtils.getNumberValue(arg, env).toString();
        }

        return val;
    }

    /**
     * 是否为单元格地址
     *
     * @param token
     * @return
     */
    public static boolean isCellAddress(String token) {
        // The whole token must match the pattern from RegexPatterns, not just a part of it.
        if (!RegexPatterns.cellAddressPattern.matcher(token).matches()) {
            return false;
        }
        return true;
    }

    /**
     * 是否为范围地址
     *
     * @param token
     * @return
     */
    public static boolean isRangeAddress(String token) {

        // Like isCellAddress, this requires a full match, here against the separate range pattern.
        if (RegexPatterns.rangeAddressPattern.matcher(token).matches()) {
            return true;
        }
        return false;
    }


    /**
     * 责任链模式（表达式解析）
     *
     * @return
     */
    public static CellContext parseCell(String sheet, String address, String value) {

        // Handlers are linked in the order dispatch, general, constant, formula, operator, text,
        // numeric, default, and rendering starts at the dispatch handler; a new handler takes part
        // only once it is linked into this chain.
        CellContext cellContext = new CellContext(sheet, address, value);

        CellSupport dispatchSupport = new DispatchSupport();
        CellSupport generalSupport = new GeneralSupport();
        CellSupport constantSupport = new ConstantSupport();
        CellSupport formulaSupport = new FormulaSupport();
        CellSupport operatorSupport = new OperatorSupport();
        CellSupport textSupport = new TextSupport();
        CellSupport numericSupport = new NumericSupport();
        DefaultSupport defaultSupport = new DefaultSupport();

        dispatchSupport.setNextSupport(generalSupport);
        generalSupport.setNextSupport(constantSupport);
        constantSupport.setNextSupport(formulaSupport);
        formulaSupport.setNextSupport(operatorSupport);
        operatorSupport.setNextSupport(textSupport);
        textSupport.setNextSupport(numericSupport);
        numericSupport.setNextSupport(defaultSupport);

        dispatchSupport.render(cellContext);

        // When no handler set an expression, a value starting with "=" gets the text after that
        // "=", so "=A1+B1" gives "A1+B1".
        if (cellContext.getExpression() == null) {
            if (value.startsWith("=")) {
                cellContext.setExpression(value.replaceFirst("=", ""));
            }
        }

        return cellContext;
    }

    /**
     * 列字符转化为数字
     *
     * @param s
     * @return
     */
    public static int columnToNumber(String s) {

        // Expects upper-case letters A–Z, each worth its character code minus 64, read in base 26:
        // "AB" gives 1×26 + 2 = 28.
        int len = s.length();
        int result = 0;
        for (int i = 0, index = len - 1; i < len; i++, index--) {
            result += (s.charAt(i) - 64) * Math.pow(26, index);
        }

        return result;
    }

    /**
     * 列数字转化为字符
     *
     * @param n
     * @return
     */
    public static String numberToColumn(int n) {

        String colstr = "";

        // Zero gives an empty string. Below 26 the letter is chr(n+64), so 1 gives "A". A
        // remainder of 0 becomes Z with a recursive prefix: 52 gives numberToColumn(1) + "Z" =
        // "AZ" and 26 gives "Z". Otherwise two letters are built, so 28 gives "AB".
        if (n == 0) return colstr;

        int a = n / 26;
        int b = n % 26;

        if (a == 0) { // 1-26 A-Z
            colstr = String.valueOf((char) (b + 64));
        } else if (a > 0) {
            if (b == 0) { // 51=AY 52=AZ  53=BA
                colstr = numberToColumn((n - 26) / 26) + "Z";
            } else {
                colstr = String.valueOf((char) (a + 64)) + String.valueOf((char) (b + 64));
            }
        }
        return colstr;
    }

    /**
     * 规范化函数调用参数，单个函数参数为空时自动补nil
     *
     * @param expression
     * @return
     */
    public static String normalizeFunctionCall(String expression) {

        // Only a whole expression of letters followed by one outer pair of parentheses matches;
        // anything else, including names with digits, is returned unchanged.
        String regex = "^([a-zA-Z]+)\\((.*)\\)$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(expression);
        if (matcher.find()) {
            String fnName = matcher.group(1);
            String fnArgumentExpr = matcher.group(2);
            if (fnArgumentExpr.length() > 0) {
                // Commas inside nested calls or strings are split on too, but non-blank pieces are
                // rejoined verbatim, so only blank pieces change: sum(A1,,A3) becomes
                // sum(A1,nil,A3). String.split drops trailing empty pieces, so sum(A1,) becomes
                // sum(A1).
                String[] fnArgumentExprs = fnArgumentExpr.split(",");
                List<String> list = new ArrayList<String>();
                for (String str : fnArgumentExprs) {
                    if (str.trim().length() == 0) {
                        list.add("nil");
                    } else {
                        list.add(str);
                    }
                }
                fnArgumentExpr = String.join(",", list);
                return fnName + "(" + fnArgumentExpr + ")";
            } else {
                return fnName + "()";
            }
        }
        return expression;
    }

    /**
     * 表达式函数名小写处理
     *
     * @param expression
     * @return
     */
    public static String lowerFunctionName(String expression) {

        // Only the leading function name is lower-cased, so SUM(A1) gives sum(A1) while arguments
        // and nested names keep their case.
        String regex = "^([a-zA-Z]+)(\\(.*\\))$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(expression);
        if (matcher.find()) {
            String name = matcher.group(1);
            String body = matcher.group(2);
            expression = name.toLowerCase() + body;
        }

        return expression;
    }


    /**
     * 处理封装参数
     *
     * @param value
     * @param cellType
     * @param params
     */
    public static String resolveSplitValue(String value, Integer cellType, Map<String, Object> params) {
        // Null and empty values give "" before any splitting.
        if (value == null || "".equals(value)) {
            return "";
        }
        // When the cell type equals CommonConstants.typeTwo, the value is split on "|" into a
        // field part and a second part, each resolved separately, and later parts are dropped:
        // "#{a}|#{b}|x" with a=1 and b=2 gives "1|2".
        if (cellType != null && CommonConstants.typeTwo.equals(cellType)) {
            String[] values = value.split("\\|");
            String fieldValue = "";
            String currencyValue = "";
            if (values.length > 0) {
                fieldValue = resolveValue(values[0].trim(), params);
            }
            if (values.length > 1) {
                currencyValue = resolveValue(values[1].trim(), params);
            }
            return fieldValue + "|" + currencyValue;
        }
        return resolveValue(value, params);
    }


    /**
     * 处理参数值
     *
     * @param value
     * @param params
     * @return
     */
    public static String resolveValue(String value, Map<String, Object> params) {
        if (value == null) {
            return value;
        }
        value = value.trim();
        // A leading "=" evaluates the rest with an empty env, so variables in it receive no values
        // from params; "=" alone is returned unchanged.
        if (value.startsWith("=")) {
            // 此方式是计算结果
            String exprValue = value.substring(1);
            if (ObjectUtil.isEmpty((Object) exprValue)) {
                // 是个空值，原样返回
                return value;
            }
            // 计算结果
            Expression compiledExp = evaluator.compile(exprValue, true);
            Object result = compiledExp.execute(new HashMap<String, Object>(5));
            return result.toString();
        } else {
            // 参数已经替换后--- 此方式是合并单元格的含义（和忽略取数据）
            if (value.startsWith("#") && params != null) {
                String paramKey = value.substring(2, value.length() - 1);
                if (params.get(paramKey) != null) {
                    return params.get(paramKey).toString();
                }
            }
        }
        return value;
    }

}
