/*
 * Renders a named template into an HTML servlet response. render fills in default parameters, and
 * renderTemplate resolves the name through TemplateLocator and passes it with the parameters to
 * TemplateEngine. writeResponse then sends the text with UTF-8 and no-store headers. The static
 * FreeMarker configuration loads templates from the classpath root in UTF-8.
 */
package org.jeecg.modules.extbpm.process.adapter.mq.utils;

import freemarker.core.TemplateClassResolver;
import freemarker.template.Configuration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.modules.support.core.template.TemplateEngine;
import org.jeecg.modules.extbpm.process.adapter.controller.TemplateLocator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

@Slf4j
public class TemplatePageRenderer implements InitializingBean {
	static final Logger logger = LoggerFactory.getLogger(TemplatePageRenderer.class);

	//静态化配置器
	private static Configuration templateConfig = null;

	static {
		// 从classpath根目录加载模板
		templateConfig = new Configuration(Configuration.DEFAULT_INCOMPATIBLE_IMPROVEMENTS);
		templateConfig.setClassForTemplateLoading(TemplatePageRenderer.class, "/");
		templateConfig.setDefaultEncoding("UTF-8");
		// 限制模板中可实例化的类
		templateConfig.setNewBuiltinClassResolver(TemplateClassResolver.SAFER_RESOLVER);
	}

	@Override
	public void afterPropertiesSet() throws Exception {
	}

	/**
	 * 渲染freemarker模版文件
	 * @param tplName 模版文件名称
	 * @return 模版渲染后的内容
	 */
	private static String renderTemplate(String tplName, String encoding , Map<String, Object> paras) {
		return TemplateEngine.process(TemplateLocator.locate(tplName), paras);
	}

	/**
	 * 渲染页面并输出到响应(在web环境)
	 * @param template 模版文件
	 * @param paras 模版参数
	 */
	public static void render(HttpServletRequest request, HttpServletResponse response, String template,
			Map<String, Object> paras) throws Exception {
		// A null map is replaced so that the defaults below can always be added.
		if (paras == null) {
			paras = new HashMap<>(5);
		}
		// A base supplied by the caller is kept, but request and response are always overwritten.
		// Because the caller's own map is modified, these entries remain in it after the call.
		if (!paras.containsKey("base")) {
			paras.put("base", request.getContextPath());
		}
		paras.put("request", request);
		paras.put("response", response);
		String content = renderTemplate(template, "UTF-8", paras);
		writeResponse(request, response, content);
	}

	private static void writeResponse(HttpServletRequest request, HttpServletResponse response, String content)
			throws Exception {
		response.setContentType("text/html");
		// no-store keeps browsers and proxies from caching the rendered page.
		response.setHeader("Cache-Control", "no-store");
		response.setHeader("Content-Type", "text/html;charset=UTF-8");

		response.setCharacterEncoding("UTF-8");
		PrintWriter writer = null;
		try {
			// Nothing is written once the response is committed. Write errors are printed rather
			// than rethrown, so render does not report them to its caller.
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
				if (writer != null) {
					writer.close();
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}
}
