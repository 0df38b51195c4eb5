/*
 * Serves subject endpoints under /lehuo/cba/subject/bak: a paged list with a contains match on
 * title, a list limited to five fixed categories, a page grouped by category, create/edit/delete
 * and Excel export and import. Reads build a QueryWrapper from the bound entity and request
 * parameters, add fixed deleted and category conditions, and page through the injected service.
 * Writes call the generic MyBatis-Plus save, updateById, removeById and removeByIds directly.
 * Export and import are delegated to the base controller.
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
@RequestMapping("/lehuo/cba/subject/bak")
public class CbaSubjectControllerBak extends JeecgController<CbaSubject, ICbaSubjectService> {

	private static final Logger log = LoggerFactory.getLogger(CbaSubjectControllerBak.class);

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
			// The asterisks make QueryGenerator match the title as a substring, so "abc" is sent
			// on as "*abc*"; a null or empty title is left alone.
			cbaSubject.setTitle("*" + cbaSubject.getTitle() +"*");
		}
		QueryWrapper<CbaSubject> queryWrapper = QueryGenerator.initQueryWrapper(cbaSubject, req.getParameterMap());
		// Equality with 0 also excludes rows whose deleted is null.
		queryWrapper.eq("deleted", 0);
		Page<CbaSubject> page = new Page<CbaSubject>(pageNo, pageSize);
		// 是否优化SQL以排除分页中的COUNT查询，设置为FALSE确保我们的查询条件仍然生效
		page.setOptimizeCountSql(false);
		// The count query runs unoptimized over the full conditions, and the page holds records,
		// total, current and size.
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
		// Matching is exact on these five category strings, prefix and spacing included.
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
		// Not-equal-to-1 lets through every non-null deleted value other than 1, which is wider
		// than the equality check in the other lists.
		queryWrapper.ne("deleted", 1);
		Page<CbaSubject> page = new Page<CbaSubject>(pageNo, pageSize);
		// 是否优化SQL以排除分页中的COUNT查询，设置为FALSE确保我们的查询条件仍然生效
		page.setOptimizeCountSql(false);
		IPage<CbaSubject> pageList = cbaSubjectService.page(page, queryWrapper);

		// Only the current page's records are grouped, so the per-category lists reflect pageNo
		// and pageSize, and the total count is dropped from the response.
		Map<String, List<CbaSubject>> map = new HashMap<>();
		List<CbaSubject> records = pageList.getRecords();
		if (ObjectUtil.isNotEmpty(records) && records.size() > 0) {
			for (CbaSubject record : records) {
				// A record with an empty category is skipped instead of forming an empty-titled
				// group.
				if (StringUtils.isEmpty(record.getCategory())) continue;
				if (!map.containsKey(record.getCategory())) {
					map.put(record.getCategory(), new ArrayList<>());
				}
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
		// Sorting by title fixes the otherwise unspecified HashMap order, e.g. groups "Q - 球员" and
		// "D - 地域" come back as D then Q.
		result.sort(Comparator.comparing(CategorySubjects::getTitle));
		return Result.OK(result);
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
		// Generic insert of the request body; success is reported unless save throws.
		cbaSubjectService.save(cbaSubject);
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
		// updateById updates the row with the entity's id; success is reported unless the call
		// throws.
		cbaSubjectService.updateById(cbaSubject);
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
		// Removes one row by id through the generic service method.
		cbaSubjectService.removeById(id);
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
		// The comma-separated id string is split into a list, e.g. "1,2" removes two rows in one
		// call.
		cbaSubjectService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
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
		// A missing id yields null, which is reported as an error instead of an empty success.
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
        // Export and import are both handed to the base controller with the CbaSubject class.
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
        return super.importExcel(request, response, CbaSubject.class);
    }

}
