/*
 * Renders FreeMarker templates from classpath files or from raw strings. Each call builds its own
 * Configuration with classic compatibility, so missing or null values print as empty text. Each
 * Configuration also uses the safer class resolver, which limits ?new. Rendered output is returned
 * as a JSON string or a plain string, or written to a file.
 */
package org.jeecg.modules.drag.util.template;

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
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.jmreport.desreport.render.method.NotEmptyMethod;
import org.jeecgframework.minidao.util.SimpleFormat;

@Slf4j
public class TemplateProcessor {
    public Template getTemplate(String name, String pathPrefix) throws IOException {
        Configuration cfg = new Configuration(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);
        // Numbers print with no grouping and up to ten decimals, so 1234.5 renders as 1234.5
        // rather than 1,234.5.
        cfg.setNumberFormat("#.##########");
        // Templates are looked up as classpath resources under pathPrefix, relative to this class.
        cfg.setClassForTemplateLoading(this.getClass(), pathPrefix);
        cfg.setDefaultEncoding("UTF-8");
        cfg.setClassicCompatible(true);
        cfg.setNewBuiltinClassResolver(TemplateClassResolver.SAFER_RESOLVER);
        return cfg.getTemplate(name);
    }
    public String renderToJson(String pathPrefix, String name, Map<String, Object> rootMap) throws TemplateException, IOException {
        // 写到内存
        StringWriter writer = new StringWriter();

        // 通过模板引擎渲染json数据
        this.getTemplate(name, pathPrefix).process(rootMap, writer);

        // 解析渲染结果并重新输出为json字符串
        String jsonStr = writer.toString();
        // Reparsing requires the output to be a single JSON object and returns it in fastjson's
        // compact form, dropping the template's whitespace.
        JSONObject returnData = JSONObject.parseObject(jsonStr);
        return returnData.toString();
    }

    public void renderToFile(String pathPrefix, String name, Map<String, Object> rootMap, File file) throws TemplateException, IOException {
        Writer out = null;
        // The target file is created or overwritten, and the output is encoded as UTF-8.
        out = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
        // 写入到文件
        this.getTemplate(name, pathPrefix).process(rootMap, out);
        if (null != out) {
            out.close();
        }
    }
    public static String renderString(String template, Map<String, Object> model) {
        if (template == null) {
            return null;
        }
        Configuration cfg = new Configuration(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);
        cfg.setClassicCompatible(true);
        // model must be non-null and mutable, because the helpers isNotEmpty and DaoFormat are
        // added to the caller's map for the template to call.
        model.put("isNotEmpty", new NotEmptyMethod());

        model.put("DaoFormat", new SimpleFormat());
        cfg.setNewBuiltinClassResolver(TemplateClassResolver.SAFER_RESOLVER);
        StringWriter out = new StringWriter();

        // Parse or render errors are printed, and whatever text was produced so far is returned
        // instead of an exception.
        try {
            Template t = new Template("template",new StringReader(template), cfg);
            t.process(model, out);
        } catch (TemplateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return out.toString();

    }

}
