/*
 * Exposes the REST endpoints for outbound requirement orders and their detail rows under
 * /wms/xhOutOrderRequirement. Main-record requests go to the order service and detail-row requests
 * go to the item service; neither keeps state between requests. List endpoints turn the bound
 * entity and the raw request parameters into a MyBatis-Plus query and return one page of rows.
 * Detail rows can be exported to Excel, optionally narrowed to selected ids, or imported from an
 * uploaded sheet, where each imported row is tied to the main id given in the URL path.
 */
package org.jeecg.modules.wms.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.wms.entity.XhOutOrderRequirement;
import org.jeecg.modules.wms.entity.XhOutOrderRequirementItem;
import org.jeecg.modules.wms.service.IXhOutOrderRequirementItemService;
import org.jeecg.modules.wms.service.IXhOutOrderRequirementService;
import org.jeecgframework.poi.excel.ExcelImportUtil;
import org.jeecgframework.poi.excel.entity.ExportParams;
import org.jeecgframework.poi.excel.entity.ImportParams;
import org.jeecgframework.poi.excel.view.JeecgEntityExcelView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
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
 * @Description: 出库需求单
 */
@Api(tags = "恒远出库需求单")
@RestController
@RequestMapping("/wms/xhOutOrderRequirement")
public class XhOutOrderRequirementController extends JeecgController<XhOutOrderRequirement, IXhOutOrderRequirementService> {
	/**
	 * Only the detail import uses this logger, to record batch-save timing and import failures.
	 */
	private static final Logger log = LoggerFactory.getLogger(XhOutOrderRequirementController.class);

	/**
	 * Handles main-record paging, saving, updating and the delMain/delBatchMain deletions.
	 */
	@Autowired
	private IXhOutOrderRequirementService xhOutOrderRequirementService;
	/**
	 * Handles every detail-row operation, including the import's batch save.
	 */
	@Autowired
	private IXhOutOrderRequirementItemService xhOutOrderRequirementItemService;

