/*
 * Exposes REST endpoints for a tree of categories in which each row points to its parent through a
 * pid column. The list endpoint has two modes: with hasQuery=true it runs an unpaged search, and
 * otherwise it returns one paged level under a single parent. The childList and getChildListBatch
 * endpoints also return children unpaged, wrapped in a page object. Add, edit and single delete go
 * through service-specific methods, while batch delete, lookup, Excel export and Excel import use
 * the generic service or JeecgController base methods.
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
import org.jeecg.modules.lehuo.entity.CbaFileCategory;
import org.jeecg.modules.lehuo.service.ICbaFileCategoryService;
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
 * @Description: 合集
 */
@Api(tags = "合集")
@RestController
@RequestMapping("/lehuo/cba/file/category")
public class CbaFileCategoryController extends JeecgController<CbaFileCategory, ICbaFileCategoryService> {
	/**
	 * Only used by getChildListBatch, to record the exception behind a failed batch query.
	 */
	private static final Logger log = LoggerFactory.getLogger(CbaFileCategoryController.class);
	@Autowired
	private ICbaFileCategoryService cbaFileCategoryService;

	/**
	 * 分页列表查询
	 *
	 * @param cbaFileCategory
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "合集-分页列表查询")
	@ApiOperation(value = "合集-分页列表查询", notes = "合集-分页列表查询")
	@GetMapping(value = "/rootList")
	public Result<?> queryPageList(CbaFileCategory cbaFileCategory,
								   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
								   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
								   HttpServletRequest req) {
		// A hasQuery value of exactly "true" selects the search mode. Any other value, or no
		// value, selects the level-by-level mode.
		String hasQuery = req.getParameter("hasQuery");
		if (hasQuery != null && "true".equals(hasQuery)) {
			// In search mode the pid field is left on the entity, so a pid sent by the caller is
			// still used as a filter together with the other conditions.
			QueryWrapper<CbaFileCategory> queryWrapper = QueryGenerator.initQueryWrapper(cbaFileCategory, req.getParameterMap());
			List<CbaFileCategory> list = cbaFileCategoryService.queryTreeListNoPage(queryWrapper);
			// The page object only wraps the list: current page is 1 and size is 10, but total and
			// records hold the whole result, so pageNo and pageSize are ignored. For example, 37
			// matches give total 37 and all 37 rows.
			IPage<CbaFileCategory> pageList = new Page<>(1, 10, list.size());
			pageList.setRecords(list);
			return Result.OK(pageList);
		} else {
			String parentId = cbaFileCategory.getPid();
			// An empty or missing pid means the root level, stored as pid "0". For example, a
			// request with no pid lists the top-level categories.
			if (oConvertUtils.isEmpty(parentId)) {
				parentId = "0";
			}
			// The pid is cleared before the generator reads the entity, so the generator does not
			// turn it into a condition of its own. The eq below is then the only pid filter, and
			// it uses the defaulted value.
			cbaFileCategory.setPid(null);
			QueryWrapper<CbaFileCategory> queryWrapper = QueryGenerator.initQueryWrapper(cbaFileCategory, req.getParameterMap());
			queryWrapper.eq("pid", parentId);
			Page<CbaFileCategory> page = new Page<CbaFileCategory>(pageNo, pageSize);
			// Only this branch pages at the database, returning pageSize rows of the chosen level
			// starting from page pageNo.
			IPage<CbaFileCategory> pageList = cbaFileCategoryService.page(page, queryWrapper);
			return Result.OK(pageList);
		}
	}

	/**
	 * 获取子数据
	 *
	 * @param cbaFileCategory
	 * @param req
	 * @return
	 */
	@AutoLog(value = "合集-获取子数据")
	@ApiOperation(value = "合集-获取子数据", notes = "合集-获取子数据")
	@GetMapping(value = "/childList")
	public Result<?> queryPageList(CbaFileCategory cbaFileCategory, HttpServletRequest req) {
		// No pid default applies here: the pid the caller sends, if any, is just one of the
		// generated conditions, and all matching rows are returned unpaged.
		QueryWrapper<CbaFileCategory> queryWrapper = QueryGenerator.initQueryWrapper(cbaFileCategory, req.getParameterMap());
		List<CbaFileCategory> list = cbaFileCategoryService.list(queryWrapper);
		IPage<CbaFileCategory> pageList = new Page<>(1, 10, list.size());
		pageList.setRecords(list);
		return Result.OK(pageList);
	}

