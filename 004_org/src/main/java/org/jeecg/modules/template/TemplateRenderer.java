/*
 * Renders FreeMarker templates in two ways. render uses a shared configuration that loads
 * templates from the classpath root, adds the request and response to the model and writes UTF-8
 * HTML to the response. renderString builds a fresh configuration on each call and renders
 * template text passed as a string. Both paths block object creation in templates through the
 * safer class resolver.
 */
package org.jeecg.modules.template;

import freemarker.core.TemplateClassResolver;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: freemarker模板引擎
 */
public class TemplateRenderer {
    private static final Logger log = LoggerFactory.getLogger(TemplateRenderer.class);

    /**
     * Built once in the static block and shared by every render call, so templates loaded from the
     * classpath are cached across requests.
     */
    private static Configuration config;

    static {
        config = new Configuration(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);
        //设置数字格式化类型
        config.setNumberFormat("0.#####################");
        //从classpath根路径加载模板
        config.setClassForTemplateLoading(TemplateRenderer.class, "/");
        //设置模型编码为utf-8
        config.setDefaultEncoding("UTF-8");
        //限制模板中可实例化的类
        config.setNewBuiltinClassResolver(TemplateClassResolver.SAFER_RESOLVER);
    }

    /**
     * 处理模板文件，生成字符串
     * @param tplName 模板名
     * @param encoding 编码
     * @param paras 参数
     * @return 字符串
     */
    private static String processTemplate(String tplName, String encoding, Map<String, Object> paras) {
        try {
            StringWriter swriter = new StringWriter();
            Template mytpl = null;
            mytpl = config.getTemplate(tplName, encoding);

            mytpl.process(paras, swriter);

            return swriter.toString();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            // On failure, the exception text is returned as the content, so render writes the
            // error message into the page instead of throwing.
            return e.toString();
        }
    }

    /**
     * 渲染模板并写到response
     */
    public static void render(HttpServletRequest request, HttpServletResponse response, String template, Map<String, Object> paras) throws Exception {
        if (paras == null) {
            // A non-null map passed by the caller is changed in place by the two puts below.
            paras = new HashMap<String, Object>(5);
        }
        // Overwrites any caller entries named "request" or "response".
        paras.put("request", request);
        paras.put("response", response);

        String content = processTemplate(template, "UTF-8", paras);
        writeResponse(request, response, content);
    }

    /**
     * 将处理后的内容写到response
     * @param request
     * @param response
     * @param content
     * @throws Exception
     */
    private static void writeResponse(HttpServletRequest request, HttpServletResponse response, String content) throws Exception {
        response.setContentType("text/html");
        response.setHeader("Cache-Control", "no-store");
        response.setHeader("Content-Type", "text/html;charset=UTF-8");
        response.setCharacterEncoding("UTF-8");

        PrintWriter writer = null;
        try {
           // Once the response is committed, nothing is written and the content is dropped.
           if(!response.isCommitted()) {
                writer = response.getWriter();
                writer.println(content);
                writer.flush();
                writer.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null) {
                    // The writer may already be closed in the try block; closing a PrintWriter a
                    // second time has no effect.
                    writer.close();
                }
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * 渲染模板
     * @param template 模板
     * @param model 上下文变量
     * @return 字符串
     */
    public static String renderString(String template, Map<String, Object> model){

        if (template == null) {
            // A null template gives null. Render errors are only logged, and whatever output was
            // produced before the error is returned.
            return null;
        }

        // A new configuration on each call means inline templates are parsed every time and never
        // cached.
        Configuration cfg = new Configuration(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);
        //设置数字格式化类型
        cfg.setNumberFormat("#.#########");
        //空值按经典兼容模式处理
        cfg.setClassicCompatible(true);
        //限制模板中可实例化的类
        cfg.setNewBuiltinClassResolver(TemplateClassResolver.SAFER_RESOLVER);

        StringWriter out = new StringWriter();
        try {
            new Template("template", new StringReader(template), cfg).process(model, out);
        } catch (TemplateException | IOException e) {
            log.error(e.getMessage(), e);
        }
        return out.toString();
    }

}