	/**
	 * 分页列表查询
	 * @param xhOutOrderRequirement
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value="恒远出库需求单-分页列表查询", notes="恒远出库需求单-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<XhOutOrderRequirement>> queryPageList(XhOutOrderRequirement xhOutOrderRequirement,
													@RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
													@RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
													HttpServletRequest req) {
		// QueryGenerator builds the filter from the non-empty fields bound into the entity and
		// from the request parameter map, so callers filter by passing field names as query
		// parameters.
		QueryWrapper<XhOutOrderRequirement> queryWrapper = QueryGenerator.initQueryWrapper(xhOutOrderRequirement, req.getParameterMap());
		// With the defaults, pageNo 1 and pageSize 10 ask for the first ten matching rows.
		Page<XhOutOrderRequirement> page = new Page<XhOutOrderRequirement>(pageNo, pageSize);
		// The returned page carries both the rows and the paging counts, and it is sent back
		// unchanged inside Result.OK.
		IPage<XhOutOrderRequirement> pageList = xhOutOrderRequirementService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	
	/**
	 *   添加
	 * @param xhOutOrderRequirement
	 * @return
	 */
	@AutoLog(value = "恒远出库需求单-添加")
	@ApiOperation(value="恒远出库需求单-添加", notes="恒远出库需求单-添加")
	@RequiresPermissions("wms:xh_out_order_requirement:add")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody XhOutOrderRequirement xhOutOrderRequirement) {
		// The body is saved as posted, with no checks here, so any field rules must live in the
		// entity or the service.
		xhOutOrderRequirementService.save(xhOutOrderRequirement);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 * @param xhOutOrderRequirement
	 * @return
	 */
	@AutoLog(value = "恒远出库需求单-编辑")
	@ApiOperation(value="恒远出库需求单-编辑", notes="恒远出库需求单-编辑")
	@RequiresPermissions("wms:xh_out_order_requirement:edit")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<String> edit(@RequestBody XhOutOrderRequirement xhOutOrderRequirement) {
		// updateById finds the row by the id in the body, so the request body must carry the id of
		// an existing record.
		xhOutOrderRequirementService.updateById(xhOutOrderRequirement);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 * @param id
	 * @return
	 */
	@AutoLog(value = "恒远出库需求单-通过id删除")
	@ApiOperation(value="恒远出库需求单-通过id删除", notes="恒远出库需求单-通过id删除")
	@RequiresPermissions("wms:xh_out_order_requirement:delete")
	@DeleteMapping(value = "/delete")
	public Result<String> delete(@RequestParam(name = "id", required = true) String id) {
		// Main records are deleted through the service's delMain rather than a plain removeById,
		// which the detail delete endpoint uses instead.
		xhOutOrderRequirementService.delMain(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "恒远出库需求单-批量删除")
	@ApiOperation(value="恒远出库需求单-批量删除", notes="恒远出库需求单-批量删除")
	@RequiresPermissions("wms:xh_out_order_requirement:deleteBatch")
	@DeleteMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
		// The ids arrive as one comma-separated string, so "a,b" becomes the list [a, b];
		// String.split drops trailing empty pieces, so "a,b," gives the same two ids.
		this.xhOutOrderRequirementService.delBatchMain(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	/**
	 * Both this export and the import below are handed to JeecgController, passing the entity
	 * class so the base class knows the Excel column mapping.
	 */
	@RequiresPermissions("wms:xh_out_order_requirement:exportXls")
	@RequestMapping(value = "/exportXls")
	public ModelAndView exportXls(HttpServletRequest request, XhOutOrderRequirement xhOutOrderRequirement) {
		// The last argument names the exported file and sheet.
		return super.exportXls(request, xhOutOrderRequirement, XhOutOrderRequirement.class, "恒远出库需求单");
	}

	@RequiresPermissions("wms:xh_out_order_requirement:importExcel")
	@RequestMapping(value = "/importExcel", method = RequestMethod.POST)
	public Result<?> importExcel(HttpServletRequest request, HttpServletResponse response) {
		// The uploaded file is read into XhOutOrderRequirement rows by the base class import
		// logic.
		return super.importExcel(request, response, XhOutOrderRequirement.class);
	 }
	/*---------------------------------主表处理-end-------------------------------------*/

	
	/*--------------------------------子表处理-出库需求单明细-begin----------------------------------------------*/
	/**
	 * 通过主表ID查询
	 * @return
	 */
	@ApiOperation(value="恒远出库需求单明细-通过主表ID查询", notes="恒远出库需求单明细-通过主表ID查询")
	@GetMapping(value = "/listXhOutOrderRequirementItemByMainId")
	public Result<IPage<XhOutOrderRequirementItem>> listXhOutOrderRequirementItemByMainId(XhOutOrderRequirementItem xhOutOrderRequirementItem,
																						   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
																						   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
																						   HttpServletRequest req) {
        // The filter comes only from request parameters and bound item fields, so restricting rows
        // to one main order depends on the caller sending that order's field as a parameter.
        QueryWrapper<XhOutOrderRequirementItem> queryWrapper = QueryGenerator.initQueryWrapper(xhOutOrderRequirementItem, req.getParameterMap());
        // Detail paging uses the same defaults as the main list, page 1 of size 10.
        Page<XhOutOrderRequirementItem> page = new Page<XhOutOrderRequirementItem>(pageNo, pageSize);
        IPage<XhOutOrderRequirementItem> pageList = xhOutOrderRequirementItemService.page(page, queryWrapper);
        return Result.OK(pageList);
	}
	
	/**
	 * 添加
	 * @param xhOutOrderRequirementItem
	 * @return
	 */
	@AutoLog(value = "恒远出库需求单明细-添加")
	@ApiOperation(value="恒远出库需求单明细-添加", notes="恒远出库需求单明细-添加")
	@RequiresPermissions("wms:xh_out_order_requirement:add")
	@PostMapping(value = "/addXhOutOrderRequirementItem")
	public Result<String> addXhOutOrderRequirementItem(@RequestBody XhOutOrderRequirementItem xhOutOrderRequirementItem) {
		// The detail add, edit, delete and batch-delete endpoints reuse the main table's
		// permission strings, so one grant covers both the order and its rows.
		xhOutOrderRequirementItemService.save(xhOutOrderRequirementItem);
		return Result.OK("添加成功！");
	}
	
	/**
	 * 编辑
	 * @param xhOutOrderRequirementItem
	 * @return
	 */
	@AutoLog(value = "恒远出库需求单明细-编辑")
	@ApiOperation(value="恒远出库需求单明细-编辑", notes="恒远出库需求单明细-编辑")
	@RequiresPermissions("wms:xh_out_order_requirement:edit")
	@RequestMapping(value = "/editXhOutOrderRequirementItem", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<String> editXhOutOrderRequirementItem(@RequestBody XhOutOrderRequirementItem xhOutOrderRequirementItem) {
		// As with the main edit, the row to change is chosen by the id inside the body.
		xhOutOrderRequirementItemService.updateById(xhOutOrderRequirementItem);
		return Result.OK("编辑成功!");
	}
	
	/**
	 * 通过id删除
	 * @param id
	 * @return
	 */
	@AutoLog(value = "恒远出库需求单明细-通过id删除")
	@ApiOperation(value="恒远出库需求单明细-通过id删除", notes="恒远出库需求单明细-通过id删除")
	@RequiresPermissions("wms:xh_out_order_requirement:delete")
	@DeleteMapping(value = "/deleteXhOutOrderRequirementItem")
	public Result<String> deleteXhOutOrderRequirementItem(@RequestParam(name = "id", required = true) String id) {
		// Unlike the main delete, this removes a single detail row directly by its id.
		xhOutOrderRequirementItemService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 * 批量删除
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "恒远出库需求单明细-批量删除")
	@ApiOperation(value="恒远出库需求单明细-批量删除", notes="恒远出库需求单明细-批量删除")
	@RequiresPermissions("wms:xh_out_order_requirement:deleteBatch")
	@DeleteMapping(value = "/deleteBatchXhOutOrderRequirementItem")
	public Result<String> deleteBatchXhOutOrderRequirementItem(@RequestParam(name = "ids", required = true) String ids) {
		// The ids are split on commas in the same way as the main batch delete.
		this.xhOutOrderRequirementItemService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 导出
	 * @return
	 */
	@RequestMapping(value = "/exportXhOutOrderRequirementItem")
    public ModelAndView exportXhOutOrderRequirementItem(HttpServletRequest request, XhOutOrderRequirementItem xhOutOrderRequirementItem) {
		 // Step.1 组装查询条件
		 QueryWrapper<XhOutOrderRequirementItem> queryWrapper = QueryGenerator.initQueryWrapper(xhOutOrderRequirementItem, request.getParameterMap());
		 // The current Shiro principal supplies the real name printed in the export's second title
		 // line.
		 LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();

		 //Step.2 获取导出数据
		 List<XhOutOrderRequirementItem> pageList = xhOutOrderRequirementItemService.list(queryWrapper);
		 // exportList is assigned on both branches below before it is used.
		 List<XhOutOrderRequirementItem> exportList = null;

		 // 过滤选中数据
		 String selections = request.getParameter("selections");
		 // A non-empty selections parameter limits the export to the chosen rows. For example,
		 // selections "a,c" against loaded rows a, b and c exports only a and c.
		 if (oConvertUtils.isNotEmpty(selections)) {
			 List<String> selectionList = Arrays.asList(selections.split(","));
			 // The filter keeps the order of the query result, not the order of the ids in
			 // selections.
			 exportList = pageList.stream().filter(item -> selectionList.contains(item.getId())).collect(Collectors.toList());
		 } else {
			 // Without selections, every row that matches the query is exported.
			 exportList = pageList;
		 }

		 // Step.3 AutoPoi 导出Excel
		 ModelAndView mv = new ModelAndView(new JeecgEntityExcelView());
		 // These four model keys are read by JeecgEntityExcelView to build the file: file name,
		 // column mapping class, sheet parameters and row data.
		 mv.addObject("fileName", "恒远出库需求单明细");
		 mv.addObject("entity", XhOutOrderRequirementItem.class);
		 // ExportParams takes the report title, a second title naming the exporting user, and the
		 // sheet name.
		 mv.addObject("params", new ExportParams("恒远出库需求单明细报表", "导出人:" + sysUser.getRealname(), "恒远出库需求单明细"));
		 // The filtered list is the data that ends up in the sheet.
		 mv.addObject("data", exportList);
		 return mv;
    }

	/**
	 * 导入
	 * @return
	 */
	@RequiresPermissions("wms:xh_out_order_requirement:importExcel")
	@RequestMapping(value = "/importXhOutOrderRequirementItem/{mainId}")
    public Result<?> importXhOutOrderRequirementItem(HttpServletRequest request, HttpServletResponse response, @PathVariable("mainId") String mainId) {
		 // The cast assumes the request is a multipart upload; the file map is keyed by form field
		 // name.
		 MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
		 Map<String, MultipartFile> fileMap = multipartRequest.getFileMap();
		 // 只处理第一个上传文件，循环在首次迭代即返回
		 for (Map.Entry<String, MultipartFile> entity : fileMap.entrySet()) {
			 // 获取上传文件对象
			 MultipartFile file = entity.getValue();
			 // Import settings apply per file, but only the first file is ever processed because
			 // every path through the loop body returns.
			 ImportParams params = new ImportParams();
			 // Two title rows and one header row mean sheet rows 1 and 2 are skipped, row 3 gives
			 // the column names, and data starts at row 4.
			 params.setTitleRows(2);
			 params.setHeadRows(1);
			 // With needSave set, the parser is asked to keep the uploaded file.
			 params.setNeedSave(true);
			 try {
			     // Sheet columns are mapped onto XhOutOrderRequirementItem fields through the
			     // entity's Excel annotations.
			     List<XhOutOrderRequirementItem> list = ExcelImportUtil.importExcel(file.getInputStream(), XhOutOrderRequirementItem.class, params);
				 // Every parsed row is linked to the order named in the path.
				 for (XhOutOrderRequirementItem item : list) {
                     // The path's mainId replaces any orderNo value read from the sheet.
                     item.setOrderNo(mainId);
                 }
				 // The start time is captured so the batch save below can be timed.
				 long start = System.currentTimeMillis();
				 // All rows go to the service in one saveBatch call.
				 xhOutOrderRequirementItemService.saveBatch(list);
				 // The elapsed time, in milliseconds, covers only the batch save and not the
				 // parsing.
				 log.info("消耗时间" + (System.currentTimeMillis() - start) + "毫秒");
				 // The reply reports how many rows were parsed and passed to saveBatch.
				 return Result.OK("文件导入成功！数据行数：" + list.size());
			 } catch (Exception e) {
				 // Any parse or save exception ends the import. It is logged with its stack trace,
				 // and its message is returned to the caller.
				 log.error(e.getMessage(), e);
				 // The error result carries the exception message after the fixed prefix.
				 return Result.error("文件导入失败:" + e.getMessage());
			 } finally {
				 try {
					 file.getInputStream().close();
				 } catch (IOException e) {
					 e.printStackTrace();
				 }
			 }
		 }
		 // This is reached only when the request held no uploaded file, because the loop never
		 // ran.
		 return Result.error("文件导入失败！");
    }
}
