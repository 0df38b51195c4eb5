/*
 * Exposes REST endpoints under /pay/vipMembership for tenant membership records and the payments
 * made for them. The create, edit and delete endpoints hand the entity straight to
 * ISysVipMembershipService behind Shiro permission checks. getVipMember builds a quota view from
 * the tenant's first membership row, or a default level when there is none, using per-level limits
 * from PayVipResourceEnum plus any purchased add-ons; the service then fills in usage counts. The
 * tenant comes from the request through TokenUtils and the user from the Shiro subject, while
 * payment listings go through ISysVipPaymentsService.
 */
package org.jeecg.modules.pay.controller;

import cn.hutool.core.collection.CollectionUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.apache.shiro.authz.annotation.RequiresRoles;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.constant.enums.vip.PayVipResourceEnum;
import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.system.vo.SysPayVipVo;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.pay.entity.SysVipMembership;
import org.jeecg.modules.pay.entity.SysVipPayments;
import org.jeecg.modules.pay.enums.PayVipExtendEnum;
import org.jeecg.modules.pay.service.ISysVipMembershipService;
import org.jeecg.modules.pay.service.ISysVipPaymentsService;
import org.jeecg.modules.pay.vo.PayExtendVo;
import org.jeecg.modules.pay.vo.SysPaymentsUserVo;
import org.jeecg.modules.pay.vo.SysVipMembershipVo;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: 会员表
 */
@Tag(name="会员表")
@RestController
@RequestMapping("/pay/vipMembership")
@Slf4j
public class SysVipMembershipController extends JeecgController<SysVipMembership, ISysVipMembershipService> {
	/**
	 * Service for membership rows; used here alongside the inherited base-controller service
	 * reference.
	 */
	@Autowired
	private ISysVipMembershipService sysVipMembershipService;
	/**
	 * Service for payment rows, used only by the two payment list endpoints.
	 */
	@Autowired
	private ISysVipPaymentsService sysVipPaymentsService;


	/***
	 * 获取是否是VIP用户信息
	 * @Param []
	 * @return org.jeecg.common.api.vo.Result<org.jeecg.common.system.vo.SysPayVipVo>
	 */
	@GetMapping("/verifyVipIdentity")
	public Result<SysPayVipVo> verifyVipIdentity(){
		// No request data is passed, so the service works out the current caller's VIP status on
		// its own.
		SysPayVipVo sysPayVipVo= sysVipMembershipService.verifyVipIdentity();
		return Result.ok(sysPayVipVo);
	}


	/**
	 * 分页列表查询
	 * @param sysVipMembership
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@Operation(summary="会员表-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<SysVipMembership>> queryPageList(SysVipMembership sysVipMembership,
													@RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
													@RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
													HttpServletRequest req) {
		// Conditions come from both the bound entity fields and the raw request parameters, so
		// extra query parameters can also narrow the result.
		QueryWrapper<SysVipMembership> queryWrapper = QueryGenerator.initQueryWrapper(sysVipMembership, req.getParameterMap());
		// Page numbers are 1-based; with no parameters the first 10 rows are returned.
		Page<SysVipMembership> page = new Page<SysVipMembership>(pageNo, pageSize);
		IPage<SysVipMembership> pageList = sysVipMembershipService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 *   添加
	 * @param sysVipMembership
	 * @return
	 */
	@AutoLog(value = "会员表-添加")
	@Operation(summary="会员表-添加")
	@PostMapping(value = "/add")
	@RequiresPermissions("pay:vipMembership:add")
	public Result<String> add(@RequestBody SysVipMembership sysVipMembership) {
		if (StringUtils.isNotEmpty(sysVipMembership.getUserId())){
			LoginUser user = (LoginUser)SecurityUtils.getSubject().getPrincipal();
			sysVipMembership.setUserId(user.getId());
		}
		sysVipMembershipService.save(sysVipMembership);
		return Result.OK("添加成功！");
	}

	/**
	 *  编辑
	 * @param sysVipMembership
	 * @return
	 */
	@AutoLog(value = "会员表-编辑")
	@Operation(summary="会员表-编辑")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	@RequiresPermissions("pay:vipMembership:edit")
	public Result<String> edit(@RequestBody SysVipMembership sysVipMembership) {
		sysVipMembershipService.updateById(sysVipMembership);
		return Result.OK("编辑成功!");
	}

