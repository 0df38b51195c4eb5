/*
 * Renders a classpath FreeMarker template with a model and writes the HTML to the servlet response
 * as UTF-8. One shared configuration serves every call.
 */
package org.jeecg.modules.chat2bi.common;

import java.io.Writer;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import freemarker.template.Configuration;
import freemarker.template.Template;

/**
 * 用 FreeMarker 渲染类路径下的页面模板并写入响应。
 */
public final class Chat2biViewFreemarker {

    private static final Configuration CFG = new Configuration(Configuration.VERSION_2_3_31);

    static {
        // Names resolve from the classpath root, so callers pass paths such as
        // templates/chat2bi/index.ftl.
        CFG.setClassForTemplateLoading(Chat2biViewFreemarker.class, "/");
        CFG.setDefaultEncoding("UTF-8");
    }

    private Chat2biViewFreemarker() {
    }

    public static void view(HttpServletRequest request, HttpServletResponse response, String template,
                            Map<String, Object> model) throws Exception {
        Template t = CFG.getTemplate(template);
        // The content type is set before getWriter, so the writer encodes as UTF-8.
        response.setContentType("text/html;charset=UTF-8");
        Writer w = response.getWriter();
        t.process(model, w);
        w.flush();
    }
}
