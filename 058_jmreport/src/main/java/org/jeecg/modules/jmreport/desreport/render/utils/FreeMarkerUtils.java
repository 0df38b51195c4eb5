/*
 * Renders FreeMarker templates for reports. getTemplate builds a fresh configuration for
 * class-path templates; renderJson turns the output into a normalised JSON string, and
 * renderToFile streams it to a file. renderTemplate parses template text held in a string,
 * registers func, i18n and i18nBundle as shared variables, and adds jeecg, isNotEmpty and
 * DaoFormat to the data model before processing. escapeOnce and its private helpers escape quotes,
 * backslashes and line breaks through nested lists and maps. The only state is the static
 * JimuI18nUtils reference, which is fetched from the Spring context and reused.
 */
package org.jeecg.modules.jmreport.desreport.render.utils;

import com.alibaba.fastjson.JSONObject;

import freemarker.core.TemplateClassResolver;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.desreport.render.method.FreemarkerMethod;
import org.jeecg.modules.jmreport.desreport.render.method.FunctionMethod;
import org.jeecg.modules.jmreport.desreport.render.method.MessageBundleResolver;
import org.jeecg.modules.jmreport.desreport.render.method.MessageResolver;
import org.jeecg.modules.jmreport.desreport.render.method.NotEmptyMethod;
import org.jeecgframework.minidao.util.SimpleFormat;
import org.springframework.util.CollectionUtils;
import org.springframework.util.LinkedCaseInsensitiveMap;

/**
 * 报表模板配置类，基于FreeMarker
 */
@Slf4j
public class FreeMarkerUtils {
    /**
     * Filled by renderTemplate on the first lookup that succeeds and shared by every later call.
     * It stays null while lookups fail, so each call tries again.
     */
    private static JimuI18nUtils i18nUtils;

    /**
     * 根据模板名称和根路径加载
     *
     * @param templateName 模板路径
     * @param dir          根路径
     * @return 模板
     * @throws IOException 加载模板出错
     */
    public Template getTemplate(String templateName, String dir) throws IOException {
        //加载配置文件和资源文件
        Configuration cfg = new Configuration(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);
        //设置numberFormat,取消使用，结果显示中的逗号
        cfg.setNumberFormat("#.##########");

        //此处需要加载一个路径
        cfg.setClassForTemplateLoading(this.getClass(), dir);
        // A new Configuration is built on every call, so no template cache carries over between
        // calls. The number format set above has no grouping and up to ten decimals, so 1234567.5
        // prints as 1234567.5, not 1,234,567.5.
        cfg.setDefaultEncoding("UTF-8");
        // Classic-compatible mode renders null or missing values as empty text instead of failing.
        // The SAFER_RESOLVER set next limits which classes the ?new built-in may instantiate.
        cfg.setClassicCompatible(true);
        //设置解析类,允许安全的方法访问
        cfg.setNewBuiltinClassResolver(TemplateClassResolver.SAFER_RESOLVER);
        return cfg.getTemplate(templateName);
    }

    /**
     * 根据模板路径和模板名称返回文本
     *
     * @param dir          路径
     * @param templateName 模板名称
     * @param rootMap      输入参数
     * @return String 根据模板转化的字符串
     * @throws TemplateException 找到模板，执行转化出错
     * @throws IOException       输入流获取出错
     */
    public String renderJson(String dir, String templateName,
                             Map<String, Object> rootMap) throws TemplateException, IOException {
        StringWriter stringWriter = new StringWriter();
        this.getTemplate(templateName, dir).process(rootMap, stringWriter);
        String jsonStr = stringWriter.toString();
        // The template output must be a JSON object. Parsing and re-serialising drops the
        // template's layout whitespace, and text that is not valid JSON makes parseObject throw.
        JSONObject returnData = JSONObject.parseObject(jsonStr);
        return returnData.toString();
    }

