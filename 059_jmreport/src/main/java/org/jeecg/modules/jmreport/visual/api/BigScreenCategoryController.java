/*
 * REST endpoints under /bigscreen/category for listing, creating, editing, deleting, exporting and
 * importing big-screen category rows, built on the generic JeecgController base. The save, update
 * and remove handlers first call CommonUtil.checkAuth and return a no-auth result when it is
 * false. They then take the acting username from the request token to stamp audit fields before
 * handing the entity to IBigScreenCategoryService. The list endpoint can hide the template-library
 * category from users other than the admin name.
 */
package org.jeecg.modules.jmreport.visual.api;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;

import java.util.Arrays;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.StringUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.modules.jmreport.visual.constant.BigscreenConstants;
import org.jeecg.modules.jmreport.visual.entity.BigScreenCategory;
import org.jeecg.modules.jmreport.visual.helper.CommonUtil;
import org.jeecg.modules.jmreport.visual.service.IBigScreenCategoryService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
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
 * @Description: 大屏分类
 */
@Slf4j
@RestController("bigScreenCategoryController")
@RequestMapping("/bigscreen/category")
public class BigScreenCategoryController extends JeecgController<BigScreenCategory, IBigScreenCategoryService> {
	
	@Autowired
	private IBigScreenCategoryService bigScreenCategoryService;

	/**
	 * Injected lazily, so Spring supplies a proxy and resolves the real CommonUtil bean on first
	 * call; its checkAuth result gates the save, update and remove handlers.
	 */
	@Autowired
	@Lazy
	private CommonUtil util;
	

	/**
	 * 列表查询
	 *
	 * @param bigScreenCategory
	 * @param request
	 * @return
	 */
	@GetMapping(value = "/list")
	public Result<?> listCategories(BigScreenCategory bigScreenCategory, HttpServletRequest request) {
		util.checkAuth(request);
		// Builds the WHERE conditions from the bound entity fields and the raw request parameters,
		// so list filters arrive as ordinary query parameters.
		QueryWrapper<BigScreenCategory> queryWrapper = QueryGenerator.initQueryWrapper(bigScreenCategory, request.getParameterMap());

		String username = JwtUtil.getUsername(TokenUtils.getTokenByRequest(request));
		// Any non-blank value of the flag parameter turns the filter on; a missing or empty value
		// leaves the list unfiltered.
		Boolean flag = StringUtils.isNotBlank(request.getParameter("flag"));
		// Example: user alice with flag=1 gets every category except category_key 模板库, while admin
		// with the same flag, or any user without it, gets all rows.
		if (flag && !username.equals(BigscreenConstants.ADMIN_USERNAME)){
			// 屏蔽模板库
			queryWrapper.ne("category_key", "模板库");
		}

		return Result.ok(bigScreenCategoryService.list(queryWrapper));
	}
	
	/**
	 * 添加
	 *
	 * @param bigScreenCategory
	 * @return
	 */
	@RequiresPermissions("bigscreen:category:addOrUpdate")
	@PostMapping(value = "/save")
	public Result<?> saveCategory(@RequestBody BigScreenCategory bigScreenCategory, HttpServletRequest request) {
		if (!util.checkAuth(request)){
			return Result.noauth("没有权限");
		}
		String username = JwtUtil.getUsername(TokenUtils.getTokenByRequest(request));
		// One Date instance serves both timestamps, so a new row starts with identical create and
		// update times, and the same token user is recorded as creator and last updater.
		Date now = new Date();
		bigScreenCategory.setCreateBy(username);
		bigScreenCategory.setUpdateBy(username);
		bigScreenCategory.setCreateTime(now);
		bigScreenCategory.setUpdateTime(now);
		// delFlag is forced to "0" whatever the request body sent.
		bigScreenCategory.setDelFlag("0");
		bigScreenCategoryService.save(bigScreenCategory);
		return Result.ok("添加成功！");
	}
	
	/**
	 * 编辑
	 *
	 * @param bigScreenCategory
	 * @return
	 */
	@RequiresPermissions("bigscreen:category:addOrUpdate")
	@PostMapping(value = "/update")
	public Result<?> updateCategory(@RequestBody BigScreenCategory bigScreenCategory, HttpServletRequest request) {
		if (!util.checkAuth(request)){
			return Result.noauth("没有权限");
		}
		// Only the updater and update time are set here; the rest of the row comes from the
		// request body as given, matched by the id it carries.
		bigScreenCategory.setUpdateBy(JwtUtil.getUsername(TokenUtils.getTokenByRequest(request)));
		bigScreenCategory.setUpdateTime(new Date());
		bigScreenCategoryService.updateById(bigScreenCategory);
		return Result.ok("编辑成功!");
	}

	/**
	 * 删除
	 *
	 * @param ids
	 * @return
	 */
	@RequiresPermissions("bigscreen:category:delete")
	@DeleteMapping(value = "/remove")
	public Result<?> removeCategory(@RequestParam(name = "ids", required = true) String ids, HttpServletRequest request) {
		if (!util.checkAuth(request)){
			return Result.noauth("没有权限");
		}
		// The whole ids value is passed as a single primary key.
		bigScreenCategoryService.removeById(ids);
		return Result.ok("删除成功!");
	}


	@RequiresPermissions("bigscreen:category:delete")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> removeCategories(@RequestParam(name = "ids", required = true) String ids) {
		// Splits on commas, so ids=a,b,c removes the rows a, b and c in one removeByIds call.
		bigScreenCategoryService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.ok("批量删除成功！");
	}


	@GetMapping(value = "/detail")
	public Result<?> getCategoryDetail(@RequestParam(name = "id", required = true) String id, HttpServletRequest request) {
		// getById yields null for an unknown id, and that null is returned as the data of a
		// successful result.
		BigScreenCategory bigScreenCategory = bigScreenCategoryService.getById(id);
		return Result.ok(bigScreenCategory);
	}

	/**
	 * 导出excel
	 *
	 * @param request
	 * @param bigScreenCategory
	 */
	@RequestMapping(value = "/exportXls")
	public ModelAndView exportCategories(HttpServletRequest request, BigScreenCategory bigScreenCategory) {
		// Delegates to the base class export, passing the bound entity as the filter and 大屏分类 as
		// the title argument.
		return super.exportXls(request, bigScreenCategory, BigScreenCategory.class, "大屏分类");
	}

    /**
     * 通过excel导入数据
     *
     * @param request
     * @param response
     * @return
     */
    @RequiresPermissions("bigscreen:category:importExcel")
    @RequestMapping(value = "/importExcel", method = RequestMethod.POST)
    public Result<?> importCategories(HttpServletRequest request, HttpServletResponse response) {
        // Delegates all upload handling to the base class importer for BigScreenCategory rows.
        return super.importExcel(request, response, BigScreenCategory.class);
    }
}
