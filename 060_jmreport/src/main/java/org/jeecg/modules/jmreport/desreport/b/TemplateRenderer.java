/*
 * Renders FreeMarker template text held in a string against a data object and returns the output.
 * It also fills a map with a sample "list" of five name/age records for previews.
 */
package org.jeecg.modules.jmreport.desreport.b;

import freemarker.cache.StringTemplateLoader;
import freemarker.core.TemplateClassResolver;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TemplateRenderer {

    /**
     * 渲染模板
     *
     * @param tplPath 模板名称
     * @param tplContent 模板内容
     * @param data 模板数据
     * @return 渲染结果
     */
    public static String renderTemplate(String tplPath, String tplContent, Object data)
            throws IOException, TemplateException {

        Configuration cfg = getConfiguration();
        // tplPath only names the template for FreeMarker's messages; the content always comes from
        // tplContent.
        Template template = new Template(tplPath, tplContent, cfg);
        StringWriter out = new StringWriter();
        template.process(data, out);
        return out.toString();
    }

    /**
     * 填充数据
     * @param data 放入示例列表的目标Map
     */
    public static void fillSampleData(Map<String, Object> data) {
        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, Object> item = new HashMap();
        item.put("name", "张三");
        item.put("age", "12");
        list.add(item);

        item = new HashMap();
        item.put("name", "李四");
        item.put("age", "23");
        list.add(item);

        item = new HashMap();
        item.put("name", "王五");
        item.put("age", "16");
        list.add(item);

        item = new HashMap();
        item.put("name", "赵大");
        item.put("age", "33");
        list.add(item);

        item = new HashMap();
        item.put("name", "钱九");
        item.put("age", "55");
        list.add(item);
        data.put("list", list);
    }


    private static Configuration getConfiguration() {
        // 配置 FreeMarker
        Configuration cfg = new Configuration(Configuration.VERSION_2_3_28);
        // The loader is left empty, so templates are built straight from strings and lookups by
        // name find nothing.
        StringTemplateLoader tplLoader = new StringTemplateLoader();
        cfg.setTemplateLoader(tplLoader);
        // 限制 ?new 内建函数可实例化的类
        cfg.setNewBuiltinClassResolver(TemplateClassResolver.SAFER_RESOLVER);
        cfg.setDefaultEncoding("UTF-8");
        return cfg;
    }
}
