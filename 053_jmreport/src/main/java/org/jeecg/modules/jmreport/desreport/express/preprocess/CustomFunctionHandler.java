/*
 * Recognises calls to built-in or registered custom functions that take several arguments, and
 * collects the cell references among those arguments. At startup loadCustomFunctionNames fills the
 * static customFunctionNames list from Spring beans annotated with CustomExpress. process checks
 * the text against the built-in and custom names together. On a match it sets the expression to
 * the text without its leading '=' and stores the cell references as env keys. Text with no
 * matching name, no comma or no cell reference goes on to the next handler.
 */
package org.jeecg.modules.jmreport.desreport.express.preprocess;

import javax.annotation.PostConstruct;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jeecg.modules.jmreport.common.util.OkConvertUtils;
import org.jeecg.modules.jmreport.desreport.express.Script;
import org.jeecg.modules.jmreport.desreport.express.handler.ExpressHandler;
import org.jeecg.modules.jmreport.desreport.express.enhance.annotation.CustomExpress;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

/**
 * 自定义函数处理器
 *
 */
@Component("cellMoreArgumentSupport")
public class CustomFunctionHandler extends ExpressHandler {

	@Autowired
	private ApplicationContext applicationContext;

	/**
	 * Static, so every instance shares it; it is written after bean construction and read on each
	 * process call.
	 */
	public static List<String> customFunctionNames = new ArrayList<>(5);
	/**
	 * 内置函数名
	 */
	public static final String[] BUILTIN_FUNCTION_NAMES = {"VAILD", "vaild", "concat", "color", "CONCAT", "COLOR", "ceil", "CEIL", "floor", "FLOOR", "round", "ROUND", "cnmoney", "CNMONEY", "date_str", "DATE_STR", "fontbold", "FONTBOLD", "rowfontbold", "ROWFONTBOLD", "iferror", "IFERROR"};

	@Override
	public void process(Script script) {
		boolean flag = false;
		String text = script.getText();
		List<String> expList = new ArrayList<>();
		expList.addAll(Arrays.asList(BUILTIN_FUNCTION_NAMES));
		if(customFunctionNames != null && customFunctionNames.size() > 0){
			expList.addAll(customFunctionNames);
		}
		for (String keyword : expList) {
			// A plain substring test, not tied to the call itself. The loop has no break, so every
			// keyword found is handled, and a later one that yields cell references replaces the
			// env set by an earlier one.
			if(text.contains(keyword) && text.contains(",")){
				String expression = text.replace("=" + keyword + "(", "").replace(")", "");
				script.setExpression(text.replaceFirst("^\\s*=",""));
				String[] split = expression.split(",");
				Map<String, Object> env = new HashMap<>(5);
				String letter = "^[A-Z]+[0-9]+$";
				Pattern pattern = Pattern.compile(letter);
				// E.g. =concat(A1,B2+C3) splits into A1 and B2+C3; the arithmetic piece is split
				// again, so env gets A1, B2 and C3, each mapped to an empty string. Only pieces
				// that are wholly upper-case letters followed by digits count.
				for (String data : split) {
					Pattern opPattern = Pattern.compile("[\\+\\-\\*\\/]");
					Matcher opMatcher = opPattern.matcher(data);
					if(opMatcher.find()){
						String[] parts = data.split("[\\+\\-\\*\\/]");
						for(String part : parts){
							Matcher matcher = pattern.matcher(part.trim());
							if(matcher.find()){
								String arg = matcher.group(0);
								env.put(arg, "");
							}
						}
					}else{
						Matcher matcher = pattern.matcher(data.trim());
						if(matcher.find()) {
							String arg = matcher.group(0);
							env.put(arg, "");
						}
					}
				}
				if (OkConvertUtils.isNotEmpty(env)) {
					flag = true;
					script.setEnv(env);
				}
			}
		}
		script.setInit(flag);
		if (!flag && next != null) {
			next.process(script);
		}
	}

	// 获取自定义函数名
	@PostConstruct
	public void loadCustomFunctionNames(){
		Map<String, Object> beanMap = applicationContext.getBeansWithAnnotation(CustomExpress.class);
		for(Object bean : beanMap.values()){
			Class clazz = bean.getClass();
			Method[] declaredMethods = clazz.getDeclaredMethods();
			for(Method declaredMethod : declaredMethods){
				// Each declared method named getName, in any letter case, is invoked with no
				// arguments; a non-null result is added as text unless the list already holds it.
				if(declaredMethod.getName().equalsIgnoreCase("getName")){
					Object result = ReflectionUtils.invokeMethod(declaredMethod, bean);
					if(result != null && !customFunctionNames.contains(result)){
						customFunctionNames.add(result.toString());
					}
				}
			}
		}
	}
}
