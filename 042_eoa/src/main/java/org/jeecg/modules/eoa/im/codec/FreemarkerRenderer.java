/*
 * Renders class-path FreeMarker templates into the response as UTF-8 HTML, using one Configuration
 * that a static block sets up. Template and I/O errors become an IllegalStateException.
 */
package org.jeecg.modules.eoa.im.codec;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Renders a FreeMarker template from the class path (e.g. templates/eoa/imnew/index.ftl) into the
 * response as HTML.
 */
public final class FreemarkerRenderer {

    /**
     * Shared by all calls, so templates that FreeMarker has loaded are reused.
     */
    private static final Configuration CONFIG = new Configuration(Configuration.VERSION_2_3_31);

    static {
        // Template names are class-path paths from the root, e.g. "templates/eoa/imnew/index.ftl".
        CONFIG.setClassForTemplateLoading(FreemarkerRenderer.class, "/");
        CONFIG.setDefaultEncoding("UTF-8");
    }

    private FreemarkerRenderer() {
    }

    public static void render(HttpServletRequest request, HttpServletResponse response, String template, Map<String, Object> model) {
        // Set before getWriter so that the writer uses UTF-8.
        response.setContentType("text/html;charset=UTF-8");
        try {
            Template t = CONFIG.getTemplate(template);
            t.process(model, response.getWriter());
        } catch (IOException | freemarker.template.TemplateException e) {
            // Part of the page may already have been written to the response.
            throw new IllegalStateException("template " + template + " not rendered: " + e.getMessage(), e);
        }
    }
}
