/*
 * Serves an order statistics report over REST by handing every request to the injected
 * ISoSoDetailsService. Plain create, read, update and delete endpoints pass entities or ids
 * straight through, and Excel export and import are handed to the JeecgController base class. The
 * three report endpoints first check whether vendorType equals "外部" to choose between two service
 * queries. They then round the BigDecimal amount, unit price and quantity on each returned record
 * in place before wrapping the list or page in a Result.
 */
package org.jeecg.modules.report.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.report.entity.SoSoDetails;
import org.jeecg.modules.report.service.ISoSoDetailsService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
 * @Description: 订单统计报表
 */
@Api(tags="订单统计报表")
@RestController
@RequestMapping("/report/soSoDetails")
public class SoSoDetailsController extends JeecgController<SoSoDetails, ISoSoDetailsService> {
	private static final Logger log = LoggerFactory.getLogger(SoSoDetailsController.class);
	/**
	 * Injected service of the same type the base class is parameterised with; every handler below
	 * reads or writes through it.
	 */
	@Autowired
	private ISoSoDetailsService soSoDetailsService;
	
	/**
	 * 分页列表查询
	 *
	 * @param soSoDetails
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "订单统计报表-分页列表查询")
	@ApiOperation(value="订单统计报表-分页列表查询", notes="订单统计报表-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(SoSoDetails soSoDetails,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Builds conditions from the bound entity fields together with the raw request parameter
		// map, so filters arrive as ordinary query parameters next to pageNo and pageSize.
		QueryWrapper<SoSoDetails> queryWrapper = QueryGenerator.initQueryWrapper(soSoDetails, req.getParameterMap());
		// Page numbers start at 1; without parameters this asks for page 1 with 10 rows.
		Page<SoSoDetails> page = new Page<SoSoDetails>(pageNo, pageSize);
		IPage<SoSoDetails> pageList = soSoDetailsService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 *
	 * @param soSoDetails
	 * @return
	 */
	@AutoLog(value = "订单统计报表-添加")
	@ApiOperation(value="订单统计报表-添加", notes="订单统计报表-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody SoSoDetails soSoDetails) {
		 // The boolean returned by save is not checked, so the success message is sent whenever no
		 // exception is thrown.
		 soSoDetailsService.save(soSoDetails);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param soSoDetails
	 * @return
	 */
	@AutoLog(value = "订单统计报表-编辑")
	@ApiOperation(value="订单统计报表-编辑", notes="订单统计报表-编辑")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<?> edit(@RequestBody SoSoDetails soSoDetails) {
		// Matches the row by the id carried in the request body; the message does not depend on
		// whether a row was actually updated.
		soSoDetailsService.updateById(soSoDetails);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "订单统计报表-通过id删除")
	@ApiOperation(value="订单统计报表-通过id删除", notes="订单统计报表-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		soSoDetailsService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "订单统计报表-批量删除")
	@ApiOperation(value="订单统计报表-批量删除", notes="订单统计报表-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Splits the comma list into ids, for example "a,b,c" becomes three ids; "a,,b" yields an
		// empty id between them, and trailing empty parts are dropped by split.
		this.soSoDetailsService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功！");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "订单统计报表-通过id查询")
	@ApiOperation(value="订单统计报表-通过id查询", notes="订单统计报表-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		// getById gives null when no row has this id, and that null is wrapped as the result.
		SoSoDetails soSoDetails = soSoDetailsService.getById(id);
		return Result.OK(soSoDetails);
	}

	/**
	 * 导出excel
	 *
	 * @param request
	 * @param soSoDetails
	 */
	@RequestMapping(value = "/exportXls")
	public ModelAndView exportXls(HttpServletRequest request, SoSoDetails soSoDetails) {
		// Passes the request, the bound entity, the entity class and the report title to the
		// base-class export.
		return super.exportXls(request, soSoDetails, SoSoDetails.class, "订单统计报表");
	}

	/**
	 * 通过excel导入数据
	 *
	 * @param request
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/importExcel", method = RequestMethod.POST)
	public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
		// The base class reads the uploaded workbook as SoSoDetails rows.
		return super.importExcel(request, response, SoSoDetails.class);
	}



	/**
	 * 订单统计报表查询
	 * @Param; vendorType 内外部
	 * @Param: startYearMonth 开始日期
	 * @Param: endYearMonth 结束日期
	 * @Param: department 部门
	 * @Param: customer 客户
	 * @Param: pageNo 页面，pageSize 每页条数
	 */
	@AutoLog(value = "订单统计报表查询")
	@ApiOperation(value="订单统计报表查询", notes="订单统计报表查询")
	@ApiImplicitParams({
			// required here only affects the API docs; a plain String parameter is bound as
			// optional, so an absent vendorType arrives as null.
			@ApiImplicitParam(name = "vendorType", value = "内外部",required = true),
			@ApiImplicitParam(name = "startYearMonth" , value = "开始年月"),
			@ApiImplicitParam(name = "endYearMonth" , value = "结束年月"),
			@ApiImplicitParam(name = "department" , value = "部门"),
			@ApiImplicitParam(name = "customer" , value = "客户"),
			@ApiImplicitParam(name = "pageNo" , value = "页码",required = true),
			@ApiImplicitParam(name = "pageSize" , value = "每页条数",required = true),
	})
	@GetMapping("/getSO_SOMainReport")
	public Result<IPage<SoSoDetails>> getSO_SOMainReport(String vendorType,
														 String startYearMonth,
														 String endYearMonth,
														 String department,
														 String customer,
														 @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
														 @RequestParam(name="pageSize", defaultValue="10") Integer pageSize){
		// These keys are the names the service query reads; any parameter that was not sent is
		// stored as null.
		Map<String, Object> map = new HashMap<>();
		map.put("startYearMonth", startYearMonth);
		map.put("endYearMonth", endYearMonth);
		map.put("vendorType", vendorType);
		map.put("department", department);
		map.put("customer", customer);
		Result<IPage<SoSoDetails>> result = new Result<>();
		Page<SoSoDetails> page = new Page<SoSoDetails>(pageNo, pageSize);
		try{
			// Placeholder page; both branches below replace it.
			IPage<SoSoDetails> list = new Page<>();
			// Only the exact text "外部" selects the first query, and every other value, including
			// an empty string, selects the second. A null vendorType throws here, and that throw
			// is caught below.
			if(vendorType.equals("外部")){
				list = soSoDetailsService.getSO_SOMainReport(page,map);
			}else {
				list = soSoDetailsService.getSO_SOMainReport2(page,map);
			}
			// Rounds the returned records in place with HALF_UP, for example amount 12.345 becomes
			// 12.35 and unit price 1.234567 becomes 1.23457.
			for(SoSoDetails so : list.getRecords()){
				// The isNotEmpty guards skip null fields, so setScale is never called on a missing
				// value.
				if(oConvertUtils.isNotEmpty(so.getINatMoney())){
					so.setINatMoney(so.getINatMoney().setScale(2, BigDecimal.ROUND_HALF_UP));
				}
				if(oConvertUtils.isNotEmpty(so.getINatUnitPrice())){
					so.setINatUnitPrice(so.getINatUnitPrice().setScale(5, BigDecimal.ROUND_HALF_UP));
				}
				if(oConvertUtils.isNotEmpty(so.getIQuantity())){
					so.setIQuantity(so.getIQuantity().setScale(5, BigDecimal.ROUND_HALF_UP));
				}
			}
			result.setResult(list);
			result.success("查询成功");
			return result;
		}catch (Exception e){
			result.error500("查询失败：" + e.getMessage());
			// After recording the error on result, the handler leaves by throwing the wrapped
			// exception instead of returning result.
			throw new RuntimeException(e);
		}
	}



	/*订单报表统计图客户模块*/
	@AutoLog(value = "订单报表统计图-客户")
	@ApiOperation(value="订单报表统计图-客户", notes="订单报表统计图-客户")
	@ApiImplicitParams({
			// As on the paged report, vendorType is marked required only for documentation, and a
			// missing value is null at the equals check.
			@ApiImplicitParam(name = "vendorType", value = "内外部",required = true),
			@ApiImplicitParam(name = "startYearMonth" , value = "开始年月"),
			@ApiImplicitParam(name = "endYearMonth" , value = "结束年月"),
			@ApiImplicitParam(name = "department" , value = "部门"),
	})
	@GetMapping("/QuerySO_SOMainReportBydepartment")
	public Result<List<SoSoDetails>> QuerySO_SOMainReportBydepartment(String vendorType,
																	  String startYearMonth,
																	  String endYearMonth,
																	  String department,
																	  String customer){
		// Nothing here catches exceptions, so a null vendorType or a failing query propagates
		// directly to the caller.
		Result<List<SoSoDetails>> result = new Result<>();
		List<SoSoDetails> list = new ArrayList<>();
		if(vendorType.equals("外部")){
			// Arguments go in the order department, customer, vendorType, start month, end month,
			// which the service signature expects.
			list = soSoDetailsService.QuerySO_SOMainReportBydepartment(department,customer,vendorType,startYearMonth,endYearMonth);
			result.setResult(list);
		}else {
			list = soSoDetailsService.QuerySO_SOMainReportBydepartment2(department,customer,vendorType,startYearMonth,endYearMonth);
			result.setResult(list);
		}

		// Unlike the paged report, all three fields are rounded to 2 places here, so a quantity of
		// 1.234567 becomes 1.23.
		for(SoSoDetails so : list){
			if(oConvertUtils.isNotEmpty(so.getINatMoney())){
				so.setINatMoney(so.getINatMoney().setScale(2, BigDecimal.ROUND_HALF_UP));
			}
			if(oConvertUtils.isNotEmpty(so.getINatUnitPrice())){
				so.setINatUnitPrice(so.getINatUnitPrice().setScale(2, BigDecimal.ROUND_HALF_UP));
			}
			if(oConvertUtils.isNotEmpty(so.getIQuantity())){
				so.setIQuantity(so.getIQuantity().setScale(2, BigDecimal.ROUND_HALF_UP));
			}
		}
		// The list was stored in result before rounding, and rounding changes those same objects,
		// so the rounded values are returned.
		return result;
	}

	/*订单报表统计图部门模块*/
	@AutoLog(value = "订单报表统计图-部门")
	@ApiOperation(value="订单报表统计图-部门", notes="订单报表统计图-部门")
	@ApiImplicitParams({
			// The customer filter is documented, and department is still bound from the request
			// although it is not listed here.
			@ApiImplicitParam(name = "vendorType", value = "内外部",required = true),
			@ApiImplicitParam(name = "startYearMonth" , value = "开始年月"),
			@ApiImplicitParam(name = "endYearMonth" , value = "结束年月"),
			@ApiImplicitParam(name = "customer" , value = "客户"),
	})
	@GetMapping("/QuerySO_SOMainReportBycustomer")
	public Result<List<SoSoDetails>> QuerySO_SOMainReportBycustomer(String vendorType,
																	String startYearMonth,
																	String endYearMonth,
																	String customer,
																	String department){
		Result<List<SoSoDetails>> result = new Result<>();
		List<SoSoDetails> list = new ArrayList<>();
		if(vendorType.equals("外部")){
			// Customer comes first and department second, the reverse of the department chart
			// call, so keep this order when changing either service method.
			list = soSoDetailsService.QuerySO_SOMainReportBycustomer(customer,department,vendorType,startYearMonth,endYearMonth);
			result.setResult(list);
		}else {
			list = soSoDetailsService.QuerySO_SOMainReportBycustomer2(customer,department,vendorType,startYearMonth,endYearMonth);
			result.setResult(list);
		}

		// Same 2-place HALF_UP rounding as the department chart, for example an amount of 7.005
		// becomes 7.01.
		for(SoSoDetails so : list){
			if(oConvertUtils.isNotEmpty(so.getINatMoney())){
				so.setINatMoney(so.getINatMoney().setScale(2, BigDecimal.ROUND_HALF_UP));
			}
			if(oConvertUtils.isNotEmpty(so.getINatUnitPrice())){
				so.setINatUnitPrice(so.getINatUnitPrice().setScale(2, BigDecimal.ROUND_HALF_UP));
			}
			if(oConvertUtils.isNotEmpty(so.getIQuantity())){
				so.setIQuantity(so.getIQuantity().setScale(2, BigDecimal.ROUND_HALF_UP));
			}
		}
		// Holds whichever of the two query results was chosen, rounded in place.
		return result;
	}
}
