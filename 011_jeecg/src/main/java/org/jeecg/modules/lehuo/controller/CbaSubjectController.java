/*
 * Serves REST endpoints under /lehuo/cba/subject for subject records: paged and filtered lists, a
 * list grouped by category, tree browsing by parent id, create/edit/delete and Excel export and
 * import. Each read builds a MyBatis-Plus QueryWrapper from the bound entity fields and the raw
 * request parameters through QueryGenerator, then adds its own fixed conditions before querying
 * the injected service. The tree endpoints either page one level by pid or return an unpaged list
 * wrapped in a Page, so callers always receive the same page shape. Writes go to service methods,
 * and export and import reuse the base controller.
 */
package org.jeecg.modules.lehuo.controller;

import cn.hutool.core.util.ObjectUtil;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import me.zhyd.oauth.utils.StringUtils;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.lehuo.entity.CbaSubject;
import org.jeecg.modules.lehuo.service.ICbaSubjectService;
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
 * <p>
 * 主题 前端控制器
 * </p>
 */
@Api(tags="主题")
@RestController
@RequestMapping("/lehuo/cba/subject")
public class CbaSubjectController extends JeecgController<CbaSubject, ICbaSubjectService> {

	/**
	 * Used only by the batch child lookup, to log the caught exception before it returns an error
	 * result.
	 */
	private static final Logger log = LoggerFactory.getLogger(CbaSubjectController.class);

	/**
	 * Every query and write in this class goes through this service, except export and import,
	 * which the base controller handles.
	 */
	@Autowired
	private ICbaSubjectService cbaSubjectService;
	
