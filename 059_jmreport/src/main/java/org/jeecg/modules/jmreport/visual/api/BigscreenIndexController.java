/*
 * Serves the big-screen single page: the root path renders the index view with the request's base
 * URL, and client routes under build and view forward to that same page.
 */
package org.jeecg.modules.jmreport.visual.api;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;
import org.jeecg.modules.jmreport.visual.helper.CommonUtil;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Slf4j
@Controller("bigscreenIndexController")
@RequestMapping("/bigscreen")
public class BigscreenIndexController {

	@RequestMapping({ "", "/" })
	public String index(HttpServletRequest request,
			@RequestParam(name = "token", required = false, defaultValue = "") String token,
			Model model) {
		// The view receives the base URL of the current request as domainUrl.
		model.addAttribute("domainUrl", CommonUtil.getBaseUrl(request));

		return "/bigscreen/index";
	}

	/**
	 * Any depth of path under build or view resolves to the index page.
	 */
	@RequestMapping({ "/build/**", "/view/**" })
	public String forwardToIndex() {
		return "forward://bigscreen/index";
	}

}
