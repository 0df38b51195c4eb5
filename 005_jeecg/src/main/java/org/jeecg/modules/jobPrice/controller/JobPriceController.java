/*
 * Serves the JobPrice records as a REST resource under /jobPrice/jobPrice, with each endpoint
 * handing its work to the injected MyBatis-Plus service for paged listing, insert, update, single
 * and batch delete, and lookup by id. Excel export and import go to the inherited JeecgController
 * methods, which are given the entity class. Every JSON reply is wrapped in Result, either OK with
 * data or a message, or error with a message. The endpoints share no state beyond the singleton
 * service, so they can be called in any order.
 */
package org.jeecg.modules.jobPrice.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.jobPrice.entity.JobPrice;
import org.jeecg.modules.jobPrice.service.IJobPriceService;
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
 * @Title: Controller
 * @Description: 余额流水表
 */
@Api(tags="余额流水表")
@RestController
@RequestMapping("/jobPrice/jobPrice")
@Slf4j
public class JobPriceController extends JeecgController<JobPrice, IJobPriceService> {
	/**
	 * Injected by Spring; the base class is parameterised with this same service interface, and
	 * each CRUD endpoint below calls this field directly.
	 */
	@Autowired
	private IJobPriceService jobPriceService;


	/**
	 * 分页列表查询
	 *
	 * @param jobPrice
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value="余额流水表-分页列表查询", notes="余额流水表-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<JobPrice>> queryPageList(JobPrice jobPrice,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Spring binds request parameters into the jobPrice argument, and the raw parameter map is
		// passed too, so QueryGenerator builds the filter from both.
		QueryWrapper<JobPrice> queryWrapper = QueryGenerator.initQueryWrapper(jobPrice, req.getParameterMap());
		// Page numbers start at 1; with pageNo 2 and pageSize 10 the query skips 10 rows and
		// returns rows 11 to 20.
		Page<JobPrice> page = new Page<JobPrice>(pageNo, pageSize);
		// MyBatis-Plus runs the filtered query for that slice and fills the returned page with its
		// records and the total count.
		IPage<JobPrice> pageList = jobPriceService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * 添加
	 *
	 * @param jobPrice
	 * @return
	 */
	@AutoLog(value = "余额流水表-添加")
	@ApiOperation(value="余额流水表-添加", notes="余额流水表-添加")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody JobPrice jobPrice) {
		// Inserts the body's fields as a new row; the reply is the fixed success text once save
		// returns without throwing.
		jobPriceService.save(jobPrice);
		return Result.OK("添加成功！");
	}

	/**
	 * 编辑
	 *
	 * @param jobPrice
	 * @return
	 */
	@AutoLog(value = "余额流水表-编辑")
	@ApiOperation(value="余额流水表-编辑", notes="余额流水表-编辑")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<String> edit(@RequestBody JobPrice jobPrice) {
		// The row to change is located by the id carried inside the JSON body, so the client must
		// include it.
		jobPriceService.updateById(jobPrice);
		return Result.OK("编辑成功!");
	}

	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "余额流水表-通过id删除")
	@ApiOperation(value="余额流水表-通过id删除", notes="余额流水表-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<String> delete(@RequestParam(name="id",required=true) String id) {
		// Removes the row with this primary key; the reply text is the same whether or not a row
		// matched.
		jobPriceService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "余额流水表-批量删除")
	@ApiOperation(value="余额流水表-批量删除", notes="余额流水表-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Splits the comma-separated ids into a list, so "a,b,c" removes three rows in one
		// removeByIds call; String.split drops trailing empty entries, so "a,b," yields two ids.
		this.jobPriceService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@ApiOperation(value="余额流水表-通过id查询", notes="余额流水表-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<JobPrice> queryById(@RequestParam(name="id",required=true) String id) {
		// getById returns null when no row has this id, and that case becomes an error result
		// rather than an OK with empty data.
		JobPrice jobPrice = jobPriceService.getById(id);
		if(jobPrice==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(jobPrice);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param jobPrice
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, JobPrice jobPrice) {
        // Export reuses the base-class routine, passing the bound filter entity, the entity class
        // and a title string.
        return super.exportXls(request, jobPrice, JobPrice.class, "余额流水表");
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
        // Import is left to the base class, with JobPrice as the target type.
        return super.importExcel(request, response, JobPrice.class);
    }

}
