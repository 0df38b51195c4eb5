/*
 * Serves read-only salary views under /mall/salary. /list pages through users flagged as salers
 * and hands that page's users, with an optional year and month, to the salary service before
 * returning the page. /pageByUser maps the Shiro login user to a mall user through the WeChat
 * applet unionId. It pages that user's order-goods lines, then attaches each line's order and the
 * order's buyer. Those come from two batched lookups rather than a query per line.
 */
package org.jeecg.modules.mall.controller;

import cn.hutool.core.util.ObjectUtil;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import me.zhyd.oauth.utils.StringUtils;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.mall.entity.SmartmallOrder;
import org.jeecg.modules.mall.entity.SmartmallOrderGoods;
import org.jeecg.modules.mall.entity.SmartmallUser;
import org.jeecg.modules.mall.service.ISmartmallOrderGoodsService;
import org.jeecg.modules.mall.service.ISmartmallOrderService;
import org.jeecg.modules.mall.service.ISmartmallSalaryService;
import org.jeecg.modules.mall.service.ISmartmallUserService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: smartmall-salary
 */
@Api(tags="smartmall-salary")
@RestController
@RequestMapping("/mall/salary")
public class SmartmallSalaryController {
	private static final Logger log = LoggerFactory.getLogger(SmartmallSalaryController.class);


	@Autowired
	private ISmartmallUserService smartmallUserService;

	@Autowired
	private ISmartmallOrderService smartmallOrderService;

	@Autowired
	private ISmartmallOrderGoodsService smartmallOrderGoodsService;

	@Autowired
	private ISmartmallSalaryService smartmallSalaryService;

	/**
	 * Used only to find the third-party account linked to the login user.
	 */
	@Autowired
	private ISysBaseAPI sysBaseAPI;

	/**
	 * 分页列表查询
	 *
	 * @param smartmallUser
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "smartmall_order-分页列表查询")
	@ApiOperation(value="smartmall_order-分页列表查询", notes="smartmall_order-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(SmartmallUser smartmallUser,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		Integer year = null;
		Integer month = null;
		// year and month are optional query parameters; when a value is missing or empty the
		// variable stays null.
		String reqYear = req.getParameter("year");
		String reqMonth = req.getParameter("month");
		if (StringUtils.isNotEmpty(reqYear)) {
			// A non-numeric value such as "2x" makes parseInt throw NumberFormatException, so the
			// request fails instead of ignoring the filter.
			year = Integer.parseInt(reqYear);
		}
		if (StringUtils.isNotEmpty(reqMonth)) {
			month = Integer.parseInt(reqMonth);
		}
		QueryWrapper<SmartmallUser> queryWrapper = QueryGenerator.initQueryWrapper(smartmallUser, req.getParameterMap());
		// Whatever filters the request supplies, only users whose saler_flag equals
		// CommonConstant.YES are listed.
		queryWrapper.eq("saler_flag", CommonConstant.YES);
		Page<SmartmallUser> page = new Page<SmartmallUser>(pageNo, pageSize);
		page.setOptimizeCountSql(false);
		IPage<SmartmallUser> pageList = smartmallUserService.page(page, queryWrapper);
		List<SmartmallUser> records = pageList.getRecords();
		// Runs on this page's user objects before the page is returned, so anything it sets on
		// them is visible in the response; year and month may be null.
		smartmallSalaryService.initSalary(records, year, month);
		return Result.OK(pageList);
	}

	/**
	 * 分页列表查询
	 *
	 * @param orderGoods
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "smartmall_order-分页列表查询")
	@ApiOperation(value="smartmall_order-分页列表查询", notes="smartmall_order-分页列表查询")
	@GetMapping(value = "/pageByUser")
	public Result<?> queryPageListByUser(SmartmallOrderGoods orderGoods,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// The principal is cast to LoginUser, so this endpoint relies on an authenticated Shiro
		// subject.
		LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		JSONObject thirdUser = sysBaseAPI.getThirdUser(loginUser.getId(), "wechat_applet");
		// No linked WeChat applet account, or one without a unionId, ends the request with an
		// error instead of an empty page.
		if (ObjectUtil.isEmpty(thirdUser) || !thirdUser.containsKey("unionId")) {
			return Result.error("没有数据");
		}
		// The unionId links the platform login to the mall user whose id is the saler_id filter
		// below.
		SmartmallUser smartmallLoginUser = smartmallUserService.getByUnionId(thirdUser.getString("unionId"));
		if (ObjectUtil.isEmpty(smartmallLoginUser)) {
			return Result.error("没有数据");
		}
		QueryWrapper<SmartmallOrderGoods> queryWrapper = QueryGenerator.initQueryWrapper(orderGoods, req.getParameterMap());
		// Keeps only lines whose salary is zero or more and that were sold by the current user, on
		// top of any request filters.
		queryWrapper.ge("salary", 0);
		queryWrapper.eq("saler_id", smartmallLoginUser.getId());
		Page<SmartmallOrderGoods> page = new Page<>(pageNo, pageSize);
		page.setOptimizeCountSql(false);
		IPage<SmartmallOrderGoods> pageList = smartmallOrderGoodsService.page(page, queryWrapper);
		List<SmartmallOrderGoods> records = pageList.getRecords();
		if (ObjectUtil.isNotEmpty(records) && records.size() > 0) {
			// For example, lines for orders 5, 5 and 7 give orderIds [5, 5, 7]. The IN query then
			// loads orders 5 and 7 once each.
			List<Integer> orderIds = records.stream().map(SmartmallOrderGoods::getOrderId).collect(Collectors.toList());
			LambdaQueryWrapper<SmartmallOrder> wrapperOrder = new LambdaQueryWrapper<>();
			wrapperOrder.in((SFunction<SmartmallOrder, ?>) SmartmallOrder::getId, orderIds);
			List<SmartmallOrder> listOrder = smartmallOrderService.list(wrapperOrder);
			List<Integer> orderUserIds = listOrder.stream().map(SmartmallOrder::getUserId).collect(Collectors.toList());
			LambdaQueryWrapper<SmartmallUser> wrapperUser = new LambdaQueryWrapper<>();
			wrapperUser.in((SFunction<SmartmallUser, ?>) SmartmallUser::getId, orderUserIds);
			// The user query is skipped when there are no buyer ids, which avoids running an IN
			// query with an empty list.
			List<SmartmallUser> listUser = orderUserIds.isEmpty() ? List.of() : smartmallUserService.list(wrapperUser);
			// Collectors.toMap throws IllegalStateException if two fetched entries share an id.
			Map<Integer, SmartmallOrder> mapOrder = listOrder.stream().collect(Collectors.toMap(SmartmallOrder::getId, order -> order));
			Map<Integer, SmartmallUser> mapUser = listUser.stream().collect(Collectors.toMap(SmartmallUser::getId, user -> user));
			for (SmartmallOrderGoods record : records) {
				SmartmallOrder order = mapOrder.get(record.getOrderId());
				record.setOrderInfo(order);
				// If a line's order was not found, both the order and the user stay null for that
				// line instead of failing.
				record.setUser(order == null ? null : mapUser.get(order.getUserId()));
			}
		}
		return Result.OK(pageList);
	}
}