    /**
     * 根据模板路径和模板名称输出文本到文件
     *
     * @param dir          路径
     * @param templateName 模板名称
     * @param rootMap      输入参数
     * @param out          输出文件
     * @throws TemplateException 找到模板，执行转化出错
     * @throws IOException       输入流获取出错
     */
    public void renderToFile(String dir, String templateName,
                             Map<String, Object> rootMap, File out) throws TemplateException, IOException {
        // Output is UTF-8. The buffered writer writes its last data when closed, so the file is
        // complete only after close returns.
        Writer writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(out), "UTF-8"));
        this.getTemplate(templateName, dir).process(rootMap, writer);
        if (null != writer) {
            writer.close();
        }
    }

    /**
     * 返回模板转换结果
     *
     * @param value 模板内容
     * @param map   数据
     * @return 结果
     */
    @SuppressWarnings("all")
    public static String renderTemplate(String value, Map<String, Object> map) {
        // Null template text yields null, and map is left untouched.
        if (value == null) {
            return null;
        }
        StringWriter out = null;
        // A fresh Configuration is built per call; its number format allows nine decimals, one
        // fewer than getTemplate.
        Configuration config = new Configuration(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);
        //设置numberFormat,取消使用，结果显示中的逗号
        config.setNumberFormat("#.#########");
        config.setSharedVariable("func", new FunctionMethod());
        try {
            // If the Spring lookup throws, i18n is bound to a MessageResolver without utilities,
            // which returns the default text or the code.
            if(null == i18nUtils){
                i18nUtils = JimuSpringContextUtils.getBean("jimuI18nUtils", JimuI18nUtils.class);
            }
            config.setSharedVariable("i18n", new MessageResolver(i18nUtils));
        } catch (Exception e) {
            config.setSharedVariable("i18n", new MessageResolver(null));
        }
        config.setSharedVariable("i18nBundle", new MessageBundleResolver());
        // Only top-level JSONObject values are scanned. Their String fields that contain a
        // backslash are rewritten by fixEscapes in place, so the caller's objects change too.
        if (null != map && !CollectionUtils.isEmpty(map)) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                //参数里含“\”的值进行转译
                Object val = entry.getValue();
                if(val instanceof JSONObject){
                    JSONObject jsonObj = (JSONObject) val;
                    Set<String> keySet = jsonObj.keySet();
                    for (String k : keySet) {
                        Object uVal = jsonObj.get(k);
                        if(uVal instanceof String){
                            if(uVal.toString().contains("\\")){
                                String strVal = fixEscapes(uVal.toString());
                                jsonObj.put(k, strVal);
                            }
                        }
                    }
                    entry.setValue(jsonObj);
                }
            }
        }
        // When a map is given, the helpers are put into the caller's own map, so it still holds
        // the jeecg, isNotEmpty and DaoFormat entries after the call.
        if (map == null) {
            map = new HashMap<>();
        }
        //把工具类放到模板里面
        map.put("jeecg", new FreemarkerMethod());
        map.put("isNotEmpty", new NotEmptyMethod());
        map.put("DaoFormat", new SimpleFormat());

        config.setClassicCompatible(true);
        config.setNewBuiltinClassResolver(TemplateClassResolver.SAFER_RESOLVER);
        out = new StringWriter();

        try {
            // Errors are printed, not thrown, and whatever out holds at that point is returned; a
            // template that fails to parse gives an empty string.
            Template tp = new Template("template", new StringReader(value), config);
            tp.process(map, out);
        } catch (TemplateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out.toString();
    }

    /**
     * 特殊字符转译（转译一次）
     *
     * @param data
     * @return java.lang.Object
     */
    public static Object escapeOnce(Object data) {
        // Escapes a single time and returns the input object itself when nothing needs escaping.
        return escape(data, 1);
    }

    /**
     * 根据次数转译字符串中的特殊字符
     *
     * @param v
     * @param count
     * @return java.lang.Object
     */
    private static Object escape(Object v, int count) {
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled again. Example: with count 1, a"b becomes a\"b; with count 2, a second pass
        // turns that into a\\\"b.
        if (v instanceof String) {
            String s = (String) v;
            if (s.indexOf('\"') >= 0 || s.indexOf('\\') >= 0
                    || s.indexOf('\n') >= 0 || s.indexOf('\r') >= 0) {
                for (int i = 0; i < count; i++) {
                    s = s.replace("\\", "\\\\").replace("\"", "\\\"")
                            .replace("\n", "\\n").replace("\r", "\\r");
                }
                return s;
            }
            return v;
        } else if (v instanceof List) {
            // A list is copied only when an element changes, compared by identity, so an unchanged
            // list comes back as the same object.
            List<?> list = (List<?>) v;
            List<Object> result = null;
            for (int i = 0, len = list.size(); i < len; i++) {
                Object item = list.get(i);
                Object newItem = escape(item, count);
                if (newItem != item) {
                    if (result == null) {
                        result = new ArrayList<Object>(list);
                    }
                    result.set(i, newItem);
                }
            }
            return result != null ? result : v;
        } else if (v instanceof Map) {
            // Maps follow the same copy-on-change rule; keys in the copy become strings through
            // String.valueOf.
            Map<?, ?> map = (Map<?, ?>) v;
            Map<String, Object> result = null;
            Set<?> entries = map.entrySet();
            for (Object obj : entries) {
                Map.Entry<?, ?> e = (Map.Entry<?, ?>) obj;
                Object item = e.getValue();
                Object newItem = escape(item, count);
                if (newItem != item) {
                    if (result == null) {
                        result = copyMap(map);
                    }
                    result.put(String.valueOf(e.getKey()), newItem);
                }
            }
            return result != null ? result : v;
        } else {
            return v;
        }
    }

    /**
     * 复制map，LinkedCaseInsensitiveMap类型单独处理
     *
     * @param m
     * @return java.util.Map<java.lang.String, java.lang.Object>
     */
    private static Map<String, Object> copyMap(Map<?, ?> m) {
        // A LinkedCaseInsensitiveMap is cloned so key lookup stays case-insensitive; any other map
        // goes into a LinkedHashMap, which keeps its iteration order.
        if (m instanceof LinkedCaseInsensitiveMap) {
            return ((LinkedCaseInsensitiveMap<Object>) m).clone();
        } else {
            return new LinkedHashMap<String, Object>((Map<String, Object>) m);
        }
    }

    /**
     * fix string in templet
     *
     * @param value
     * @return
     */
    private static String fixEscapes(String value) {
        // Doubles every backslash, then restores a single backslash before n and before a double
        // quote. Example: c:\dir becomes c:\\dir, while a literal \n and \"hi\" keep their text.
        value = value.replace("\\", "\\\\");
        value = value.replace("\\\\n", "\\n");
        value = value.replaceAll("\\\\\"", "\"");
        return value;
    }

    /**
     * Demo that renders test.json from the class-path template folder with three sample users
     * under userList and prints the JSON.
     */
    public static void main(String[] args) {
        //返回json
        FreeMarkerUtils freeMarkerUtils = new FreeMarkerUtils();
        Map<String, Object> rootMap = new HashMap<>(5);
        List<Map<String, String>> users = new ArrayList<>();
        Map<String, String> user1 = new HashMap<>(5);
        user1.put("name", "张三");
        user1.put("sex", "男");
        user1.put("age", "20");
        user1.put("education", "本科");
        user1.put("department", "技术部");
        users.add(user1);
        Map<String, String> user2 = new HashMap<>(5);
        user2.put("name", "李四");
        user2.put("sex", "女");
        user2.put("age", "20");
        user2.put("education", "本科");
        user2.put("department", "市场部");
        users.add(user2);
        Map<String, String> user3 = new HashMap<>(5);
        user3.put("name", "大哥");
        user3.put("sex", "女");
        user3.put("age", "20");
        user3.put("education", "本科");
        user3.put("department", "市场部");
        users.add(user3);
        //根据department分组
        Map<Object, List<Map<String, String>>> collect = users.stream().collect(Collectors.groupingBy(user -> user.get("department")));
        rootMap.put("userList", users);
        try {
            String result = freeMarkerUtils.renderJson("/templates/jmreport/desreport/template/excel/", "test.json", rootMap);
            System.out.println(result);
        } catch (TemplateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
