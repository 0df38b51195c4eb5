/*
 * Serves REST endpoints for fabric packing lists: paged lists, a lookup of shipping details to
 * build a new list from, save, edit, delete, a submit flag and Excel export and import. Each
 * endpoint checks its input, hands the work to the packing-list service and wraps the outcome in a
 * Result. List queries build a MyBatis-Plus QueryWrapper, either from request parameters or by
 * hand, and pass it with a Page to the service. The submit pair flips the status field between "1"
 * and "0" by loading and rewriting the whole record. Export adds each record's item lines through
 * the item service, and import sends each parsed row back through saveMain.
 */
package org.jeecg.modules.splfi.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.documents.shippingDetails.entity.VO.SyShippingDetailsVo;
import org.jeecg.modules.splfi.entity.SyPackingListFabric;
import org.jeecg.modules.splfi.entity.SyPackingListFabricItem;
import org.jeecg.modules.splfi.service.ISyPackingListFabricItemService;
import org.jeecg.modules.splfi.service.ISyPackingListFabricService;
import org.jeecg.modules.splfi.vo.SyPackingListFabricPage;
import org.jeecgframework.poi.excel.ExcelImportUtil;
import org.jeecgframework.poi.excel.entity.ExportParams;
import org.jeecgframework.poi.excel.entity.ImportParams;
import org.jeecgframework.poi.excel.view.JeecgEntityExcelView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

 /**
 * @Description: 装箱单面料
 */
@Api(tags="装箱单面料")
@RestController
@RequestMapping("/splfi/syPackingListFabric")
public class SyPackingListFabricController {

	/**
	 * Only importExcel writes to this logger, when a sheet fails to parse or save.
	 */
	private static final Logger log = LoggerFactory.getLogger(SyPackingListFabricController.class);
	/**
	 * Every endpoint here calls this service for header records and the queries built on them.
	 */
	@Autowired
	private ISyPackingListFabricService syPackingListFabricService;
	/**
	 * Only exportXls uses this, to load the item lines for each exported header.
	 */
	@Autowired
	private ISyPackingListFabricItemService syPackingListFabricItemService;