	/**
	 *   通过id删除
	 * @param id
	 * @return
	 */
	@AutoLog(value = "会员表-通过id删除")
	@Operation(summary="会员表-通过id删除")
	@DeleteMapping(value = "/delete")
	@RequiresPermissions("pay:vipMembership:delete")
	public Result<String> delete(@RequestParam(name="id",required=true) String id) {
		sysVipMembershipService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 *  批量删除
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "会员表-批量删除")
	@Operation(summary="会员表-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	@RequiresPermissions("pay:vipMembership:deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// The ids arrive as one comma-separated string, e.g. "a,b,c" becomes three ids removed in
		// a single call.
		this.sysVipMembershipService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	/**
	 * 通过id查询
	 * @param id
	 * @return
	 */
	@Operation(summary="会员表-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<SysVipMembership> queryById(@RequestParam(name="id",required=true) String id) {
		SysVipMembership sysVipMembership = sysVipMembershipService.getById(id);
		// A missing row is reported as an error result rather than an OK result with null data.
		if(sysVipMembership==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(sysVipMembership);
	}

/**
 *  获取当前租户的会员信息
 * @param req
 * @return
 */
@GetMapping(value = "/getVipMember")
public Result<SysVipMembershipVo> getVipMember(@RequestParam(name="memberType",required=false) String memberType,HttpServletRequest req){

	//获取当前登录租户信息
	if (oConvertUtils.isEmpty(TokenUtils.getTenantIdByRequest(req))) {
		// The tenant id must be present before it is parsed as an Integer on the next line.
		return Result.error("当前登录租户为空，获取会员信息失败！");
	}
	// TokenUtils is called a second time here rather than reusing the value already checked.
	Integer tenantId = oConvertUtils.getInt(TokenUtils.getTenantIdByRequest(req));
	LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

	LambdaQueryWrapper<SysVipMembership> query = new LambdaQueryWrapper<>();
	// Rows are always restricted to the caller's tenant; memberType narrows them further only when
	// it is non-empty.
	query.eq(SysVipMembership::getTenantId, tenantId);
	if (StringUtils.isNotEmpty(memberType)){
		query.eq(SysVipMembership::getMemberType,memberType);
	}
	List<SysVipMembership> vipMemberships = sysVipMembershipService.list(query);
	SysVipMembership sysVipMembership = new SysVipMembership();
	if (CollectionUtil.isEmpty(vipMemberships)) {
		//无会员记录时按默认会员配置返回
		sysVipMembership.setMemberType(PayVipResourceEnum.DEFAULT.getCode());
	}else {
		// When several rows match, only the first is used, and since no ordering is applied the
		// database decides which row that is.
		sysVipMembership = vipMemberships.get(0);
	}
	SysVipMembershipVo sysVipMembershipVo = new SysVipMembershipVo();
	// Entity fields such as the purchased add-on counts and end time are copied first, so the
	// limit setters below override or extend them.
	BeanUtils.copyProperties(sysVipMembership, sysVipMembershipVo);
	//查看当前会员的各项资源上限
	PayVipResourceEnum payVipResourceEnum = PayVipResourceEnum.valueOfType(sysVipMembership.getMemberType());
	sysVipMembershipVo.setMaxAppCount(payVipResourceEnum.getMaxAppCount());
	//短信条数
	int maxSmsCount = payVipResourceEnum.getMaxSmsCount();
	// The purchased SMS count is read from the VO, which holds the value copied from the entity,
	// e.g. a level allowing 100 messages with 50 bought gives 150.
	if (null != sysVipMembershipVo.getSmsCountBuy()){
		//在会员默认值的基础上加上购买的数量
		maxSmsCount += sysVipMembershipVo.getSmsCountBuy();
	}
	sysVipMembershipVo.setMaxSmsCount(maxSmsCount);
	//上传大小
	int maxUploadSize = payVipResourceEnum.getMaxUploadSize();
	// Purchased upload size adds to the level's upload limit in the same way; a null purchase
	// leaves the level value unchanged.
	if (null != sysVipMembershipVo.getUploadSizeBuy()){
		//在会员默认值的基础上加上购买的上传大小
		maxUploadSize += sysVipMembershipVo.getUploadSizeBuy();
	}
	sysVipMembershipVo.setMaxUploadSize(maxUploadSize);
	//账号
	int maxTenantUserCount = payVipResourceEnum.getMaxTenantUserCount();
	// The purchased account count is read directly from the entity rather than the VO, with the
	// same null-means-none rule.
	Integer userCountBuy = sysVipMembership.getUserCountBuy();
	if (null != userCountBuy){
		//在会员默认值的基础上加上购买的账号数
		maxTenantUserCount += userCountBuy;
	}
	sysVipMembershipVo.setMaxTenantUserCount(maxTenantUserCount);
	// The remaining limits come only from the level, with no purchased extras added.
	sysVipMembershipVo.setMaxTableCount(payVipResourceEnum.getMaxTableCount());
	sysVipMembershipVo.setMaxWorkFlowCount(payVipResourceEnum.getMaxWorkFlowCount());
	sysVipMembershipVo.setMaxBigScreenCount(payVipResourceEnum.getMaxBigScreenCount());
	sysVipMembershipVo.setMaxTableControlCount(payVipResourceEnum.getMaxTableControlCount());
	sysVipMembershipVo.setMaxTenantCount(payVipResourceEnum.getMaxTenantCount());
	sysVipMembershipVo.setMemberType(sysVipMembership.getMemberType());
	sysVipMembershipVo.setMaxJmReportCount(payVipResourceEnum.getMaxJmReportCount());
	sysVipMembershipVo.setMaxJmReportSourceCount(payVipResourceEnum.getMaxJmReportSourceCount());
	sysVipMembershipVo.setMaxBigScreenSourceCount(payVipResourceEnum.getMaxBigScreenSourceCount());
	sysVipMembershipVo.setMaxDragPageCount(payVipResourceEnum.getMaxDragPageCount());
	if(null!=sysVipMembership.getEndTime()) {
		sysVipMembershipVo.setEndTime(sysVipMembership.getEndTime());
	}
	// The service returns the VO to use, filling in current usage for this user; the reference is
	// replaced with its result.
	sysVipMembershipVo = sysVipMembershipService.getUseCount(sysVipMembershipVo,sysUser.getUsername(),sysUser.getId());

	return Result.ok(sysVipMembershipVo);
}

@GetMapping(value = "/getPayMsgByType")
public Result<SysVipMembershipVo> getPayMsgByType(@RequestParam(name="memberType") String memberType,HttpServletRequest req){
	SysVipMembershipVo sysVipMembershipVo = new SysVipMembershipVo();
	// Lookup happens before the tenant check, so an unknown member type fails first with a
	// payment-info error.
	PayVipResourceEnum payVipResourceEnum = PayVipResourceEnum.valueOfType(memberType);
	if (null == payVipResourceEnum){
		return Result.error("获取支付信息失败");
	}
	// The price is the level's list price; the discount is added at the end once the tenant has
	// been checked.
	sysVipMembershipVo.setPrice(payVipResourceEnum.getPrice());

	//获取当前登录租户信息
	if (oConvertUtils.isEmpty(TokenUtils.getTenantIdByRequest(req))) {
		return Result.error("当前登录租户为空，获取支付价格失败！");
	}
	Integer tenantId = oConvertUtils.getInt(TokenUtils.getTenantIdByRequest(req));

	LambdaQueryWrapper<SysVipMembership> query = new LambdaQueryWrapper<>();
	// Unlike getVipMember, this lookup ignores member type and takes the tenant's first row of any
	// type.
	query.eq(SysVipMembership::getTenantId, tenantId);
	List<SysVipMembership> sysVipMembership = sysVipMembershipService.list(query);
	if (CollectionUtil.isEmpty(sysVipMembership)) {
		// With no membership yet, the end time is the current moment, so the reported expiry is
		// now.
		sysVipMembershipVo.setEndTime(new Date());
	}else{
		//返回会员过期时间
		sysVipMembershipVo.setEndTime(sysVipMembership.get(0).getEndTime());
	}
	// The discount comes from the requested level, not from the tenant's existing membership.
	sysVipMembershipVo.setDiscount(payVipResourceEnum.getDiscount());
	return Result.ok(sysVipMembershipVo);
}

	/***
	 * 已禁用，调用时抛出异常
	 */
	@GetMapping("/checkSmsSendLimit")
	public boolean checkSmsSendLimit(){
		throw new JeecgBootException("此方法已禁用");
	}

	/***
	 * 已禁用，调用时抛出异常
	 */
	@GetMapping("/plusSmsCountYearUsed")
	public boolean plusSmsCountYearUsed(){
		throw new JeecgBootException("此方法已禁用");
	}

	/**
	 * sys_vip_payments-分页列表查询
	 *
	 * @param sysPaymentsUserVo
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@RequiresRoles(value={"admin","J3rRzjI28B"},logical=Logical.OR)
	@Operation(summary="sys_vip_payments-分页列表查询")
	@GetMapping(value = "/paymentsList")
	public Result<IPage<SysPaymentsUserVo>> queryPageList(SysPaymentsUserVo sysPaymentsUserVo,
								   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
								   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
								   HttpServletRequest req) {
		// Paging applies to the joined payment-and-user view that the service returns.
		Page<SysPaymentsUserVo> page = new Page<SysPaymentsUserVo>(pageNo, pageSize);
		// Empty strings are passed when no full range is given.
		String startTime  = "";
		String entTime  = "";
		// A range is built only when both begin and end are set; if either is missing, both bounds
		// stay empty.
		if (null != sysPaymentsUserVo.getPayTimeBegin() && null != sysPaymentsUserVo.getPayTimeEnd()) {
			// Each bound is widened to whole days, from 00:00:00 on the begin day to 23:59:59 on
			// the end day, so payments on the end day are included.
			startTime  = DateUtils.formatDate(sysPaymentsUserVo.getPayTimeBegin(), "yyyy-MM-dd")+" 00:00:00";
			entTime  = DateUtils.formatDate(sysPaymentsUserVo.getPayTimeEnd(), "yyyy-MM-dd")+" 23:59:59";
		}
		// Filtering by the remaining fields of the search object, and how empty bounds are
		// handled, is left to the service.
		IPage<SysPaymentsUserVo> pageList = sysVipPaymentsService.pagePaymentsList(page, sysPaymentsUserVo,startTime,entTime);
    	return Result.OK(pageList);
	}

	/**
	 * 获取拓展包价格列表
	 *
	 * @param type 会员拓展包类型
	 * @return
	 */
	@GetMapping(value = "/getVipExtend")
	public Result<List<PayExtendVo>> getVipExtend(@RequestParam(name="type") String type){
		//判断是否存在会员，不存在返回错误
		SysPayVipVo sysPayVipVo = sysVipMembershipService.verifyVipIdentity();
		// The status flag is unboxed here, so the service must return a non-null value for izVip.
		if (!sysPayVipVo.getIzVip()){
			return Result.error("非会员暂不支持购买拓展包");
		}

		// Prices come from the add-on enum for the requested type; an unknown type yields an empty
		// list, which is reported as an error.
		List<PayExtendVo> extendList = PayVipExtendEnum.getExtendList(type);
		if (CollectionUtil.isEmpty(extendList)){
			return Result.error("当前拓展包不支持购买");
		}
		return Result.ok(extendList);
	}

	/**
	 * 获取当前用户对应的租户支付信息
	 * @param sysVipPayments
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@GetMapping(value = "/paymentsUserList")
	public Result<IPage<SysVipPayments>> paymentsUserList(SysVipPayments sysVipPayments,
												   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
												   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
												   HttpServletRequest req) {

		// The caller's id is used below to limit results to the caller's own payments.
		LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

		LambdaQueryWrapper<SysVipPayments> queryWrapper = new LambdaQueryWrapper<>();
		// Buy type filters only when the caller supplies it.
		if (oConvertUtils.isNotEmpty(sysVipPayments.getBuyType())){
			queryWrapper.eq(SysVipPayments::getBuyType,sysVipPayments.getBuyType());
		}
		// A given pay time selects that whole calendar day rather than an exact timestamp.
		if (oConvertUtils.isNotEmpty(sysVipPayments.getPayTime())){
			String startTime  = DateUtils.formatDate(sysVipPayments.getPayTime(), "yyyy-MM-dd")+" 00:00:00";
			String endTime  = DateUtils.formatDate(sysVipPayments.getPayTime(), "yyyy-MM-dd")+" 23:59:59";
			queryWrapper.between(SysVipPayments::getPayTime,startTime,endTime);
		}
		// The tenant id is taken from the request as a string and parsed to an Integer for the
		// tenant filter.
		String tenantId = TokenUtils.getTenantIdByRequest(req);
		queryWrapper.eq(SysVipPayments::getUserId,sysUser.getId());
		queryWrapper.eq(SysVipPayments::getPayStatus,"3");//只查支付成功的订单
		queryWrapper.eq(SysVipPayments::getTenantId,Integer.valueOf(tenantId));//只查当前租户的订单
		// Only these four columns are loaded, so every other field of the returned records is
		// null.
		queryWrapper.select(SysVipPayments::getBuyYears,SysVipPayments::getPayTime,SysVipPayments::getBuyType,SysVipPayments::getTotalAmount);//价格展示实付金额
		queryWrapper.orderByDesc(SysVipPayments::getCreateTime);//按照创建时间倒序
		Page<SysVipPayments> page = new Page<SysVipPayments>(pageNo, pageSize);
		// User, status and tenant filters are always applied, while buy type and pay time are
		// applied only when supplied.
		IPage<SysVipPayments> pageList = sysVipPaymentsService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
}
