/*
 * Exposes REST endpoints under /scas/syCostAllocationSummary for cost allocation summary records:
 * paged search, create, edit, audit-state change, single and batch delete, lookup by id, and Excel
 * export and import. Each handler hands its work to one call, either on the injected service's
 * MyBatis-Plus methods or on the JeecgController base class for the Excel endpoints. Every handler
 * returns a Result wrapper, so callers read the outcome from one response shape. The handlers keep
 * no state between requests apart from the injected service.
 */
package org.jeecg.modules.scas.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.scas.entity.SyCostAllocationSummary;
import org.jeecg.modules.scas.service.ISyCostAllocationSummaryService;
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
 * @Description: 成本分配汇总
 */
@Api(tags="成本分配汇总")
@RestController
@RequestMapping("/scas/syCostAllocationSummary")
public class SyCostAllocationSummaryController extends JeecgController<SyCostAllocationSummary, ISyCostAllocationSummaryService> {

	private static final Logger log = LoggerFactory.getLogger(SyCostAllocationSummaryController.class);

	/**
	 * Typed service used by the list, add, edit, checkState, delete and query handlers; the Excel
	 * endpoints go through the base class instead.
	 */
	@Autowired
	private ISyCostAllocationSummaryService syCostAllocationSummaryService;



	/**
	 * 分页列表查询
	 * @param syCostAllocationSummary
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "成本分配汇总-分页列表查询")
	@ApiOperation(value="成本分配汇总-分页列表查询", notes="成本分配汇总-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(SyCostAllocationSummary syCostAllocationSummary,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Filter conditions come from the bound entity's fields plus the raw request parameters,
		// so any query-string field can narrow the result.
		QueryWrapper<SyCostAllocationSummary> queryWrapper = QueryGenerator.initQueryWrapper(syCostAllocationSummary, req.getParameterMap());
		// MyBatis-Plus pages are 1-based: pageNo=2, pageSize=10 asks for rows 11 to 20 of the
		// filtered result.
		Page<SyCostAllocationSummary> page = new Page<SyCostAllocationSummary>(pageNo, pageSize);
		// The returned page carries both the current rows and the total count, which the client
		// needs for pagination.
		IPage<SyCostAllocationSummary> pageList = syCostAllocationSummaryService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 * @param syCostAllocationSummary
	 * @return
	 */
	@AutoLog(value = "成本分配汇总-添加")
	@ApiOperation(value="成本分配汇总-添加", notes="成本分配汇总-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody SyCostAllocationSummary syCostAllocationSummary) {
		// The success message is returned without checking the boolean that save reports.
		syCostAllocationSummaryService.save(syCostAllocationSummary);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 * @param syCostAllocationSummary
	 * @return
	 */
	@AutoLog(value = "成本分配汇总-编辑")
	@ApiOperation(value="成本分配汇总-编辑", notes="成本分配汇总-编辑")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<?> edit(@RequestBody SyCostAllocationSummary syCostAllocationSummary) {
		// The row is chosen by the body's id; the other fields in the body are written to that row
		// as the update.
		syCostAllocationSummaryService.updateById(syCostAllocationSummary);
		return Result.OK("编辑成功!");
	}

	/**
	 *  修改审核状态
	 * @param syCostAllocationSummary
	 * @return
	 */
	@AutoLog(value = "成本分配汇总-修改审核状态")
	@ApiOperation(value="成本分配汇总-修改审核状态", notes="成本分配汇总-修改审核状态")
	@RequestMapping(value = "/checkState", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<?> checkState(@RequestBody SyCostAllocationSummary syCostAllocationSummary) {
		// Builds a targeted update so that audit_State is the only column written, whatever other
		// fields the body carries.
		UpdateWrapper<SyCostAllocationSummary> updateWrapper = new UpdateWrapper<>();
		updateWrapper.set("audit_State", syCostAllocationSummary.getAuditState());
		// Restricts the update to the row with the body's id; a null id would leave the condition
		// unmatched rather than widening it.
		updateWrapper.eq("id",syCostAllocationSummary.getId());
		syCostAllocationSummaryService.update(updateWrapper);
		return Result.OK("修改审核状态ok!");
	}

	/**
	 *   通过id删除
	 * @param id
	 * @return
	 */
	@AutoLog(value = "成本分配汇总-通过id删除")
	@ApiOperation(value="成本分配汇总-通过id删除", notes="成本分配汇总-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// A missing row still yields the success message, because the result of removeById is
		// ignored.
		syCostAllocationSummaryService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "成本分配汇总-批量删除")
	@ApiOperation(value="成本分配汇总-批量删除", notes="成本分配汇总-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Ids arrive comma-separated: "a,b," splits to ["a","b"] because String.split drops
		// trailing empty strings.
		this.syCostAllocationSummaryService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功！");
	}
	
	/**
	 * 通过id查询
	 * @param id
	 * @return
	 */
	@AutoLog(value = "成本分配汇总-通过id查询")
	@ApiOperation(value="成本分配汇总-通过id查询", notes="成本分配汇总-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		// getById gives null when no row has this id, so the response then carries a null result
		// while still reporting success.
		SyCostAllocationSummary syCostAllocationSummary = syCostAllocationSummaryService.getById(id);
		return Result.OK(syCostAllocationSummary);
	}

	/**
	 * 导出excel
	 *
	 * @param request
	 * @param syCostAllocationSummary
	 */
	@RequestMapping(value = "/exportXls")
	public ModelAndView exportXls(HttpServletRequest request, SyCostAllocationSummary syCostAllocationSummary) {
		// Delegates to the base-class export, passing the bound entity as the filter, the entity
		// class and the title string.
		return super.exportXls(request, syCostAllocationSummary, SyCostAllocationSummary.class, "成本分配汇总");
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
		// The base-class import reads the uploaded workbook from the request and maps its rows
		// onto SyCostAllocationSummary.
		return super.importExcel(request, response, SyCostAllocationSummary.class);
	}

}
