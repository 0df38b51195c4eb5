/*
 * Exposes a read-only GET endpoint at /jmreport/open/list that returns a paged list of reports. It
 * passes the optional name filter and the paging values straight to the injected open-report
 * service, which builds the whole Result.
 */
package org.jeecg.modules.jmreport.api.controller;

import jakarta.servlet.http.HttpServletRequest;

import org.jeecg.modules.jmreport.api.vo.JimuReportVO;
import org.jeecg.modules.jmreport.api.service.IJimuReportOpenService;
import org.jeecg.modules.jmreport.common.vo.Result;
import org.jeecg.modules.jmreport.desreport.model.JmPage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 开放报表
 *
 */
@RestController("jimuReportOpenController")
@RequestMapping("/jmreport/open")
public class JimuReportOpenController {

	private static final Logger logger = LoggerFactory.getLogger(JimuReportOpenController.class);


	@Autowired
	private IJimuReportOpenService jimuReportOpenService;


	/**
	 * 分页列表查询
	 *
	 */
	@GetMapping(value="/list")
	public Result<JmPage<JimuReportVO>> listReports(
			@RequestParam(name="name",required=false) String name,
			@RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
			@RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
			HttpServletRequest request) {
		// Paging falls back to page 1 with 10 rows when those parameters are absent, and name may
		// be null. The raw servlet request is also forwarded to the service.
		return jimuReportOpenService.reportPageList(request,name,pageNo,pageSize);
	}

}
