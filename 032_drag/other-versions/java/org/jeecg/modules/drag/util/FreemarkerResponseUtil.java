/*
 * Renders a named page template into HTML and writes it to the servlet response. renderPage adds
 * the request and response to the parameter map, passes the template name through
 * DynamicMethodInvoker.resolveFileName to TemplateRenderer.render, and hands the resulting text to
 * writeResponse. writeResponse sets UTF-8 HTML headers with caching disabled and prints the text.
 * A static FreeMarker Configuration is also built once at class load; it loads templates from the
 * classpath root and limits ?new to the safer resolver.
 */
package org.jeecg.modules.drag.util;

import freemarker.core.TemplateClassResolver;
import freemarker.template.Configuration;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.modules.base.template.render.TemplateRenderer;
import org.jeecg.modules.drag.controller.DynamicMethodInvoker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class FreemarkerResponseUtil implements InitializingBean {
	private static final Logger errorLogger = LoggerFactory.getLogger(FreemarkerResponseUtil.class);
	static final Logger logger = LoggerFactory.getLogger(FreemarkerResponseUtil.class);
	private static Configuration templateConfig = new Configuration(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);

	static {
		templateConfig.setClassForTemplateLoading(FreemarkerResponseUtil.class, "/");
		templateConfig.setDefaultEncoding("UTF-8");

		// Restrict the ?new built-in to safe classes.
		templateConfig.setNewBuiltinClassResolver(TemplateClassResolver.SAFER_RESOLVER);
	}

	private static String renderTemplate(String tplName, String encoding, Map<String, Object> paras) {
		return TemplateRenderer.render(DynamicMethodInvoker.resolveFileName(tplName),
		paras);
	}
	
	/**
	 * Render the page.
	 *
	 * @param request
	 * @param response
	 * @param template
	 * @param paras
	 * @throws Exception
	 */
	public static void renderPage(HttpServletRequest request, HttpServletResponse response,
								  String template, Map<String, Object> paras) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("Freemarker loading：" + template);
		}
		// A null map is replaced by a new one. Otherwise the caller's own map is changed, and any
		// existing "request" or "response" entries are overwritten.
		if (paras == null) {
			paras = new HashMap<String, Object>(5);
		}
		paras.put("request", request);
		paras.put("response", response);
		String content = renderTemplate(template, "UTF-8", paras);
		writeResponse(request, response, content);
	}

	/**
	 * Write the content to the client.
	 *
	 * @param content
	 * @throws Exception
	 */
	private static void writeResponse(HttpServletRequest request, HttpServletResponse response,
			String content) throws Exception {

		response.setContentType("text/html");

		response.setHeader("Cache-Control", "no-store");
		// This header replaces the plain text/html type set above with one that also names the
		// charset.
		response.setHeader("Content-Type", "text/html;charset=UTF-8");//设置频类型，确保中文字符的问题
		response.setCharacterEncoding("UTF-8");

		PrintWriter writer = null;
		try {
			// A response that is already committed is left alone, so nothing is written and no
			// error is raised.
			if (!response.isCommitted()) {
				writer = response.getWriter();
				writer.println(content);
				writer.flush();
				writer.close();
			}
		} catch (Exception e) {
			// Write failures are only printed, so renderPage returns normally even when the page
			// was not sent.
			e.printStackTrace();
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (Exception e) {
				errorLogger.error(e.getMessage(), e);
			}
		}
	}

	public void afterPropertiesSet() throws Exception {
	}
}