	/**
	 * @Description: 装箱单面料--分页列表查询
	 * @param syPackingListFabric
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "装箱单面料-分页列表查询")
	@ApiOperation(value = "装箱单面料-分页列表查询", notes = "装箱单面料-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<SyPackingListFabric>> queryPageList(SyPackingListFabric syPackingListFabric,
															@RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
															@RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
															HttpServletRequest req) {
		Result<IPage<SyPackingListFabric>> result = new Result<IPage<SyPackingListFabric>>();
		// Order and container numbers are read and then nulled before initQueryWrapper, so the
		// generator builds no condition of its own from them. They are added back below as exact
		// matches on columns of alias a.
		String orderNumber = syPackingListFabric.getOrderNumber();
		String containerNumber = syPackingListFabric.getContainerNumber();
		syPackingListFabric.setOrderNumber(null);
		syPackingListFabric.setContainerNumber(null);
		// The login principal is read from the Shiro subject here but only printed.
		LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		System.out.println("sysUser的数据为:\t" + sysUser);
		// The generator turns the remaining non-null entity fields and the request parameters into
		// conditions.
		QueryWrapper<SyPackingListFabric> queryWrapper = QueryGenerator.initQueryWrapper(syPackingListFabric, req.getParameterMap());
		if (oConvertUtils.isNotEmpty(orderNumber)){
			// The alias a must match the alias used in the service's selectPage SQL, or the query
			// fails on an unknown column.
			queryWrapper.eq("a.order_number",orderNumber);
		}
		if (oConvertUtils.isNotEmpty(containerNumber)){
			queryWrapper.eq("a.container_Number",containerNumber);
		}
		// Only rows whose del_flag is "0" are listed.
		queryWrapper.eq("a.del_flag","0");
		// pageNo and pageSize default to 1 and 10. For example, pageNo=3 with pageSize=10 asks for
		// rows 21 to 30.
		Page<SyPackingListFabric> page = new Page<SyPackingListFabric>(pageNo, pageSize);
		IPage<SyPackingListFabric> pageList = syPackingListFabricService.selectPage(page, queryWrapper);
		return  Result.OK(pageList);
	}

	/**
	 * @Description: 参照发运明细--分页列表查询
	 */
	@AutoLog(value = "参照发运明细")
	@ApiOperation(value = "参照发运明细", notes = "参照发运明细")
	@GetMapping(value = "/getShippingDetails")
	public Result<IPage<SyShippingDetailsVo>> getShippingDetails(
			String documentNo,
			String customer,
			String distributionPoint,
			String startDate,
			String smallPo,
			String garmentFactory,
			String endDate,
			@RequestParam(name = "status", defaultValue = "y") String status,
			@RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
			@RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
			HttpServletRequest req) {
		Result<IPage<SyShippingDetailsVo>> result = new Result<IPage<SyShippingDetailsVo>>();
		// This wrapper is built by hand, without the generator, and each non-empty argument adds
		// one AND condition on a column of alias t.
		QueryWrapper<SyShippingDetailsVo> queryWrapper = new QueryWrapper<>();
		if (oConvertUtils.isNotEmpty(documentNo)){
			queryWrapper.eq("t.documentNo",documentNo);
		}
		if (oConvertUtils.isNotEmpty(customer)){
			// 客户名或客户简称匹配，括号内组合，避免与其他条件的 or 混淆
			queryWrapper.and(w -> w.eq("t.customer",customer).or().eq("t.customerAbbreviation",customer));
		}
		if (oConvertUtils.isNotEmpty(distributionPoint)){
			queryWrapper.eq("t.distributionPoint",distributionPoint);
		}
		if (oConvertUtils.isNotEmpty(smallPo)){
			queryWrapper.eq("t.smallPo",smallPo);
		}
		if (oConvertUtils.isNotEmpty(garmentFactory)){
			queryWrapper.eq("t.garmentFactory",garmentFactory);
		}
		// startDate and endDate are passed on as strings and both bounds include their end points.
		// Given both, only rows whose preDeliveryDate falls inside the range remain.
		if (oConvertUtils.isNotEmpty(startDate)){
			queryWrapper.ge("t.preDeliveryDate",startDate);
		}
		if (oConvertUtils.isNotEmpty(endDate)){
			queryWrapper.le("t.preDeliveryDate",endDate);
		}
		// status defaults to "y". "n" keeps rows whose excess_quantity is 0 or more, and any other
		// value keeps rows at -1 or less. A row with -3 shows under the default, and a row with 0
		// shows only under "n".
		if (oConvertUtils.isNotEmpty(status)){
			if(status.equals("n")){
				queryWrapper.ge("t.excess_quantity",0);
			}else{
				queryWrapper.le("t.excess_quantity",-1);
			}
		}
		Page<SyShippingDetailsVo> page = new Page<SyShippingDetailsVo>(pageNo, pageSize);
		// The service runs the paged query with these conditions. The controller only adds a
		// success flag and a message.
		IPage<SyShippingDetailsVo> pageList = syPackingListFabricService.queryShippingDetails(page,queryWrapper);
		result.setSuccess(true);
		result.setResult(pageList);
		result.setMessage("查询成功");
		return result;
	}

	/**
	 * 提供发运明细id获取发运明细对应的装箱数据
	 *
	 * @return：装箱单面料对象
	 */
	@AutoLog(value = "提供发运明细id获取数据")
	@ApiOperation(value = "提供发运明细id获取数据", notes = "提供发运明细id获取数据")
	@GetMapping(value = "/getShippingDetailId")
	public Result<SyPackingListFabric> getSyShippingDetailsData(String[] ids,String[] groupIds) throws ParseException {
		Result<SyPackingListFabric> result = new Result<>();
		//非空判断
		if (oConvertUtils.isEmpty(ids)) {
			result.setMessage("id不能为空");
			result.setSuccess(false);
			return result;
		}
		System.out.println("数组长度"+ids.length);
		if (oConvertUtils.isEmpty(groupIds)) {
			result.setMessage("分组id不能为空");
			result.setSuccess(false);
			return result;
		}
		System.out.println("分组id长度"+groupIds.length);
		SyPackingListFabric syPackingListFab;
		// The service builds a packing list from the chosen shipping detail ids and group ids. The
		// controller returns it without saving it.
		syPackingListFab = syPackingListFabricService.getSyShippingDetailsData(ids,groupIds);
		// preparedBy is set to the fixed value "admin", whoever is logged in.
		syPackingListFab.setPreparedBy("admin");
		result.setResult(syPackingListFab);
		result.setSuccess(true);
		result.setMessage("成功");
		return result;
	}

	 /**
	 * 装箱单面料-添加
	 * @param syPackingListFabric
	 * @return
	 */
	 @AutoLog(value = "装箱单面料-添加")
	 @ApiOperation(value = "装箱单面料-添加", notes = "装箱单面料-添加")
	 @PostMapping(value = "/add")
	 public Result<SyPackingListFabric> add(@RequestBody SyPackingListFabric syPackingListFabric) {
		 Result<SyPackingListFabric> result = new Result<>();
		 //非空判断
		 if (oConvertUtils.isEmpty(syPackingListFabric)) {
			 result.setSuccess(false);
			 result.setMessage("请填写信息再提交");
			 result.setResult(null);
			 return result;
		 }
		 // saveMain receives the whole object, including any item list it carries. The same
		 // object, as left by saveMain, is returned.
		 syPackingListFabricService.saveMain(syPackingListFabric);
		 result.setSuccess(true);
		 result.setMessage("添加成功");
		 result.setResult(syPackingListFabric);
		 return result;
	 }