	/**
	 * 批量获取子数据
	 *
	 * @param parentIds 父节点ID，多个用逗号分隔
	 * @return
	 */
	@AutoLog(value = "合集-批量获取子数据")
	@ApiOperation(value = "合集-批量获取子数据", notes = "合集-批量获取子数据")
	@GetMapping(value = "/getChildListBatch")
	public Result getChildListBatch(@RequestParam("parentIds") String parentIds) {
		try {
			QueryWrapper<CbaFileCategory> queryWrapper = new QueryWrapper<>();
			// The ids are split on commas for one IN query. For example, "p1,p2," gives
			// ["p1","p2"] because String.split drops trailing empty strings, while "p1,,p2" keeps
			// an empty id in the middle.
			List<String> parentIdList = Arrays.asList(parentIds.split(","));
			queryWrapper.in("pid", parentIdList);
			// Children of all the given parents come back in one flat list, and nothing in the
			// rows groups them by parent here.
			List<CbaFileCategory> list = cbaFileCategoryService.list(queryWrapper);
			IPage<CbaFileCategory> pageList = new Page<>(1, 10, list.size());
		pageList.setRecords(list);
		return Result.OK(pageList);
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return Result.error("批量查询子节点失败：" + e.getMessage());
		}
	}

	/**
	 * 添加
	 *
	 * @param cbaFileCategory
	 * @return
	 */
	@AutoLog(value = "合集-添加")
	@ApiOperation(value = "合集-添加", notes = "合集-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody CbaFileCategory cbaFileCategory) {
		// Saving goes through the service's addCbaFileCategory rather than the generic save, so
		// any extra steps live in that method.
		cbaFileCategoryService.addCbaFileCategory(cbaFileCategory);
		return Result.OK("添加成功！");
	}

	/**
	 * 编辑
	 *
	 * @param cbaFileCategory
	 * @return
	 */
	@AutoLog(value = "合集-编辑")
	@ApiOperation(value = "合集-编辑", notes = "合集-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody CbaFileCategory cbaFileCategory) {
		// Updating goes through the service's updateCbaFileCategory rather than the generic
		// updateById.
		cbaFileCategoryService.updateCbaFileCategory(cbaFileCategory);
		return Result.OK("编辑成功!");
	}

	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "合集-通过id删除")
	@ApiOperation(value = "合集-通过id删除", notes = "合集-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
		// A single delete goes through the service's deleteCbaFileCategory.
		cbaFileCategoryService.deleteCbaFileCategory(id);
		return Result.OK("删除成功!");
	}

	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "合集-批量删除")
	@ApiOperation(value = "合集-批量删除", notes = "合集-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
		// Batch delete goes straight to the generic removeByIds with the comma-split ids, not
		// through deleteCbaFileCategory one id at a time.
		this.cbaFileCategoryService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功！");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "合集-通过id查询")
	@ApiOperation(value = "合集-通过id查询", notes = "合集-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
		CbaFileCategory cbaFileCategory = cbaFileCategoryService.getById(id);
		// A missing id returns an error Result rather than an empty success.
		if (cbaFileCategory == null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(cbaFileCategory);
	}

	/**
	 * 导出excel
	 *
	 * @param request
	 * @param cbaFileCategory
	 */
	@RequestMapping(value = "/exportXls")
	public ModelAndView exportXls(HttpServletRequest request, CbaFileCategory cbaFileCategory) {
		// The base controller builds the export, and the filter entity and request narrow which
		// rows are exported.
		return super.exportXls(request, cbaFileCategory, CbaFileCategory.class, "合集");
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
		// The base controller reads the uploaded workbook into CbaFileCategory rows.
		return super.importExcel(request, response, CbaFileCategory.class);
	}

}
