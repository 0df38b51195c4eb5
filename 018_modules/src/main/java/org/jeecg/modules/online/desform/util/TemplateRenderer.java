/*
 * Renders a named FreeMarker template to HTML and writes it into the servlet response. render
 * fills default model entries and renders through renderTemplate, which reads the template text
 * via ReflectionInvoker.readFtlTemplate and passes it to
 * org.jeecg.modules.template.TemplateRenderer.renderString. writeContent then sets the headers and
 * writes the body.
 */
package org.jeecg.modules.online.desform.util;

import freemarker.core.TemplateClassResolver;
import freemarker.template.Configuration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.drag.controller.ReflectionInvoker;
import org.springframework.beans.factory.InitializingBean;

@Slf4j
public class TemplateRenderer implements InitializingBean {
    @Override
    public void afterPropertiesSet() throws Exception {

    }

    private static final freemarker.template.Configuration templateConfig;

    static {
        // Loads templates from the classpath root in UTF-8. SAFER_RESOLVER limits which classes
        // the ?new built-in may instantiate.
        templateConfig = new freemarker.template.Configuration(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);
        templateConfig.setClassForTemplateLoading(TemplateRenderer.class, "/");
        templateConfig.setDefaultEncoding("UTF-8");
        templateConfig.setNewBuiltinClassResolver(TemplateClassResolver.SAFER_RESOLVER);
    }

    private static String renderTemplate(String tplName, String enc, Map<String, Object> paras) {
        return org.jeecg.modules.template.TemplateRenderer.renderString(ReflectionInvoker.readFtlTemplate(tplName), paras);
    }

    public static void render(HttpServletRequest request, HttpServletResponse response, String template, Map<String, Object> paras) throws Exception {
        // A null model is replaced by a fresh map; otherwise the caller's map is modified in
        // place.
        if (paras == null) {
            paras = new HashMap<>(5);
        }

        // A caller-supplied "base" is kept. Otherwise it is the context path plus any custom
        // prefix: "/app" and "/x" give "/app/x".
        if (!paras.containsKey("base")) {
            // 获取自定义前缀路径
            String customPrePath = DesformWidgetUtil.getCustomPrePath();
            if(oConvertUtils.isEmpty(customPrePath)){
                paras.put("base", request.getContextPath());
            }else{
                paras.put("base", request.getContextPath()+customPrePath);
            }
        }

        // The raw request and response objects are exposed to the template under these keys.
        paras.put("request", request);
        paras.put("response", response);
        String content = renderTemplate(template, "UTF-8", paras);
        writeContent(request, response, content);
    }

    private static void writeContent(HttpServletRequest request, HttpServletResponse response, String content) throws Exception {
        // no-store stops clients and proxies from caching the page, and the content type carries
        // the UTF-8 charset.
        response.setContentType("text/html");
        response.setHeader("Cache-Control", "no-store");
        response.setHeader("Content-Type", "text/html;charset=UTF-8");
        response.setCharacterEncoding("UTF-8");

        // 输出body
        PrintWriter pw = null;
        try {
            // An already committed response gets no body, and no error is raised. Write failures
            // are logged, not rethrown, so render returns normally.
            if (!response.isCommitted()) {
                pw = response.getWriter();
                pw.println(content);
                pw.flush();
                pw.close();
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            try {
                // Closing a PrintWriter twice has no effect, so the close in the try and this one
                // do not conflict.
                if (pw != null) {
                    pw.close();
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

}
