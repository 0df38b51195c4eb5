/*
 * Binds the cell references used as arguments of multi-argument functions, as one link in a chain
 * of handlers. bindArguments checks the cell text against the built-in function names and the
 * names gathered in the static extraNames list. On a match it stores the expression without its
 * leading equals sign and fills a fresh env with each referenced cell, such as F9, mapped to an
 * empty value. A script that ends up unbound goes to the next handler. loadCustomNames fills
 * extraNames after the bean is constructed, so custom names are matched only once it has run.
 */
package org.jeecg.modules.jmreport.desreport.express.handler.cell;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.express.Script;
import org.jeecg.modules.jmreport.desreport.express.handler.ExpressHandler;
import org.jeecg.modules.jmreport.desreport.express.enhance.annotation.CustomExpress;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

@Component("cellMoreArgumentSupport")
public class CellMoreArgumentSupport extends ExpressHandler {

    @Autowired
    private ApplicationContext applicationContext;

    public static List<String> extraNames = new ArrayList<>(5);

    /**
     * Upper- and lower-case forms are both listed because the match below is a case-sensitive
     * substring test.
     */
    public final static String[] builtinNames = {"VAILD", "vaild", "concat", "color",
            "CONCAT", "COLOR","ceil","CEIL","floor","FLOOR","round","ROUND","cnmoney","CNMONEY",
            "date_str","DATE_STR","fontbold","FONTBOLD","rowfontbold","ROWFONTBOLD","iferror","IFERROR"};

    @Override
    public void bindArguments(Script script) {
        boolean binded = false;
        //判断语法中是否包含了函数
        String text = script.getText();
        List expList=new ArrayList();
        expList.addAll(Arrays.asList(builtinNames));
        if(extraNames!=null && extraNames.size()>0){
            expList.addAll(extraNames);
        }
        for (String exp : (List<String>) expList) {
            // The loop does not stop at the first hit, so a later name also found in the text
            // replaces the expression and env set by an earlier one. Text without a comma is never
            // bound here.
            if (text.contains(exp) && text.contains(",")) {
                // For =concat(A1,B2+C3) this gives A1,B2+C3, because the call prefix and every
                // closing bracket are removed.
                String varibles = text.replace("=" + exp + "(", "").replace(")", "");
                script.setExpression(text.replaceFirst("^\\s*=",""));
                //多个参数
                String[] args = varibles.split(",");
                Map<String, Object> env = new HashMap<>(5);
                // The whole trimmed token must be upper-case letters followed by digits, so A1
                // binds but a constant such as 10 or a lower-case a1 does not.
                String letter = "^[A-Z]+[0-9]+$";
                Pattern pattern = Pattern.compile(letter);
                for (String arg : args) {
                    //判断是否是运算表达式,只有一个字母是不算计算表达式，如F9
                    Pattern opRegex = Pattern.compile("[\\+\\-\\*\\/]");
                    Matcher matcher = opRegex.matcher(arg);
                    // An argument containing an arithmetic operator is split into operands, so
                    // B2+C3 binds both B2 and C3, giving env keys A1, B2 and C3 in the example
                    // above.
                    if (matcher.find()) {
                        String[] splits = arg.split("[\\+\\-\\*\\/]");
                        for (String split : splits) {
                            matcher = pattern.matcher(split.trim());
                            if (matcher.find()) {
                                //所有参数都放入env，key为字母，值为空
                                String match = matcher.group(0);
                                env.put(match, "");
                            }
                        }
                    } else {
                        matcher = pattern.matcher(arg.trim());
                        if (matcher.find()) {
                            //所有参数都放入env，key为字母，值为空
                            String match = matcher.group(0);
                            env.put(match, "");
                        }
                    }
                }
                if(OkConvertUtils.isNotEmpty(env)){
                    binded=true;
                    script.setEnv(env);
                }
            }
        }
        // init records whether this handler bound anything, and only unbound scripts are passed
        // on.
        script.setInit(binded);
        if (!binded && next != null) {
            next.bindArguments(script);
        }
    }

    @PostConstruct
    public void loadCustomNames() {
        Map<String, Object> beanMaps = applicationContext.getBeansWithAnnotation(CustomExpress.class);
        Iterator<String> iterator = beanMaps.keySet().iterator();
        while (iterator.hasNext()) {
            Object bean = beanMaps.get(iterator.next());
            Class clazz = bean.getClass();
            Method[] methods = clazz.getDeclaredMethods();
            for (Method method : methods) {
                //如果存在getName方法，则调用它获取自定义函数名
                if (method.getName().equalsIgnoreCase("getName")) {
                    Object invoke = ReflectionUtils.invokeMethod(method, bean);
                    if (invoke != null && !extraNames.contains(invoke)) {
                        extraNames.add(invoke.toString());
                    }
                }
            }
        }

    }

}
