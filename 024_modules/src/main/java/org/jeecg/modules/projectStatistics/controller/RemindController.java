/*
 * Serves paged GET endpoints under /remind. They list received payments (Ydk) and issued invoices
 * (YkFp), and give reminders for items not yet invoiced or not yet paid, each through its own
 * RemindService query. Every endpoint follows one order. It builds a MyBatis-Plus Page from pageNo
 * and pageSize, overwrites the bound Remind's orgCode with the logged-in user's, and sets its
 * nowTime. Then it calls the service and wraps the returned page in a successful Result. The
 * endpoints differ only in the service query and in what nowTime holds: the current year, today's
 * date, or a date 90 days back.
 */
package org.jeecg.modules.projectStatistics.controller;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.modules.projectStatistics.entity.Remind;
import org.jeecg.modules.projectStatistics.service.RemindService;
import org.jeecg.modules.system.util.CommonDateUtil;
import org.jeecg.modules.system.util.LoginUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 提醒相关处理类
 */
@Api(tags="提醒相关处理")
@RestController
@RequestMapping("/remind")
public class RemindController extends JeecgController<Remind, RemindService> {

	/**
	 * Used only by the two reminder listings, to log paging figures.
	 */
	private static final Logger log = LoggerFactory.getLogger(RemindController.class);
	
	@Autowired
	private RemindService remindService;
	
	/**
	 * 收款已到款
	 */
	@AutoLog("查询已到款")
	@ApiOperation(value="查询已到款", notes="查询已到款")
	@GetMapping(value = "/qyYdkList")
	public Result<?> qyYdkList(Remind remind,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		Result<Page<Remind>> result = new Result<Page<Remind>>();
		Page<Remind> pageList = new Page<Remind>(pageNo, pageSize);
		// Set after binding, so the query uses the caller's org rather than any orgCode sent in
		// the request.
		remind.setOrgCode(LoginUtil.getLoginUserOrgCode());
		// Here nowTime holds only the year pattern "yyyy", unlike the full date strings set by the
		// reminder endpoints.
		remind.setNowTime(CommonDateUtil.getNowTime("yyyy"));
		pageList = remindService.pageByYdkList(pageList, remind);
		result.setSuccess(true);
		result.setResult(pageList);
		return result;
	}
	
	/**
	 * 查询已开发票
	 */
	@AutoLog("查询已开发票")
	@ApiOperation(value="查询已开发票", notes="查询已开发票")
	@GetMapping(value = "/qyYkFpList")
	public Result<?> qyYkFpList(Remind remind,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		Result<Page<Remind>> result = new Result<Page<Remind>>();
		Page<Remind> pageList = new Page<Remind>(pageNo, pageSize);
		remind.setOrgCode(LoginUtil.getLoginUserOrgCode());
		// Same year-only nowTime as qyYdkList; only the service query differs.
		remind.setNowTime(CommonDateUtil.getNowTime("yyyy"));
		pageList = remindService.pageByYkFpList(pageList, remind);
		result.setSuccess(true);
		result.setResult(pageList);
		return result;
	}
	
	/**
	 * 未开发票提醒查询
	 */
	@AutoLog("未开票提醒查询")
	@ApiOperation(value="未开票提醒查询", notes="未开票提醒查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(Remind remind,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		Result<Page<Remind>> result = new Result<Page<Remind>>();
		Page<Remind> pageList = new Page<Remind>(pageNo, pageSize);
		remind.setOrgCode(LoginUtil.getLoginUserOrgCode());
		// Full "yyyy-MM-dd" pattern, so the uninvoiced reminder query gets today's date rather
		// than just the year.
		remind.setNowTime(CommonDateUtil.getNowTime("yyyy-MM-dd"));
		pageList = remindService.pageByParams(pageList, remind);
		log.info("查询当前页："+pageList.getCurrent());
		log.info("查询当前页数量："+pageList.getSize());
		// getRecords().size() counts rows on this page only, while getTotal() counts matches
		// across all pages; these calls assume the service returned a non-null page.
		log.info("查询结果数量："+pageList.getRecords().size());
		log.info("数据总数："+pageList.getTotal());
		result.setSuccess(true);
		result.setResult(pageList);
		return result;
	}
	
	/**
	 * 未到款提醒查询
	 */
	@AutoLog("未到款提醒查询")
	@ApiOperation(value="未到款提醒查询", notes="未到款提醒查询")
	@GetMapping(value = "/wdkList")
	public Result<?> wdkList(Remind remind,
			   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
			   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
			   HttpServletRequest req) {
		Result<Page<Remind>> result = new Result<Page<Remind>>();
		Page<Remind> pageList = new Page<Remind>(pageNo, pageSize);
		remind.setOrgCode(LoginUtil.getLoginUserOrgCode());
		String nowTime = CommonDateUtil.getNowTime("yyyy-MM-dd");
		// Splitting "yyyy-MM-dd" on '-' gives year, month and day at indexes 0 to 2. parseInt
		// accepts leading zeros, so "05" becomes 5.
		String[] split = nowTime.split("-");
		// 以当前日期往前推90天作为查询时间
		remind.setNowTime(CommonDateUtil.dayCalculation(Integer.parseInt(split[0]), Integer.parseInt(split[1]), Integer.parseInt(split[2]), -90));
		// The service receives the shifted date in nowTime, not today's date as the other
		// endpoints do.
		pageList = remindService.pageByWdkListParams(pageList, remind);
		log.info("查询当前页："+pageList.getCurrent());
		log.info("查询当前页数量："+pageList.getSize());
		log.info("查询结果数量："+pageList.getRecords().size());
		log.info("数据总数："+pageList.getTotal());
		result.setSuccess(true);
		result.setResult(pageList);
		return result;
	}
}
