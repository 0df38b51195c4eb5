/*
 * Turns a template named by a path into an HTML page and writes that page straight to the servlet
 * response. renderTemplate puts the request and response into the model, processTemplate reads the
 * template text through ReflectionInvoker and fills it in with TemplateRenderer, and writeResponse
 * sets UTF-8 HTML headers with caching disabled before writing the page.
 */
package org.jeecg.modules.drag.util;

import freemarker.core.TemplateClassResolver;
import freemarker.template.Configuration;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.modules.drag.controller.ReflectionInvoker;
import org.jeecg.modules.template.crypto.TemplateRenderer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * FreemarkerRenderer
 */
public class DragFreemarkerRenderer implements InitializingBean {
	private static final Logger errorLogger = LoggerFactory.getLogger(DragFreemarkerRenderer.class);
	static final Logger debugLogger = LoggerFactory.getLogger(DragFreemarkerRenderer.class);
	/**
	 * A single static FreeMarker configuration is shared by every caller and is set up once, in
	 * the static block, when the class loads.
	 */
	private static freemarker.template.Configuration configuration = new freemarker.template.Configuration(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);

	static {
		configuration.setClassForTemplateLoading(DragFreemarkerRenderer.class, "/");
		configuration.setDefaultEncoding("UTF-8");
		// SAFER_RESOLVER limits which classes a template may create with the ?new built-in.
		configuration.setNewBuiltinClassResolver(TemplateClassResolver.SAFER_RESOLVER);
	}

	public DragFreemarkerRenderer() {
	}

	public void afterPropertiesSet() throws Exception {
	}

	private static String processTemplate(String templatePath, String encoding, Map<String, Object> model) {
		return TemplateRenderer.render(ReflectionInvoker.readFtlTemplate(templatePath), model);
	}

	public static void renderTemplate(HttpServletRequest request, HttpServletResponse response, String templatePath, Map<String, Object> model) throws Exception {
		if(debugLogger.isDebugEnabled()) {
			debugLogger.debug("Freemarker loading：" + templatePath);
		}
		// When the caller passes a model, request and response are put into the caller's own map.
		// The caller therefore sees these two keys afterwards, and any earlier entries under those
		// names are replaced.
		if(model == null) {
			model = new HashMap<>(5);
		}
		model.put("request", request);
		model.put("response", response);
		writeResponse(request, response, processTemplate(templatePath, "UTF-8", model));
	}

	private static void writeResponse(HttpServletRequest request, HttpServletResponse response, String content)
			throws Exception {
		response.setContentType("text/html");
		response.setHeader("Cache-Control", "no-store");
		response.setHeader("Content-Type", "text/html;charset=UTF-8");
		response.setCharacterEncoding("UTF-8");

		PrintWriter out = null;
		try {
			// If the response is already committed, nothing is written and the page is dropped
			// without an error.
			if (!response.isCommitted()) {
				out = response.getWriter();
				out.println(content);
				out.flush();
				out.close();
			}
		} catch (Exception e) {
			// Failures while writing are only printed and never rethrown, so renderTemplate
			// returns normally even when no page reached the client.
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					// This covers the exception path. On success the writer was already closed,
					// and closing a PrintWriter a second time has no effect.
					out.close();
				}
			} catch (Exception e) {
				errorLogger.error(e.getMessage(), e);
			}
		}
	}
}
