/*
 * Renders FreeMarker templates from the classpath folder /templates to a string and writes the
 * result as an uncached UTF-8 HTML response. One static Configuration is set up once when the
 * class loads and is shared by every call. renderToResponse is the entry point: it adds the
 * request and response to the model, renderTemplate produces the text, and writeResponse sends it
 * unless the response is already committed.
 */
package org.jeecg.modules.drag.util;

import freemarker.core.TemplateClassResolver;
import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * @description Freemarker模板渲染并输出到响应
 */
public class FreemarkerRenderer implements InitializingBean {

    private static final Logger errorLogger = LoggerFactory.getLogger(FreemarkerRenderer.class);
    final static Logger logger = LoggerFactory.getLogger(FreemarkerRenderer.class);

    /**
     * Shared by all calls and configured only in the static block below, so template lookup and
     * encoding are fixed once the class loads.
     */
    private static Configuration templateConfig = new Configuration(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);

    static {

        templateConfig.setClassForTemplateLoading(FreemarkerRenderer.class, "/templates");

        templateConfig.setDefaultEncoding("UTF-8");

        // Keeps templates from using the ?new built-in on classes such as Execute or
        // ObjectConstructor.
        templateConfig.setNewBuiltinClassResolver(TemplateClassResolver.SAFER_RESOLVER);

    }

    private static String renderTemplate(
            String uri, String encoding,
            Map<String, Object> model) {
        try {
            StringWriter result = new StringWriter();
            Writer out = null;
            // Any failure here, such as a missing template or an error inside it, is caught and
            // its text returned, so the caller writes the exception text as the page instead of
            // failing.
            Template t = templateConfig.getTemplate(uri, encoding);
            t.process(model, result);
            return result.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return e.toString();
        }
    }

    public static void renderToResponse(
            HttpServletRequest request, HttpServletResponse response,
            String  template, Map<String, Object> objectMap)
            throws Exception {

        if (logger.isDebugEnabled()) {
            logger.debug("Freemarker loading："+ template);
        }

        // A non-null map is changed in place, so the caller's own map gains the request and
        // response entries.
        if (objectMap == null) {
            objectMap = new HashMap<String, Object>(5);
        }

        objectMap.put("request", request);
        objectMap.put("response", response);

        writeResponse(request, response,
                renderTemplate(template, "UTF-8", objectMap));
    }

    private static void writeResponse(
            HttpServletRequest request, HttpServletResponse response, String content)
            throws Exception {

        response.setContentType("text/html");
        // Always set no cache
        response.setHeader("Cache-Control", "no-store");
        response.setHeader("Content-Type", "text/html;charset=UTF-8");
        response.setCharacterEncoding("UTF-8");

        PrintWriter ostream = null;
        try {
            // Once the response is committed, nothing is written and the method returns without
            // error.
            if (!response.isCommitted()) {
                ostream = response.getWriter();
                ostream.println(content);
                ostream.flush();
                ostream.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            try {
                if(ostream != null)
                    ostream.close();
            } catch (Exception ee) {
                errorLogger.error(ee.getMessage(), ee);
            }
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {

    }
}