	 /**
	  * Loads the record by id, sets status "1" and writes the whole entity back with updateById.
	  * The current status is not checked, so a second submit just writes "1" again.
	  */
	 @AutoLog(value = "装箱单面料-提交")
	 @ApiOperation(value = "装箱单面料-提交", notes = "装箱单面料-提交")
	 @GetMapping(value = "/submit")
	 public Result<SyPackingListFabric> submit(String id) {
		 Result<SyPackingListFabric> result = new Result<SyPackingListFabric>();
		 if (oConvertUtils.isEmpty(id)){
			 result.setSuccess(false);
			 result.setMessage("id为空");
			 return result;
		 }
		 SyPackingListFabric syPackingList = syPackingListFabricService.getById(id);
		 if (syPackingList == null){
			 result.setSuccess(false);
			 result.setMessage("数据库未找到该信息");
			 return result;
		 }
		 // "1" is the submitted state that cancelSubmit turns back to "0".
		 syPackingList.setStatus("1");
		 syPackingListFabricService.updateById(syPackingList);
		 result.setSuccess(true);
		 result.setMessage("成功提交");
		 result.setResult(syPackingList);
		 return result;
	 }

	 /**
	  * Works like submit but writes status "0". A missing id or an unknown record stops it before
	  * any update.
	  */
	 @AutoLog(value = "装箱单面料-取消提交")
	 @ApiOperation(value = "装箱单面料-取消提交", notes = "装箱单面料-取消提交")
	 @GetMapping(value = "/cancelSubmit")
	 public Result<SyPackingListFabric> cancelSubmit(String id) {
		 Result<SyPackingListFabric> result = new Result<SyPackingListFabric>();
		 if (oConvertUtils.isEmpty(id)){
			 result.setSuccess(false);
			 result.setMessage("id为空");
			 return result;
		 }
		 SyPackingListFabric syPackingList = syPackingListFabricService.getById(id);
		 if (syPackingList == null){
			 result.setSuccess(false);
			 result.setMessage("数据库未找到该信息");
			 return result;
		 }
		 syPackingList.setStatus("0");
		 syPackingListFabricService.updateById(syPackingList);
		 result.setSuccess(true);
		 result.setMessage("已取消提交");
		 result.setResult(syPackingList);
		 return result;
	 }

