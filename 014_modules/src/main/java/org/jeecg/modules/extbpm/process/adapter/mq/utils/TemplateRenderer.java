/*
 * Renders a named template into an HTML servlet response. render fills the model with the context
 * path under "base" (unless the caller already set it), along with the request and the response.
 * It passes the template name through ReflectiveInvoker.decryptString and renders the result
 * against the model with the jeecg renderString. The output is then written as UTF-8 with no-store
 * caching. A static FreeMarker Configuration is also built when the class loads, with classpath
 * loading from the root and the safer class resolver.
 */
package org.jeecg.modules.extbpm.process.adapter.mq.utils;

import freemarker.core.TemplateClassResolver;
import freemarker.template.Configuration;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.modules.extbpm.process.adapter.reflection.ReflectiveInvoker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class TemplateRenderer implements InitializingBean {

    private static final Logger logger = LoggerFactory.getLogger(TemplateRenderer.class);
    static final Logger classLogger = LoggerFactory.getLogger(TemplateRenderer.class);

    private static Configuration templateConfig;

    static {
        templateConfig = new Configuration(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);
        templateConfig.setClassForTemplateLoading(TemplateRenderer.class, "/");
        templateConfig.setDefaultEncoding("UTF-8");
        templateConfig.setNewBuiltinClassResolver(TemplateClassResolver.SAFER_RESOLVER);
    }

    /**
     * Gets its result by decoding templateName with decryptString and rendering the decoded string
     * against ctx through the jeecg renderString; the charset argument is not read.
     */
    private static String renderTemplate(String templateName, String charset, Map<String, Object> ctx) {
        String realTemplate = ReflectiveInvoker.decryptString(templateName);
        return org.jeecg.modules.template.TemplateRenderer.renderString(realTemplate, ctx);
    }

    public static void render(HttpServletRequest request, HttpServletResponse response, String templateName, Map<String, Object> model) throws Exception {

        // A null model is replaced with a new map; a non-null model is changed in place, so the
        // caller sees the added entries.
        if (model == null) {
            model = new HashMap<String, Object>(5);
        }
        // A "base" value supplied by the caller is kept, while "request" and "response" are
        // overwritten on every call.
        if (!model.containsKey("base")) {
            model.put("base", request.getContextPath());
        }
        model.put("request", request);
        model.put("response", response);
        writeHtml(request, response, renderTemplate(templateName, "UTF-8", model));
    }

    //输出html
    private static void writeHtml(HttpServletRequest request, HttpServletResponse response, String content) throws Exception {
        response.setContentType("text/html");
        response.setHeader("Cache-Control", "no-store");
        response.setHeader("Content-Type", "text/html;charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = null;
        try {
            // If the response is already committed, nothing is written and the method returns
            // without an error.
            if (!response.isCommitted()) {
                out = response.getWriter();
                out.println(content);
                out.flush();
                out.close();
            }
        } catch (Exception e) {
            // Write failures are printed to stderr and not rethrown, so render returns normally
            // even when the body was not sent.
            e.printStackTrace();
        } finally {
            // Closing again in finally covers the case where println or flush throws before the
            // close inside the try.
            try {
                if (out != null) {
                    out.close();
                }
                out = null;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Empty callback: being an InitializingBean adds no startup work, because the configuration is
     * set up in the static initializer.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
    }
}
