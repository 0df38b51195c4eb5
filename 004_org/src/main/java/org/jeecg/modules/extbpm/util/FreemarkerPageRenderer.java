/*
 * Renders a named template into an HTML page and writes it to the servlet response. renderPage
 * fills in model defaults; renderTemplate passes the name through ReflectiveInvoker.decodeFileName
 * and renders it with TemplateRenderer.renderString; writeResponse sends the text with UTF-8 HTML
 * headers and caching disabled.
 */
package org.jeecg.modules.extbpm.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.bpm.process.ReflectiveInvoker;
import org.jeecg.modules.template.TemplateRenderer;
import org.springframework.beans.factory.InitializingBean;

/**
 * FreemarkerUtil
 */
@Slf4j
public class FreemarkerPageRenderer implements InitializingBean {

    final static org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(FreemarkerPageRenderer.class);
    private static freemarker.template.Configuration templateConfig = null;

    static {
        // The shared FreeMarker configuration is built once when the class loads. Templates load
        // from the class-path root, text is read as UTF-8, and SAFER_RESOLVER limits which classes
        // templates may create with ?new.
        templateConfig = new freemarker.template.Configuration(freemarker.template.Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);
        templateConfig.setClassForTemplateLoading(FreemarkerPageRenderer.class, "/");
        templateConfig.setDefaultEncoding("UTF-8");
        //禁止借助 FreeMarker 直接实例化 Java 里的类
        templateConfig.setNewBuiltinClassResolver(freemarker.core.TemplateClassResolver.SAFER_RESOLVER);
    }

    /**
     * 将模板渲染为字符串
     */
    private static String renderTemplate(String tplName, String encoding, Map<String, Object> paras) {
        tplName = ReflectiveInvoker.decodeFileName(tplName);
        return TemplateRenderer.renderString(tplName, paras);
    }

    public static void renderPage(HttpServletRequest request, HttpServletResponse response, String template, Map<String, Object> paras) throws Exception {
        // A null model is replaced with a new map. "base" is added only when the caller has not
        // set it, while request and response are always overwritten, so templates can rely on all
        // three.
        if (null == paras) {
            paras = new HashMap<>(5);
        }
        if (!paras.containsKey("base")) {
            paras.put("base", request.getContextPath());
        }
        paras.put("request", request);
        paras.put("response", response);
        String content = renderTemplate(template, "UTF-8", paras);
        writeResponse(request, response, content);
    }

    /**
     * 设置 http相应头，写入 相应内容
     */
    private static void writeResponse(HttpServletRequest request, HttpServletResponse response, String content) throws Exception {
        response.setContentType("text/html");
        // 禁用缓存
        response.setHeader("Cache-Control", "no-store");
        // 响应内容类型
        response.setHeader("Content-Type", "text/html;charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        PrintWriter writer = null;
        try {
            // Nothing is written once the response is committed. Write errors are printed and not
            // rethrown, and the second close in finally has no effect on a PrintWriter that is
            // already closed.
            if (!response.isCommitted()) {
                writer = response.getWriter();
                writer.println(content);
                writer.flush();
                writer.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null) writer.close();
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
            }
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
    }
}