	 /**
	 * @Description: 编辑
	 */
	@AutoLog(value = "装箱单面料-编辑")
	@ApiOperation(value = "装箱单面料-编辑", notes = "装箱单面料-编辑")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT, RequestMethod.POST})
	public Result<?> edit(@RequestBody SyPackingListFabric syPackingListFabric) {
		Result<SyPackingListFabric> result = new Result<SyPackingListFabric>();
		//非空判断
		if (oConvertUtils.isEmpty(syPackingListFabric)) {
			result.setSuccess(false);
			result.setMessage("请填写信息再提交");
			result.setResult(null);
			return result;
		}
		// The header and its item list come from the same body but reach updateMain as separate
		// arguments.
		syPackingListFabricService.updateMain(syPackingListFabric, syPackingListFabric.getSyPackingListFabricItem());
		result.setSuccess(true);
		result.setMessage("编辑成功");
		result.setResult(syPackingListFabric);
		return result;
	}

	/**
	 * @Description: 装箱单面料-通过id删除
	 * @param id
	 * @return
	 */
	@AutoLog(value = "装箱单面料-通过id删除")
	@ApiOperation(value = "装箱单面料-通过id删除", notes = "装箱单面料-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
		// delMain does all the removal by id. The reply is OK whenever delMain returns without
		// throwing.
		syPackingListFabricService.delMain(id);
		return Result.OK("删除成功!");
	}

	/**
	 * @Description: 装箱单面料-批量删除
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "装箱单面料-批量删除")
	@ApiOperation(value = "装箱单面料-批量删除", notes = "装箱单面料-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
		// ids is a comma-separated string. For example, "a1,b2" becomes ["a1","b2"], and an empty
		// string becomes a list holding one empty string.
		this.syPackingListFabricService.delBatchMain(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功！");
	}

	/**
	 * @Description: 装箱单面料-通过id查询
	 * @param id
	 * @return
	 */
	@AutoLog(value = "装箱单面料-通过id查询")
	@ApiOperation(value = "装箱单面料-通过id查询", notes = "装箱单面料-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<SyPackingListFabric> queryById(@RequestParam(name = "id", required = true) String id) {
		Result<SyPackingListFabric> result = new Result<SyPackingListFabric>();
		// required=true only rejects a missing parameter, so an empty value still reaches this
		// check.
		if (oConvertUtils.isEmpty(id)){
			result.setSuccess(false);
			result.setMessage("id为空");
			return result;
		}
		// The lookup uses the service's selectById, not getById. Success is reported even when it
		// returns null.
		SyPackingListFabric syPackingListFabric = syPackingListFabricService.selectById(id);
		result.setSuccess(true);
		result.setMessage("查询成功");
		result.setResult(syPackingListFabric);
		return result;
	}

    /**
    * 导出excel
    *
    * @param request
    * @param syPackingListFabric
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, SyPackingListFabric syPackingListFabric) {
		// Only the generator's conditions apply here. The order/container handling and the
		// del_flag filter of queryPageList are not added.
		QueryWrapper<SyPackingListFabric> queryWrapper = QueryGenerator.initQueryWrapper(syPackingListFabric, request.getParameterMap());
		// The principal supplies the real name shown in the export header, so this endpoint
		// expects a logged-in user.
		LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

		// Step.1 组装查询条件查询数据
		List<SyPackingListFabricPage> pageList = new ArrayList<SyPackingListFabricPage>();
		List<SyPackingListFabric> syPackingListFabricList = syPackingListFabricService.list(queryWrapper);
		for (SyPackingListFabric temp:syPackingListFabricList){
			SyPackingListFabricPage vo = new SyPackingListFabricPage();
			// copyProperties copies the properties whose names match into the VO. The item lines
			// are then loaded with one selectByMainId query per header.
			BeanUtils.copyProperties(temp,vo);
			List<SyPackingListFabricItem> syPackingListFabricItemList = syPackingListFabricItemService.selectByMainId(temp.getId());
			vo.setSyPackingListFabricItemList(syPackingListFabricItemList);
			pageList.add(vo);
		}

		// Step.2 AutoPoi 导出Excel
		ModelAndView mv = new ModelAndView(new JeecgEntityExcelView());
		mv.addObject("fileName", "装箱单面料");
		mv.addObject("entity", SyPackingListFabricPage.class);
		// The three arguments are the title, a second title naming the exporter and the sheet
		// name.
		mv.addObject("params", new ExportParams("装箱单面料数据", "导出人:"+sysUser.getRealname(), "面料装箱单"));
		mv.addObject("data", pageList);
		return mv;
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
		// The cast requires a multipart request. Any other request throws ClassCastException here.
		MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
		Map<String, MultipartFile> fileMap = multipartRequest.getFileMap();
		// The try block returns on every path during the first entry, so only the first uploaded
		// file is ever read.
		for (Map.Entry<String, MultipartFile> entity : fileMap.entrySet()) {
			// 获取上传文件对象
			MultipartFile file = entity.getValue();
			ImportParams params = new ImportParams();
			// Two title rows and one header row mean the data starts on the fourth row of the
			// sheet.
			params.setTitleRows(2);
			params.setHeadRows(1);
			params.setNeedSave(true);
			try {
				// Each sheet row becomes a page VO, and each VO is saved on its own. The count
				// reported is the number of parsed rows.
				List<SyPackingListFabricPage> list = ExcelImportUtil.importExcel(file.getInputStream(), SyPackingListFabricPage.class, params);
				for (SyPackingListFabricPage page : list) {
					SyPackingListFabric po = new SyPackingListFabric();
					// Only properties whose names match between the page VO and the entity are
					// copied, so the item lines a sheet gives are set apart.
					BeanUtils.copyProperties(page, po);
					// The item list is set only when the row has one, so rows without lines leave
					// the entity's item field untouched.
					if (page.getSyPackingListFabricItemList() != null) {
						po.setSyPackingListFabricItem(page.getSyPackingListFabricItemList());
					}
					syPackingListFabricService.saveMain(po);
				}
				return Result.OK("文件导入成功！数据行数:" + list.size());
			} catch (Exception e) {
				log.error(e.getMessage(),e);
				return Result.error("文件导入失败:"+e.getMessage());
			} finally {
				try {
					// The finally block runs before the Result built above is handed back.
					file.getInputStream().close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// This is reached only when the request holds no files. It returns an OK status but a
		// failure message.
		return Result.OK("文件导入失败！");
	}

}
