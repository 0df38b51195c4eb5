/*
 * Renders a named FreeMarker page to the HTTP response as UTF-8 HTML. A static block sets up a
 * shared Configuration once per class load. It loads templates from a development resource
 * directory when that directory has a templates subfolder, and from the classpath root otherwise.
 * render puts the request and response into the model and has TemplateEngine produce the text from
 * the file name that DynamicInvoker.buildFtlFileName derives. It then hands the string to
 * writeResponse.
 */
package org.jeecg.modules.drag.util;

import freemarker.core.TemplateClassResolver;
import freemarker.template.Configuration;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.common.util.freemarker.TemplateEngine;
import org.jeecg.modules.drag.controller.DynamicInvoker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

@Slf4j
public class FreemarkerResponder implements InitializingBean {
    static final Logger WARN_LOG = LoggerFactory.getLogger(FreemarkerResponder.class);
    private static Configuration CONFIGURATION = new Configuration(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);
    static {
        // 开发期热更新: 优先从源码目录 templates 加载
        boolean devLoaded = false;
        // Any failure while resolving or applying the development directory, including an I/O
        // error from setDirectoryForTemplateLoading, leaves devLoaded false, so classpath loading
        // is used below.
        try {
            File dir = DevResourceLocator.resolveResourceDir();
            if (dir != null && new File(dir, "templates").isDirectory()) {
                CONFIGURATION.setDirectoryForTemplateLoading(dir);
                // A delay of zero makes FreeMarker check the template file for changes on every
                // lookup, so edits show up without a restart.
                CONFIGURATION.setTemplateUpdateDelayMilliseconds(0);
                devLoaded = true;
                WARN_LOG.warn("大屏(drag)模板使用开发目录加载(热更新, 仅限开发): {}", dir.getAbsolutePath());
            }
        } catch (Exception e) {
            WARN_LOG.warn("开发期资源目录配置无效, 回退类路径加载: {}", e.getMessage());
        }
        if (!devLoaded) {
            CONFIGURATION.setClassForTemplateLoading(FreemarkerResponder.class, "/");
        }
        CONFIGURATION.setDefaultEncoding("UTF-8");
        // The safer resolver stops templates from using ?new to instantiate classes such as
        // Execute or ObjectConstructor.
        CONFIGURATION.setNewBuiltinClassResolver(TemplateClassResolver.SAFER_RESOLVER);
    }

    public FreemarkerResponder() {
    }

    @Override
    public void afterPropertiesSet() throws Exception {
    }

    private static String renderTemplate(String tplName, String encoding, Map<String, Object> paras) {
        return TemplateEngine.render(DynamicInvoker.buildFtlFileName(tplName), paras);
    }

    public static void render(HttpServletRequest request, HttpServletResponse response, String template, Map<String, Object> paras) throws Exception {
        if (WARN_LOG.isDebugEnabled()) {
            WARN_LOG.debug("Freemarker loading：" + template);
        }
        // A map supplied by the caller is modified in place, so after this call it also holds the
        // request and response entries.
        if (paras == null) {
            paras = new HashMap<String, Object>(5);
        }
        paras.put("request", request);
        paras.put("response", response);
        String content = renderTemplate(template, "UTF-8", paras);
        writeResponse(request,response,content);
    }
    private static void writeResponse(HttpServletRequest request, HttpServletResponse response, String content) throws Exception {
        // Content type, headers and character encoding are all set before getWriter is called, so
        // the writer encodes as UTF-8.
        response.setContentType("text/html");
        response.setHeader("Cache-Control","no-store");
        response.setHeader("Content-Type","text/html;charset=UTF-8");
        response.setCharacterEncoding("UTF-8");
        PrintWriter writer = null;
        try {
            // If the response is already committed, nothing is written and the call returns
            // quietly; write errors are printed, not thrown to the caller.
            if(!response.isCommitted()) {
                writer = response.getWriter();
                writer.println(content);
                writer.flush();
                writer.close();

            }
        } catch (Exception e) {
           e.printStackTrace();
        } finally {
            // Closing a PrintWriter that is already closed has no effect, so this second close is
            // harmless after the normal path.
            try {
                if(writer != null) {
                    writer.close();
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }

    }
}
