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

import org.jeecgframework.minidao.util.SimpleFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateProcessor {
	private static final Logger logger = LoggerFactory.getLogger(TemplateProcessor.class);

    /**
     * return a Template object
     *
     * @param name
     * @return
     */
    public Template getTemplate(String name, String pathPrefix)
            throws IOException {
    	// A new Configuration is built on every call, so nothing is cached between calls.
    	// Templates load relative to pathPrefix on this class's classpath.
    	Configuration cfg = new Configuration(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);
        // Numbers print without grouping and with up to ten decimals, e.g. 1234.5 prints as
        // 1234.5, not 1,234.5.
        cfg.setNumberFormat("#.##########");
        cfg.setClassForTemplateLoading(this.getClass(), pathPrefix);
        cfg.setDefaultEncoding("UTF-8");
        // Set to true, null will be treated as an empty string.
        cfg.setClassicCompatible(true);

        // Restrict the ?new built-in to safe classes.
        cfg.setNewBuiltinClassResolver(TemplateClassResolver.SAFER_RESOLVER);

        Template temp = cfg.getTemplate(name);

        return temp;
    }

    /**
     * Return JSON value
     *
     * @param name    Template name
     * @param rootMap DataModel
     * @return JSON string
     * @throws TemplateException
     * @throws IOException
     */
    public String renderToJson(String pathPrefix,String name, Map<String, Object> rootMap) throws TemplateException,
            IOException {
        Writer w = new StringWriter();
        Template temp = getTemplate(name, pathPrefix);
        temp.process(rootMap, w);

        // The output must be JSON format
        String jsonStr = w.toString();
        // Output that is not a JSON object fails to parse here. Re-serializing normalizes the
        // whitespace.
        JSONObject returnData = JSONObject.parseObject(jsonStr);
        return returnData.toString();
    }

    /**
     * Render to file
     *
     * @param name    Template name
     * @param rootMap DataModel
     * @param file    Target file
     * @throws TemplateException
     * @throws IOException
     */
    public void renderToFile(String pathPrefix, String name, Map<String, Object> rootMap, File file)
            throws TemplateException, IOException {
        // Any existing content of the file is replaced with UTF-8 output.
        Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                file), "UTF-8"));
        Template temp = getTemplate(name, pathPrefix);
        temp.process(rootMap, out);

        if (null != out) {
            out.close();
        }
    }

	
	/**
	 * render  FreeMarker Template 
	 * @param template Template content
	 * @param model Data Model
	 * @return
	 */
	public static String renderString(String template, Map<String, Object> model) {
		// Nothing to render without template text
		if (template == null) {
			return null;
		}
		// The model must be non-null and mutable, because isNotEmpty and DaoFormat are put into
		// it, replacing existing entries.
		Configuration cfg = new Configuration(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);
		// Missing or null values render as an empty string instead of failing.
		cfg.setClassicCompatible(true);
		model.put("isNotEmpty", new IsNotEmptyMethod());
		model.put("DaoFormat", new SimpleFormat());
		cfg.setNewBuiltinClassResolver(TemplateClassResolver.SAFER_RESOLVER);
		StringWriter out = new StringWriter();
		// Render errors are printed, not thrown. The caller gets whatever output was written
		// before the error.
		try {
			new Template("template", new StringReader(template), cfg).process(model, out);
		} catch (TemplateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toString();
	}

}
