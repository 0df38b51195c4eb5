/*
 * REST endpoints for invoice applications raised against VIP payments. Listing goes through
 * QueryGenerator filters, with an optional comma-separated status filter, and one variant narrows
 * results to the caller's own records. Adding an application is two steps in order: the service
 * saves the application and returns its id, then a second service links the chosen payments to
 * that id. Editing checks who owns the record, and export sends the filtered rows to an Excel
 * view.
 */
package org.jeecg.modules.pay.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.servlet.http.HttpServletRequest;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.apache.shiro.subject.Subject;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.pay.entity.SysVipInvoiceApply;
import org.jeecg.modules.pay.entity.SysVipPayments;
import org.jeecg.modules.pay.service.ISysVipInvoiceApplyService;
import org.jeecg.modules.pay.service.ISysVipInvoicePaymentsService;
import org.jeecg.modules.pay.vo.SysVipInvoiceApplyVo;
import org.jeecgframework.poi.excel.entity.ExportParams;
import org.jeecgframework.poi.excel.view.JeecgEntityExcelView;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: sys_vip_invoice_apply
 */
@Slf4j
@Tag(name="sys_vip_invoice_apply")
@RestController
@RequestMapping("/pay/sysVipInvoiceApply")
public class SysVipInvoiceApplyController extends JeecgController<SysVipInvoiceApply, ISysVipInvoiceApplyService> {
	/**
	 * Main service for application records, used for paging, price calculation, saving, payment
	 * lookups and deletion.
	 */
	@Autowired
	private ISysVipInvoiceApplyService sysVipInvoiceApplyService;
	/**
	 * Service that stores the link rows between an application and its payments.
	 */
	@Autowired
	private ISysVipInvoicePaymentsService sysVipInvoicePaymentsService;
	

	/**
	 * 分页列表查询
	 *
	 * @param sysVipInvoiceApply
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@RequiresPermissions("sys:vip:invoice:apply:list")
	@Operation(summary="sys_vip_invoice_apply-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<SysVipInvoiceApply>> queryPageList(SysVipInvoiceApply sysVipInvoiceApply,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Builds WHERE conditions from the bound entity fields and the raw request parameters.
		QueryWrapper<SysVipInvoiceApply> queryWrapper = QueryGenerator.initQueryWrapper(sysVipInvoiceApply, req.getParameterMap());
		Page<SysVipInvoiceApply> page = new Page<SysVipInvoiceApply>(pageNo, pageSize);
		String  invoiceStatus = req.getParameter("invoiceStatus");
		if(oConvertUtils.isNotEmpty(invoiceStatus)){
			// A value such as "1,3" is split into a status IN ('1','3') condition, ANDed with the
			// other filters.
			queryWrapper.in("status",Arrays.asList(invoiceStatus.split(",")));
		}
		IPage<SysVipInvoiceApply> pageList = sysVipInvoiceApplyService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	@Operation(summary="根据用户名获取开发票申请记录-分页列表查询")
	@GetMapping(value = "/getInvoiceListByUsername")
	public Result<IPage<SysVipInvoiceApply>> getInvoiceListByUsername(SysVipInvoiceApply sysVipInvoiceApply,
																	@RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
																	@RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
																	HttpServletRequest req) {
		Subject subject = SecurityUtils.getSubject();
		// Casts the Shiro principal to LoginUser, so this endpoint expects an authenticated
		// subject.
		LoginUser sysUser = (LoginUser) subject.getPrincipal();
		QueryWrapper<SysVipInvoiceApply> queryWrapper = QueryGenerator.initQueryWrapper(sysVipInvoiceApply, req.getParameterMap());
		Page<SysVipInvoiceApply> page = new Page<SysVipInvoiceApply>(pageNo, pageSize);
		String  invoiceStatus = req.getParameter("invoiceStatus");
		if(oConvertUtils.isNotEmpty(invoiceStatus)){
			queryWrapper.in("status",Arrays.asList(invoiceStatus.split(",")));
		}
		// Added as one more AND condition, so whatever other filters arrive, only rows created by
		// the current username come back.
		queryWrapper.eq("create_by",sysUser.getUsername());
		IPage<SysVipInvoiceApply> pageList = sysVipInvoiceApplyService.page(page, queryWrapper);
		return Result.OK(pageList);
	}


	/**
	 * 计算发票金额
	 * @param paymentIds
	 * @return
	 */
	@GetMapping(value = "/getInvoicePrice")
	public Result<String> getInvoicePrice(@RequestParam(name="paymentIds", required=true) String paymentIds) {
		// The service sums the amounts for the given payment ids. toPlainString keeps the text
		// free of exponents, so a value like 1E+3 is returned as "1000".
		BigDecimal invoicePrice = sysVipInvoiceApplyService.getInvoicePrice(paymentIds);
		return Result.ok(invoicePrice.toPlainString());
	}


