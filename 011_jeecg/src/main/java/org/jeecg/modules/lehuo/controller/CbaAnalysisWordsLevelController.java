/*
 * Serves REST endpoints for a tree of keyword-level records linked through a pid column, where "0"
 * marks top-level rows. The read endpoints build MyBatis-Plus query wrappers from the request
 * parameters through QueryGenerator, and the list reads sort ascending by the sort column. Results
 * come back wrapped in a page object. Writes go to the injected service's add, update and delete
 * methods, while export and import pass the entity class to the inherited JeecgController helpers.
 */
package org.jeecg.modules.lehuo.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.lehuo.entity.CbaAnalysisWordsLevel;
import org.jeecg.modules.lehuo.service.ICbaAnalysisWordsLevelService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

/**
 * @Description: 关键词层级
 */
@Api(tags="关键词层级")
@RestController
@RequestMapping("/lehuo/cba/analysisWordsLevel2")
public class CbaAnalysisWordsLevelController extends JeecgController<CbaAnalysisWordsLevel, ICbaAnalysisWordsLevelService> {
	/**
	 * Logger used by getChildListBatch to record the stack trace of a failed batch query.
	 */
	private static final Logger log = LoggerFactory.getLogger(CbaAnalysisWordsLevelController.class);
	/**
	 * Service used by the query and write endpoints; export and import instead go through the base
	 * controller.
	 */
	@Autowired
	private ICbaAnalysisWordsLevelService cbaAnalysisWordsLevelService;
	
	/**
	 * 分页列表查询
	 *
	 * @param cbaAnalysisWordsLevel
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "关键词层级-分页列表查询")
	@ApiOperation(value="关键词层级-分页列表查询", notes="关键词层级-分页列表查询")
	@GetMapping(value = "/rootList")
	public Result<?> queryPageList(CbaAnalysisWordsLevel cbaAnalysisWordsLevel,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		//---查pid为0
		String hasQuery = req.getParameter("hasQuery");
		// Only the exact string "true" switches to the unpaged search mode. Here the filters from
		// the parameters apply across all levels, pageNo and pageSize are ignored, and the rows
		// come from queryTreeListNoPage instead of a paged call.
		if(hasQuery!=null && "true".equals(hasQuery)){
			QueryWrapper<CbaAnalysisWordsLevel> queryWrapper = QueryGenerator.initQueryWrapper(cbaAnalysisWordsLevel, req.getParameterMap());
			queryWrapper.orderByAsc("sort");
			List<CbaAnalysisWordsLevel> list = cbaAnalysisWordsLevelService.queryTreeListNoPage(queryWrapper);
			// Builds a page with current 1, size 10 and total equal to the list length, then puts
			// the whole list in it. For example, 37 matches give total 37 with all 37 records in
			// this one page, whatever the size says.
			IPage<CbaAnalysisWordsLevel> pageList = new Page<>(1, 10, list.size());
			pageList.setRecords(list);
			return Result.OK(pageList);
		}
		// A missing or empty pid means the caller wants top-level rows, so the search falls back
		// to parent "0".
		String parentId = cbaAnalysisWordsLevel.getPid();
		//--- 查询条件清空pid
		if (oConvertUtils.isEmpty(parentId)) {
			parentId = "0";
		}
		// Clearing pid on the entity keeps QueryGenerator from building its own pid condition from
		// it, so the exact match added next is the pid filter.
		cbaAnalysisWordsLevel.setPid(null);
		QueryWrapper<CbaAnalysisWordsLevel> queryWrapper = QueryGenerator.initQueryWrapper(cbaAnalysisWordsLevel, req.getParameterMap());
		// 使用 eq 防止模糊查询
		queryWrapper.eq("pid", parentId);
		queryWrapper.orderByAsc("sort");
		// In this branch paging is real. Because pageNo and pageSize default to 1 and 10, a
		// request without them returns the first ten direct children of the chosen parent.
		Page<CbaAnalysisWordsLevel> page = new Page<CbaAnalysisWordsLevel>(pageNo, pageSize);
		IPage<CbaAnalysisWordsLevel> pageList = cbaAnalysisWordsLevelService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 * 获取子数据
	 * @param cbaAnalysisWordsLevel
	 * @param req
	 * @return
	 */
	@AutoLog(value = "关键词层级-获取子数据")
	@ApiOperation(value="关键词层级-获取子数据", notes="关键词层级-获取子数据")
	@GetMapping(value = "/childList")
	public Result<?> queryPageList(CbaAnalysisWordsLevel cbaAnalysisWordsLevel,HttpServletRequest req) {
		// Overloads the method name under /childList. Filters come only from the bound entity and
		// request parameters, with no default pid as in rootList, and no paging is applied.
		QueryWrapper<CbaAnalysisWordsLevel> queryWrapper = QueryGenerator.initQueryWrapper(cbaAnalysisWordsLevel, req.getParameterMap());
		queryWrapper.orderByAsc("sort");
		List<CbaAnalysisWordsLevel> list = cbaAnalysisWordsLevelService.list(queryWrapper);
		// As in the rootList search branch, the full list is returned as a single page whose total
		// is the list size.
		IPage<CbaAnalysisWordsLevel> pageList = new Page<>(1, 10, list.size());
		pageList.setRecords(list);
		return Result.OK(pageList);
	}
	
