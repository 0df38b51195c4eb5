/*
 * Renders FreeMarker templates in two ways. Instance methods load a named template from the
 * classpath and write it to a JSON string or a UTF-8 file. The static renderString compiles
 * template text directly with a fresh Configuration: it adds the "func" and "i18n" shared
 * variables, normalizes backslashes in JSONObject model values, and puts helper objects into the
 * model before processing. Both ways use classic compatible mode and the SAFER_RESOLVER class
 * resolver.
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
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.common.util.JimuI18nUtils;
import org.jeecg.modules.jmreport.common.util.JimuSpringContextUtils;
import org.jeecg.modules.jmreport.desreport.render.method.FreemarkerMethod;
import org.jeecg.modules.jmreport.desreport.render.method.FunctionMethod;
import org.jeecg.modules.jmreport.desreport.render.method.MessageResolver;
import org.jeecg.modules.jmreport.desreport.render.method.NotEmptyMethod;
import org.jeecgframework.minidao.util.SimpleFormat;
import org.springframework.util.CollectionUtils;

/**
 * <p>
 * 描述：表单模板解析
 */
@Slf4j
public class FreeMarkerUtils {

    /**
     * Cached on the first renderString call that finds the bean; if the lookup fails, i18n gets a
     * resolver built with null.
     */
    private static JimuI18nUtils i18nUtils;

    public Template getTemplate(String name, String pathPrefix) throws IOException {
        //通过Freemaker的Configuration读取相应的模板文件
        Configuration cfg = new Configuration(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);
        //设置数字格式，不然会有 , 9,999
        cfg.setNumberFormat("#.##########");
        //指定加载模板所在的类路径
        cfg.setClassForTemplateLoading(this.getClass(), pathPrefix);
        cfg.setDefaultEncoding("UTF-8");
        // Classic compatible mode renders null or missing values as empty text instead of failing,
        // and SAFER_RESOLVER limits which classes the ?new built-in may create.
        cfg.setClassicCompatible(true);
        cfg.setNewBuiltinClassResolver(TemplateClassResolver.SAFER_RESOLVER);

        Template temp = cfg.getTemplate(name);
        return temp;
    }

    public String processToJson(String pathPrefix, String name, Map<String,Object> rootMap) throws TemplateException, IOException {
        StringWriter writer = new StringWriter();
        getTemplate(name, pathPrefix).process(rootMap, writer);
        String jsonStr = writer.toString();
        //可选操作，去除json空白字符
        JSONObject returnData = JSONObject.parseObject(jsonStr);
        return returnData.toString();
    }

    public void processToFile(String pathPrefix, String name,Map<String,Object> rootMap, File file) throws TemplateException, IOException {
        Writer out =null;
        out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
        getTemplate(name, pathPrefix).process(rootMap, out);
        // The writer is closed only after processing succeeds.
        if(null!=out) out.close();
    }


    /**
     * 这里测试的时候使用
     * ${user.name}
     * ${user.education}
     * ${user.department}
     * <#list userList?keys as key>
     *     ${key}<br />
     *     <#list userList[key] as user1>
     *         ${user1.name}<br/>
     *     </#list>
     * </#list>
     */
    public static void main(String[] args) {
        // Renders test.json from the classpath folder with a userList of three user maps and
        // prints the JSON.
        FreeMarkerUtils freeMarkerUtils = new FreeMarkerUtils();
        Map map = new HashMap(5);

        List list2 = new ArrayList();
        Map user1 = new HashMap(5);
        user1.put("name", "张三");
        user1.put("sex", "男");
        user1.put("age", "20");
        user1.put("education", "本科");
        user1.put("department", "技术部");
        list2.add(user1);
        Map user2 = new HashMap(5);
        user2.put("name", "李四");
        user2.put("sex", "女");
        user2.put("age", "20");
        user2.put("education", "本科");
        user2.put("department", "市场部");
        list2.add(user2);
        Map user3 = new HashMap(5);
        user3.put("name", "大哥");
        user3.put("sex", "女");
        user3.put("age", "20");
        user3.put("education", "本科");
        user3.put("department", "市场部");
        list2.add(user3);
        Map collect = (Map) list2.stream().collect(Collectors.groupingBy(e -> ((Map) e).get("department")));
        map.put("userList", list2);
        try {
            String content = freeMarkerUtils.processToJson("/templates/jmreport/desreport/template/excel/", "test.json", map);
            System.out.println(content);
        } catch (TemplateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 渲染字符串模板
     *
     * @param templateText String
     * @param model Map
     * @return String
     */
    public static String renderString(String templateText, Map<String, Object> model) {
        // Null text gives null, and a null model is replaced by an empty map further down.
        if (templateText == null) {
            return null;
        }
        StringWriter result = new StringWriter();

        Configuration freemarkerCfg =
                new Configuration(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);
        freemarkerCfg.setNumberFormat("#.#########");

        freemarkerCfg.setSharedVariable("func", new FunctionMethod());

        //加载国际化资源
        try {
            // The i18n lookup goes through the Spring context; any exception there falls back to a
            // MessageResolver with no i18n utils.
            if (null == i18nUtils) {
                i18nUtils = JimuSpringContextUtils.getBean("jimuI18nUtils", JimuI18nUtils.class);
            }
            freemarkerCfg.setSharedVariable("i18n", new MessageResolver(i18nUtils));
        }catch (Exception exception){
            freemarkerCfg.setSharedVariable("i18n", new MessageResolver(null));
        }
        if (null != model && !CollectionUtils.isEmpty(model)) {
            for(Map.Entry<String, Object> entry : model.entrySet()) {
                Object value = entry.getValue();
                // String fields with a backslash in JSONObject values are rewritten in place, so
                // the caller's object changes too.
                if (value instanceof com.alibaba.fastjson.JSONObject) {
                    //可能整个值都是字符串拼接的，所以全部检查一遍
                    JSONObject jsonObject = (JSONObject) value;
                    String slashValue;
                    for (String key : jsonObject.keySet()) {
                        Object objectValue = jsonObject.get(key);
                        if (objectValue instanceof String && objectValue.toString().contains("\\")) {
                            slashValue = normalizeEscapes(objectValue.toString());
                            jsonObject.put(key, slashValue);
                        }
                    }
                    //把修改的值放到model中
                    entry.setValue(jsonObject);
                }
            }
        }
        if (model == null) {
            model = new HashMap<>();
        }
        // These helpers are added to the given map itself, replacing any entries under the same
        // names.
        model.put("jeecg", new FreemarkerMethod());
        model.put("isNotEmpty", new NotEmptyMethod());
        model.put("DaoFormat", new SimpleFormat());
        freemarkerCfg.setClassicCompatible(true);
        freemarkerCfg.setNewBuiltinClassResolver(TemplateClassResolver.SAFER_RESOLVER);
        try {
            Template template =
                    new Template("template", new StringReader(templateText), freemarkerCfg);
            template.process(model, result);
        } catch (TemplateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * 转义反斜杠，保留换行符转义，去掉双引号前的转义
     */
    private static String normalizeEscapes(String value) {
        // Doubles each backslash, then turns an escaped "\n" back into one, then turns a
        // backslash-quote into a plain quote. For example C:\temp becomes C:\\temp, while a\nb
        // comes out unchanged.
        value = value.replace("\\", "\\\\");
        value = value.replace("\\\\n", "\\n");
        value = value.replaceAll("\\\\\"", "\"");
        return value;
    }

}