	/**
	 * 分页列表查询
	 *
	 * @param cbaSubject
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "主题-分页列表查询")
	@ApiOperation(value="主题-分页列表查询", notes="主题-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(CbaSubject cbaSubject,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// 模糊查询
		if (StringUtils.isNotEmpty(cbaSubject.getTitle())) {
			// Wrapping the title in asterisks makes QueryGenerator match it as a contains pattern,
			// so "abc" becomes "*abc*" and matches any title containing abc; a null or empty title
			// adds no title condition here.
			cbaSubject.setTitle("*" + cbaSubject.getTitle() +"*");
		}
		// Conditions come from the entity's filled fields and from the raw parameter map, so
		// request parameters beyond the bound fields also reach the query builder.
		QueryWrapper<CbaSubject> queryWrapper = QueryGenerator.initQueryWrapper(cbaSubject, req.getParameterMap());
		// Only rows whose deleted is exactly 0 are listed; rows where it is null are excluded as
		// well, because SQL equality never matches null.
		queryWrapper.eq("deleted", 0);
		// pageNo and pageSize default to 1 and 10, so a request without them gets the first ten
		// matching rows.
		Page<CbaSubject> page = new Page<CbaSubject>(pageNo, pageSize);
		// 是否优化SQL以排除分页中的COUNT查询，设置为FALSE确保我们的查询条件仍然生效
		page.setOptimizeCountSql(false);
		// page runs a count and a limited select, and the returned IPage carries the records
		// together with total, current and size.
		IPage<CbaSubject> pageList = cbaSubjectService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * 查询用户库主题（包括人物，主播，球员，组织，地域）
	 *
	 * @param cbaSubject
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "主题-分页列表查询")
	@ApiOperation(value="主题-分页列表查询", notes="主题-分页列表查询")
	@GetMapping(value = "/listUser")
	public Result<?> queryPageListUser(CbaSubject cbaSubject,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		QueryWrapper<CbaSubject> queryWrapper = QueryGenerator.initQueryWrapper(cbaSubject, req.getParameterMap());
		// Category values must match these five strings exactly, including the letter prefix and
		// the spaced hyphen.
		queryWrapper.in("category", Arrays.asList("R - 人物", "Z - 主播", "Q - 球员", "Z - 组织", "D - 地域"));
		queryWrapper.eq("deleted", 0);
		Page<CbaSubject> page = new Page<CbaSubject>(pageNo, pageSize);
		// 是否优化SQL以排除分页中的COUNT查询，设置为FALSE确保我们的查询条件仍然生效
		page.setOptimizeCountSql(false);
		IPage<CbaSubject> pageList = cbaSubjectService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 * 分页列表查询
	 *
	 * @param cbaSubject
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "主题-分页列表查询")
	@ApiOperation(value="主题-分页列表查询", notes="主题-分页列表查询")
	@GetMapping(value = "/listWithCategory")
	public Result<?> queryPageListWisthCategory(CbaSubject cbaSubject,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		QueryWrapper<CbaSubject> queryWrapper = QueryGenerator.initQueryWrapper(cbaSubject, req.getParameterMap());
		// Unlike the plain list, this keeps every row whose deleted is not 1, so non-null values
		// other than 0 also pass.
		queryWrapper.ne("deleted", 1);
		Page<CbaSubject> page = new Page<CbaSubject>(pageNo, pageSize);
		// 是否优化SQL以排除分页中的COUNT查询，设置为FALSE确保我们的查询条件仍然生效
		page.setOptimizeCountSql(false);
		IPage<CbaSubject> pageList = cbaSubjectService.page(page, queryWrapper);

		// Grouping covers only the records of the requested page, so a category spread over
		// several pages is split across responses, and the paging total is not returned.
		Map<String, List<CbaSubject>> map = new HashMap<>();
		List<CbaSubject> records = pageList.getRecords();
		if (ObjectUtil.isNotEmpty(records) && records.size() > 0) {
			for (CbaSubject record : records) {
				// Records without a category are dropped rather than grouped under an empty key.
				if (StringUtils.isEmpty(record.getCategory())) continue;
				if (!map.containsKey(record.getCategory())) {
					map.put(record.getCategory(), new ArrayList<>());
				}
				// Example: a page with categories A, B, A yields group A with two subjects and
				// group B with one, each list keeping page order.
				map.get(record.getCategory()).add(record);
			}
		}
		List<CategorySubjects> result = new ArrayList<>();
		Set keySet = map.keySet();
		for (Object o : keySet) {
			CategorySubjects info = new CategorySubjects();
			info.setTitle(o.toString());
			info.setSubjects(map.get(o));
			result.add(info);
		}
		// HashMap key order is unspecified, so the groups are sorted by title in natural string
		// order to make the response stable, e.g. "D - 地域" before "R - 人物".
		result.sort(Comparator.comparing(CategorySubjects::getTitle));
		return Result.OK(result);
	}

	/**
	 * 分页列表查询全部，包括树形结构数据
	 *
	 * @param cbaSubject
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "主题-分页列表查询")
	@ApiOperation(value="主题-分页列表查询", notes="主题-分页列表查询")
	@GetMapping(value = "/rootList")
	public Result<?> queryPageRootList(CbaSubject cbaSubject,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// hasQuery=true switches from one tree level to a search over all rows matching the
		// request's conditions.
		String hasQuery = req.getParameter("hasQuery");
		if (hasQuery != null && "true".equals(hasQuery)) {
			QueryWrapper<CbaSubject> queryWrapper = QueryGenerator.initQueryWrapper(cbaSubject, req.getParameterMap());
			queryWrapper.orderByAsc("sort");
			// The unpaged result is wrapped in a Page with current 1, size 10 and total equal to
			// the list size, so the caller gets the same shape as the paged branch even when more
			// than ten records are included.
			List<CbaSubject> list = cbaSubjectService.queryTreeListNoPage(queryWrapper);
			IPage<CbaSubject> pageList = new Page<>(1, 10, list.size());
			pageList.setRecords(list);
			return Result.OK(pageList);
		} else {
			// A request without a pid asks for the top level, which this code treats as the nodes
			// whose pid is "0".
			String parentId = cbaSubject.getPid();
			if (oConvertUtils.isEmpty(parentId)) {
				parentId = "0";
			}
			// Clearing pid before the wrapper is built stops QueryGenerator from adding its own
			// pid condition, so the exact match below is the only one on that column.
			cbaSubject.setPid(null);
			QueryWrapper<CbaSubject> queryWrapper = QueryGenerator.initQueryWrapper(cbaSubject, req.getParameterMap());
			// 使用 eq 防止模糊查询
			queryWrapper.eq("pid", parentId);
			queryWrapper.orderByAsc("sort");
			Page<CbaSubject> page = new Page<CbaSubject>(pageNo, pageSize);
			// 是否优化SQL以排除分页中的COUNT查询，设置为FALSE确保我们的查询条件仍然生效
			page.setOptimizeCountSql(false);
			// Neither branch adds a deleted condition, unlike the list endpoints above.
			IPage<CbaSubject> pageList = cbaSubjectService.page(page, queryWrapper);
			return Result.OK(pageList);
		}
	}

	/**
	 * 分页列表查询，根据pid获取子节点
	 *
	 * @param cbaSubject
	 * @param req
	 * @return
	 */
	@AutoLog(value = "主题-获取子数据")
	@ApiOperation(value="主题-获取子数据", notes="主题-获取子数据")
	@GetMapping(value = "/childList")
	public Result<?> queryPageList(CbaSubject cbaSubject, HttpServletRequest req) {
		// Any bound field, such as pid, filters the rows; there is no paging, so every match is
		// returned, ordered by sort.
		QueryWrapper<CbaSubject> queryWrapper = QueryGenerator.initQueryWrapper(cbaSubject, req.getParameterMap());
		queryWrapper.orderByAsc("sort");
		List<CbaSubject> list = cbaSubjectService.list(queryWrapper);
		// Example: 23 matching children give a page with current 1, size 10, total 23 and all 23
		// records present.
		IPage<CbaSubject> pageList = new Page<>(1, 10, list.size());
		pageList.setRecords(list);
		return Result.OK(pageList);
	}

