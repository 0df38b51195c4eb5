/*
 * Serves REST endpoints under /salary/salaryCard for SalaryCard rows: paged query, add, edit,
 * single and batch delete, lookup by id, and Excel export and import. Each delegates to
 * ISalaryCardService or to the JeecgController base. querySalary differs from the rest: it reads
 * the logged-in user from the Shiro subject and returns the service's map directly, not wrapped in
 * Result.
 */
package org.jeecg.modules.geke.salary.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.geke.salary.entity.SalaryCard;
import org.jeecg.modules.geke.salary.service.ISalaryCardService;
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
@RequestMapping("/salary/salaryCard")
public class SalaryCardController extends JeecgController<SalaryCard, ISalaryCardService> {
	private static final Logger log = LoggerFactory.getLogger(SalaryCardController.class);
	@Autowired
	private ISalaryCardService salaryCardService;

	/**
	 * A month such as "2024-03" becomes "2024-03-02", a full yyyy-MM-dd string; a null or empty
	 * date passes through unchanged. The user id comes from the session, not from a request
	 * parameter.
	 */
	@GetMapping("/querySalary")
	public Map<String,Object> querySalary(String date){
		LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
		if (date!=null&&!date.isEmpty()){
			date = date + "-02";
		}
		return salaryCardService.queryCard(loginUser.getId(),date);
	}


	/**
	 * 分页列表查询
	 *
	 * @param salaryCard
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "工资表体-分页列表查询")
	@ApiOperation(value="工资表体-分页列表查询", notes="工资表体-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(SalaryCard salaryCard,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Builds query conditions from the filled fields of the bound entity together with the raw
		// request parameters.
		QueryWrapper<SalaryCard> queryWrapper = QueryGenerator.initQueryWrapper(salaryCard, req.getParameterMap());
		// pageNo defaults to 1 and pageSize to 10 when they are absent from the request.
		Page<SalaryCard> page = new Page<SalaryCard>(pageNo, pageSize);
		IPage<SalaryCard> pageList = salaryCardService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * 添加
	 *
	 * @param salaryCard
	 * @return
	 */
	@AutoLog(value = "工资表体-添加")
	@ApiOperation(value="工资表体-添加", notes="工资表体-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody SalaryCard salaryCard) {
		salaryCardService.save(salaryCard);
		return Result.OK("添加成功！");
	}

	/**
	 * 编辑
	 *
	 * @param salaryCard
	 * @return
	 */
	@AutoLog(value = "工资表体-编辑")
	@ApiOperation(value="工资表体-编辑", notes="工资表体-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody SalaryCard salaryCard) {
		// updateById locates the row by the id carried in the request body.
		salaryCardService.updateById(salaryCard);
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
		salaryCardService.removeById(id);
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
		// ids is a comma-separated string, so "a,b" removes the rows with ids a and b.
		this.salaryCardService.removeByIds(Arrays.asList(ids.split(",")));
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
		SalaryCard salaryCard = salaryCardService.getById(id);
		return Result.OK(salaryCard);
	}

  /**
  * 导出excel
  *
  * @param request
  * @param salaryCard
  */
  @RequestMapping(value = "/exportXls")
  public ModelAndView exportXls(HttpServletRequest request, SalaryCard salaryCard) {
      // Delegates to the base export, passing the bound entity as the filter, the entity class and
      // the title string.
      return super.exportXls(request, salaryCard, SalaryCard.class, "工资表体");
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
        // Passes the uploaded request to the base import, which parses rows as SalaryCard.
        return super.importExcel(request, response, SalaryCard.class);
    }

}
