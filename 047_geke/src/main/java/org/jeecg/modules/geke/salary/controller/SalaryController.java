/*
 * Serves plain CRUD endpoints under /salary/salary for Salary rows: a paged list filtered by
 * request parameters, add, edit, delete by id or by a comma-separated id list, lookup by id, and
 * Excel export and import. Each handler forwards to ISalaryService or to the JeecgController base
 * and wraps the outcome in Result, except export, which returns the base class's view.
 */
package org.jeecg.modules.geke.salary.controller;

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
import org.jeecg.modules.geke.salary.entity.Salary;
import org.jeecg.modules.geke.salary.service.ISalaryService;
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
 * @Description: 工资表体
 */
@Api(tags="工资表体")
@RestController
@RequestMapping("/salary/salary")
public class SalaryController extends JeecgController<Salary, ISalaryService> {
	private static final Logger log = LoggerFactory.getLogger(SalaryController.class);
	@Autowired
	private ISalaryService salaryService;

	/**
	 * 分页列表查询
	 *
	 * @param salary
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "工资表体-分页列表查询")
	@ApiOperation(value="工资表体-分页列表查询", notes="工资表体-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(Salary salary,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Conditions come from the non-empty fields bound onto the Salary argument plus the raw
		// parameter map of the request.
		QueryWrapper<Salary> queryWrapper = QueryGenerator.initQueryWrapper(salary, req.getParameterMap());
		// With no paging parameters the first page of 10 rows is returned.
		Page<Salary> page = new Page<Salary>(pageNo, pageSize);
		IPage<Salary> pageList = salaryService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * 添加
	 *
	 * @param salary
	 * @return
	 */
	@AutoLog(value = "工资表体-添加")
	@ApiOperation(value="工资表体-添加", notes="工资表体-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody Salary salary) {
		// The body is stored as sent; the reply is the fixed success message.
		salaryService.save(salary);
		return Result.OK("添加成功！");
	}

	/**
	 * 编辑
	 *
	 * @param salary
	 * @return
	 */
	@AutoLog(value = "工资表体-编辑")
	@ApiOperation(value="工资表体-编辑", notes="工资表体-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody Salary salary) {
		// The row to change is chosen by the id inside the JSON body.
		salaryService.updateById(salary);
		return Result.OK("编辑成功!");
	}

	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "工资表体-通过id删除")
	@ApiOperation(value="工资表体-通过id删除", notes="工资表体-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		salaryService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "工资表体-批量删除")
	@ApiOperation(value="工资表体-批量删除", notes="工资表体-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Splitting on commas turns "x,y,z" into three ids removed in one call.
		this.salaryService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功！");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "工资表体-通过id查询")
	@ApiOperation(value="工资表体-通过id查询", notes="工资表体-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		// Returns Result.OK carrying whatever getById returns for the id, including no row.
		Salary salary = salaryService.getById(id);
		return Result.OK(salary);
	}

  /**
  * 导出excel
  *
  * @param request
  * @param salary
  */
  @RequestMapping(value = "/exportXls")
  public ModelAndView exportXls(HttpServletRequest request, Salary salary) {
      // Uses the bound Salary as the export filter, with Salary.class and the title passed to the
      // base method.
      return super.exportXls(request, salary, Salary.class, "工资表体");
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
        // Reads the uploaded file through the base import, mapping rows to Salary.
        return super.importExcel(request, response, Salary.class);
    }

}