	 /**
	  * 批量查询子节点
	  * @param parentIds 父ID（多个采用半角逗号分割）
	  * @return 返回 IPage
	  */
	 @AutoLog(value = "关键词层级-批量获取子数据")
	 @ApiOperation(value="关键词层级-批量获取子数据", notes="关键词层级-批量获取子数据")
	 @GetMapping(value = "/getChildListBatch")
	 public Result getChildListBatch(@RequestParam("parentIds") String parentIds) {
		 try {
			 QueryWrapper<CbaAnalysisWordsLevel> queryWrapper = new QueryWrapper<>();
			 // Splits the comma-separated ids into an IN condition, so "a,b" becomes pid in (a,
			 // b). Rows of all parents come back in one list ordered by sort, not grouped by
			 // parent.
			 List<String> parentIdList = Arrays.asList(parentIds.split(","));
			 queryWrapper.in("pid", parentIdList);
			 queryWrapper.orderByAsc("sort");
			 List<CbaAnalysisWordsLevel> list = cbaAnalysisWordsLevelService.list(queryWrapper);
			 IPage<CbaAnalysisWordsLevel> pageList = new Page<>(1, 10, list.size());
			 pageList.setRecords(list);
			 return Result.OK(pageList);
		 } catch (Exception e) {
			 // Any failure is logged here and turned into an error Result that carries the
			 // exception message, instead of being rethrown.
			 log.error(e.getMessage(), e);
			 return Result.error("批量查询子节点失败：" + e.getMessage());
		 }
	 }
	
	/**
	 *   添加
	 *
	 * @param cbaAnalysisWordsLevel
	 * @return
	 */
	@AutoLog(value = "关键词层级-添加")
	@ApiOperation(value="关键词层级-添加", notes="关键词层级-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody CbaAnalysisWordsLevel cbaAnalysisWordsLevel) {
		// Delegates to the service's addCbaAnalysisWordsLevel rather than the generic save, so
		// handling specific to this tree stays in the service.
		cbaAnalysisWordsLevelService.addCbaAnalysisWordsLevel(cbaAnalysisWordsLevel);
		return Result.OK("添加成功！");
	}

	/**
	 *  编辑
	 *
	 * @param cbaAnalysisWordsLevel
	 * @return
	 */
	@AutoLog(value = "关键词层级-编辑")
	@ApiOperation(value="关键词层级-编辑", notes="关键词层级-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody CbaAnalysisWordsLevel cbaAnalysisWordsLevel) {
		// Updates also go through a dedicated service method rather than updateById.
		cbaAnalysisWordsLevelService.updateCbaAnalysisWordsLevel(cbaAnalysisWordsLevel);
		return Result.OK("编辑成功!");
	}

	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "关键词层级-通过id删除")
	@ApiOperation(value="关键词层级-通过id删除", notes="关键词层级-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Single deletes use the service's deleteCbaAnalysisWordsLevel, whereas deleteBatch below
		// calls the generic removeByIds directly.
		cbaAnalysisWordsLevelService.deleteCbaAnalysisWordsLevel(id);
		return Result.OK("删除成功!");
	}

	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "关键词层级-批量删除")
	@ApiOperation(value="关键词层级-批量删除", notes="关键词层级-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// ids is split on commas, so "a,b,c" removes the three rows with those primary keys.
		this.cbaAnalysisWordsLevelService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功！");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "关键词层级-通过id查询")
	@ApiOperation(value="关键词层级-通过id查询", notes="关键词层级-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		CbaAnalysisWordsLevel cbaAnalysisWordsLevel = cbaAnalysisWordsLevelService.getById(id);
		// An unknown id yields an error Result rather than an OK with null data.
		if (cbaAnalysisWordsLevel == null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(cbaAnalysisWordsLevel);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param cbaAnalysisWordsLevel
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, CbaAnalysisWordsLevel cbaAnalysisWordsLevel) {
        // Passes the entity class and the sheet title to the inherited export helper, which
        // applies the same entity and request filters.
        return super.exportXls(request, cbaAnalysisWordsLevel, CbaAnalysisWordsLevel.class, "关键词层级");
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
        // Import is handled entirely by the base class, which maps the uploaded rows onto
        // CbaAnalysisWordsLevel.
        return super.importExcel(request, response, CbaAnalysisWordsLevel.class);
    }

}
