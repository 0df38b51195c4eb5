/*
 * Exposes REST endpoints under /lehuo/hobby for user hobby records: a paged and filtered list,
 * add, edit, single and batch delete, lookup by id, and Excel export and import. The CRUD
 * endpoints call the injected service's MyBatis-Plus methods directly and wrap the outcome in
 * Result. Export and import hand off to helpers inherited from JeecgController, typed with the
 * hobby entity class.
 */
package org.jeecg.modules.lehuo.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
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
import org.jeecg.modules.lehuo.entity.LehuoHobbys;
import org.jeecg.modules.lehuo.service.ILehuoHobbysService;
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
 * @Description: 用户爱好
 */
@Api(tags = "用户爱好")
@RestController
@RequestMapping("/lehuo/hobby")
public class LehuoHobbysController extends JeecgController<LehuoHobbys, ILehuoHobbysService> {
	private static final Logger log = LoggerFactory.getLogger(LehuoHobbysController.class);
	/**
	 * All CRUD calls below use this service; export and import go through the inherited helpers
	 * instead.
	 */
	@Autowired
	private ILehuoHobbysService lehuoHobbysService;

	/**
	 * 分页列表查询
	 *
	 * @param lehuoHobbys
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "用户爱好-分页列表查询")
	@ApiOperation(value = "用户爱好-分页列表查询", notes = "用户爱好-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoHobbys lehuoHobbys,
								   @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
								   @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
								   HttpServletRequest req) {
		// Filter conditions come from the query-bound entity together with the full request
		// parameter map, and the ascending order on the sort column is added on top of them.
		QueryWrapper<LehuoHobbys> queryWrapper = QueryGenerator.initQueryWrapper(lehuoHobbys, req.getParameterMap());
		//设置排序
		queryWrapper.orderByAsc("sort");
		// MyBatis-Plus pages are 1-based, so the defaults return the first 10 rows; pageNo=3 with
		// pageSize=10 returns rows 21 to 30 of the sorted result.
		Page<LehuoHobbys> page = new Page<LehuoHobbys>(pageNo, pageSize);
		// Turns off MyBatis-Plus count-SQL optimisation, so the total is counted from the full
		// generated SQL rather than a simplified form of it.
		page.setOptimizeCountSql(false);
		// The same page object comes back filled with the page's records and the total row count,
		// and is returned as the response data.
		IPage<LehuoHobbys> pageList = lehuoHobbysService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * 添加
	 *
	 * @param lehuoHobbys
	 * @return
	 */
	@AutoLog(value = "用户爱好-添加")
	@ApiOperation(value = "用户爱好-添加", notes = "用户爱好-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoHobbys lehuoHobbys) {
		// Inserts the request body as a new row with MyBatis-Plus save.
		lehuoHobbysService.save(lehuoHobbys);
		return Result.OK("添加成功！");
	}

	/**
	 * 编辑
	 *
	 * @param lehuoHobbys
	 * @return
	 */
	@AutoLog(value = "用户爱好-编辑")
	@ApiOperation(value = "用户爱好-编辑", notes = "用户爱好-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoHobbys lehuoHobbys) {
		// MyBatis-Plus updateById finds the row through the entity's id field, so the body must
		// carry the id of an existing record.
		lehuoHobbysService.updateById(lehuoHobbys);
		return Result.OK("编辑成功!");
	}

	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "用户爱好-通过id删除")
	@ApiOperation(value = "用户爱好-通过id删除", notes = "用户爱好-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
		lehuoHobbysService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "用户爱好-批量删除")
	@ApiOperation(value = "用户爱好-批量删除", notes = "用户爱好-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
		// The ids parameter is one comma-separated string; for example, "a,b,c" becomes the list
		// [a, b, c], and those rows are deleted in a single removeByIds call.
		this.lehuoHobbysService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "用户爱好-通过id查询")
	@ApiOperation(value = "用户爱好-通过id查询", notes = "用户爱好-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
		LehuoHobbys lehuoHobbys = lehuoHobbysService.getById(id);
		if (lehuoHobbys == null) {
			// A missing id gives an error result instead of an OK result with null data.
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoHobbys);
	}

	/**
	 * 导出excel
	 *
	 * @param request
	 * @param lehuoHobbys
	 */
	@RequestMapping(value = "/exportXls")
	public ModelAndView exportXls(HttpServletRequest request, LehuoHobbys lehuoHobbys) {
		// Passes the request, the filter entity, the entity class and the title string to the
		// inherited export helper, which builds the returned view.
		return super.exportXls(request, lehuoHobbys, LehuoHobbys.class, "用户爱好");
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
		// Delegates to the inherited import helper, telling it to map uploaded rows onto the hobby
		// entity class.
		return super.importExcel(request, response, LehuoHobbys.class);
	}

}