	/**
	 *   添加
	 *
	 * @param sysVipInvoiceApplyVo
	 * @return
	 */
	@AutoLog(value = "添加发票申请记录")
	@Operation(summary="添加发票申请记录")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody SysVipInvoiceApplyVo sysVipInvoiceApplyVo) {
		// Must run first, because the returned application id is the foreign key used to link the
		// payments on the next line.
		String applyId = sysVipInvoiceApplyService.saveInvoiceApply(sysVipInvoiceApplyVo);
		sysVipInvoicePaymentsService.saveInvoicePayments(applyId,sysVipInvoiceApplyVo.getPaymentIds());
		return Result.OK("发票申请成功！");
	}

	/**
	 *  编辑
	 *
	 * @param sysVipInvoiceApply
	 * @return
	 */
	@AutoLog(value = "sys_vip_invoice_apply-编辑")
	@Operation(summary="sys_vip_invoice_apply-编辑")
	@RequestMapping(value = "/edit",method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<String> edit(@RequestBody SysVipInvoiceApply sysVipInvoiceApply) {
		Subject subject = SecurityUtils.getSubject();
		LoginUser sysUser = (LoginUser) subject.getPrincipal();
		// The existing row is loaded to check ownership before anything is written.
		SysVipInvoiceApply oldApply = sysVipInvoiceApplyService.getById(sysVipInvoiceApply.getId());
		// Edits are allowed for the record's creator or for a holder of the list permission. A
		// missing record and someone else's record get the same error.
		if(oldApply == null || (!sysUser.getUsername().equals(oldApply.getCreateBy()) && !subject.isPermitted("sys:vip:invoice:apply:list"))){
			return Result.error("未找到对应数据");
		}
		// Price is cleared so an edit cannot change the amount. By default MyBatis-Plus leaves
		// null fields out of updateById, so the stored price stays.
		sysVipInvoiceApply.setPrice(null);
		sysVipInvoiceApplyService.updateById(sysVipInvoiceApply);
		return Result.OK("编辑成功!");
	}

	@GetMapping(value = "/queryInvoicePaymentList")
	public Result<IPage<SysVipPayments>> queryInvoicePaymentList(@RequestParam(name = "id", required = true) String id,
																 @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
																 @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
																 HttpServletRequest req) {
		Page<SysVipPayments> page = new Page<SysVipPayments>(pageNo, pageSize);
		// The id here is an invoice application id, and the result is the page of payments linked
		// to it.
		IPage<SysVipPayments> pageList = sysVipInvoiceApplyService.queryPaymentListByInvoiceId(id,page);
		return Result.OK(pageList);
	}

	@GetMapping(value = "/queryPaymentList")
	public Result<IPage<SysVipPayments>> queryPaymentList(@RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
														 @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
														 HttpServletRequest req) {
		Page<SysVipPayments> page = new Page<SysVipPayments>(pageNo, pageSize);
		// The tenant is taken from the request, and only that tenant's payments are queried.
		String tenantId = TokenUtils.getTenantIdByRequest(req);
		IPage<SysVipPayments> pageList = sysVipInvoiceApplyService.queryPaymentList(page, oConvertUtils.getInt(tenantId));
		return Result.OK(pageList);
	}




	/**
	 * 删除发票申请
	 *
	 * @param id
	 * @return
	 */
	@DeleteMapping(value = "/deleteInvoiceApply")
	public Result<String> deleteInvoiceApply(@RequestParam(name = "id") String id) {
		// Removal, and any related cleanup, is left to the service.
		sysVipInvoiceApplyService.deleteInvoiceApply(id);
		return Result.OK("删除成功！");
	}


	/**
	 * 导出excel
	 *
	 * @param request
	 * @param sysVipInvoiceApply
	 */
	@RequiresPermissions("sys:vip:invoice:apply:exportXls")
	@RequestMapping(value = "/exportXls")
	public ModelAndView exportXls(HttpServletRequest request, SysVipInvoiceApply sysVipInvoiceApply) {
		QueryWrapper<SysVipInvoiceApply> queryWrapper = QueryGenerator.initQueryWrapper(sysVipInvoiceApply, request.getParameterMap());
		Subject subject = SecurityUtils.getSubject();
		LoginUser sysUser = (LoginUser) subject.getPrincipal();
		// An optional comma-separated id list narrows the export to the selected rows.
		String  selections = request.getParameter("selections");
		if(oConvertUtils.isNotEmpty(selections)){
			List<String> selectionList = Arrays.asList(selections.split(","));
			queryWrapper.in("id",selectionList);
		}
		String  invoiceStatus = request.getParameter("invoiceStatus");
		if(oConvertUtils.isNotEmpty(invoiceStatus)){
			// Unlike the list endpoints, status is matched with equals here, so a comma-separated
			// value is not split.
			queryWrapper.eq("status",invoiceStatus);
		}
		// Not paged: every row that matches the conditions is exported.
		List<SysVipInvoiceApply> pageList = sysVipInvoiceApplyService.list(queryWrapper);
		// AutoPoi 导出Excel
		ModelAndView mv = new ModelAndView(new JeecgEntityExcelView());
		mv.addObject("fileName", "发票申请");
		mv.addObject("entity", SysVipInvoiceApply.class);
		// ExportParams takes the title, a second title naming the exporting user, and the sheet
		// name.
		mv.addObject("params", new ExportParams("发票申请" , "导出人:" + sysUser.getRealname(), "发票申请明细"));
		// JeecgEntityExcelView reads the fileName, entity, params and data keys. The entity class
		// decides the columns.
		mv.addObject("data", pageList);
		return mv;
	}



}
