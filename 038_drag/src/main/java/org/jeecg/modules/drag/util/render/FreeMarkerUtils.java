/*
 * Renders FreeMarker templates in three ways: from a classpath file to a JSON string, from a
 * classpath file to a UTF-8 file, or from an in-memory template string. Both file-based paths go
 * through getTemplate, which builds a fresh Configuration on every call, so renders share no
 * state. render also requires the template output to be a JSON object, because it parses that
 * output again. The main method is a runnable demo that feeds a list of three users into a JSON
 * template.
 */
package org.jeecg.modules.drag.util.render;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FreeMarkerUtils {

    private static final Logger logger = LoggerFactory.getLogger(FreeMarkerUtils.class);

    /**
     * Loads the named template relative to basePath through this class's class loader, using a new
     * configuration each time, so settings made here never leak between calls.
     */
    public Template getTemplate(String name, String basePath) throws IOException {
        Configuration configuration = new Configuration(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);
        // Numbers print with up to ten fraction digits and no grouping separator, so 1234.5 prints
        // as 1234.5 rather than 1,234.5.
        configuration.setNumberFormat("#.##########");
        //加载的类所需要加载的模板资源必须要放在该类所在的包及其子包下。
        configuration.setClassForTemplateLoading(this.getClass(), basePath);
        configuration.setDefaultEncoding("UTF-8");//文档内容编码
        //开启经典兼容模式，空值按空字符串处理
        configuration.setClassicCompatible(true);
        return configuration.getTemplate(name);
    }

    /**
     * Description：<br/>
     *     使用模板引擎渲染并返回JSON字符串
     */
    public String render(String basePath, String templateName, Map<String, Object> data) throws TemplateException, IOException {
        StringWriter out = new StringWriter();
        Template template = this.getTemplate(templateName, basePath);
        template.process(data, out);
        // The rendered text is parsed as a JSON object and serialized again, which drops extra
        // whitespace; output that is not a JSON object fails here instead of being returned.
        return JSONObject.parseObject(out.toString()).toString();
    }

    /**
     * Writes the render to the given file as UTF-8 and replaces any existing content.
     */
    public void renderToFile(String basrPath, String templateName, Map<String, Object> data, File filePath) throws TemplateException, IOException {
        //指定到文件到输出流
        Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8"));
        Template template = this.getTemplate(templateName, basrPath);
        template.process(data, out);
        // Closing flushes the buffered writer; without it the rendered text may never reach the
        // file.
        if (null != out) {
            out.close();
        }
    }

    /**
     * Compiles the string as a template named template and renders it with model; a null template
     * string returns null. Null values render as empty strings, and ?new may only create classes
     * the safer resolver allows.
     */
    public static String renderString(String templateString, Map<String, Object> model) {
        if(templateString==null){
            return null;
        }
        Configuration cfg = new Configuration(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);
        cfg.setClassicCompatible(true);//开启经典兼容模式，空值按空字符串处理
        // 限制 ?new 内建函数可实例化的类
        cfg.setNewBuiltinClassResolver(TemplateClassResolver.SAFER_RESOLVER);
        StringWriter result = new StringWriter();
        try {
            logger.debug("模板内容:{}", templateString.toString());
            Template t = new Template("template", new StringReader(templateString), cfg);
            t.process(model, result);
            logger.debug("模板解析结果:{}", result.toString());
        } catch (TemplateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    public static void main(String[] args) {
        FreeMarkerUtils utils = new FreeMarkerUtils();
        Map<String, Object> data = new HashMap<>(5);
        List<Map<String, Object>> userList = new ArrayList<>();
        Map<String, Object> user1 = new HashMap<>(5);
        user1.put("name", "张三");
        user1.put("sex", "男");
        user1.put("age", "20");
        user1.put("education", "本科");
        user1.put("department", "技术部");
        userList.add(user1);

        Map<String, Object> user2 = new HashMap<>(5);
        user2.put("name", "李四");
        user2.put("sex", "女");
        user2.put("age", "20");
        user2.put("education", "本科");
        user2.put("department", "市场部");
        userList.add(user2);

        Map<String, Object> user3 = new HashMap<>(5);
        user3.put("name", "大哥");
        user3.put("sex", "女");
        user3.put("age", "20");
        user3.put("education", "本科");
        user3.put("department", "市场部");
        userList.add(user3);

        Map<Object, List<Map<String, Object>>> departmentMap = userList.stream().collect(Collectors.groupingBy(map -> map.get("department")));

        data.put("userList", userList);
        // The leading slash makes the path resolve from the classpath root rather than from this
        // class's package.
        String path = "/templates/jmreport/desreport/template/excel/";
        String fileName = "test.json";
        try {
            String json = utils.render(path, fileName, data);
            System.out.println(json);
        } catch (TemplateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