	/**
	 * 批量获取子节点 - 分页列表查询
	 *
	 * @param parentIds 父节点ID列表，用逗号分隔
	 * @return
	 */
	@AutoLog(value = "主题-批量获取子数据")
	@ApiOperation(value = "主题-批量获取子数据", notes = "主题-批量获取子数据")
	@GetMapping(value = "/getChildListBatch")
	public Result getChildListBatch(@RequestParam("parentIds") String parentIds) {
		try {
			QueryWrapper<CbaSubject> queryWrapper = new QueryWrapper<>();
			// Example: "a,b,c" becomes the in-list [a, b, c]; entries are used exactly as sent,
			// and a trailing comma adds no entry because split drops trailing empty strings.
			List<String> parentIdList = Arrays.asList(parentIds.split(","));
			queryWrapper.in("pid", parentIdList);
			// Children of all requested parents come back in one list ordered by sort across
			// parents, not grouped by parent.
			queryWrapper.orderByAsc("sort");
			List<CbaSubject> list = cbaSubjectService.list(queryWrapper);
			IPage<CbaSubject> pageList = new Page<>(1, 10, list.size());
			pageList.setRecords(list);
			return Result.OK(pageList);
		} catch (Exception e) {
			// Any failure, including a database error, is logged with its stack trace and returned
			// as an error result with the message, instead of propagating.
			log.error(e.getMessage(), e);
			return Result.error("批量查询子节点失败：" + e.getMessage());
		}
	}

	/**
	 * 添加
	 *
	 * @param cbaSubject
	 * @return
	 */
	@AutoLog(value = "主题-添加")
	@ApiOperation(value="主题-添加", notes="主题-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody CbaSubject cbaSubject) {
		// The service's own add method does the work; the endpoint reports success unless that
		// call throws.
		cbaSubjectService.addCbaSubject(cbaSubject);
		return Result.OK("添加成功！");
	}
	
	/**
	 * 编辑
	 *
	 * @param cbaSubject
	 * @return
	 */
	@AutoLog(value = "主题-编辑")
	@ApiOperation(value="主题-编辑", notes="主题-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody CbaSubject cbaSubject) {
		// As with add, the service's update method does the work, and success is returned whenever
		// it does not throw.
		cbaSubjectService.updateCbaSubject(cbaSubject);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "主题-通过id删除")
	@ApiOperation(value="主题-通过id删除", notes="主题-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Single delete goes through the service's own delete method, while the batch endpoint
		// below calls the generic removeByIds directly.
		cbaSubjectService.deleteCbaSubject(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "主题-批量删除")
	@ApiOperation(value="主题-批量删除", notes="主题-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Ids arrive comma-separated, e.g. "1,2,3" removes three rows in one call.
		cbaSubjectService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功！");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "主题-通过id查询")
	@ApiOperation(value="主题-通过id查询", notes="主题-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		CbaSubject cbaSubject = cbaSubjectService.getById(id);
		// An unknown id gives null from getById, which becomes an error result rather than an
		// empty success.
		if(cbaSubject==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(cbaSubject);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param cbaSubject
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, CbaSubject cbaSubject) {
        // Export is delegated to the base controller, which receives the request filters, the
        // entity class and the title string.
        return super.exportXls(request, cbaSubject, CbaSubject.class, "主题");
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
        // Import is handled entirely by the base controller for the CbaSubject class.
        return super.importExcel(request, response, CbaSubject.class);
    }

}
