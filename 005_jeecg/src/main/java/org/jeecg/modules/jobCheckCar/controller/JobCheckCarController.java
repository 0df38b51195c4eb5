/*
 * Exposes REST endpoints under /jobCheckCar/jobCheckCar for JobCheckCar records: paged search,
 * create, update, single and batch delete, lookup by id, and Excel export and import. The CRUD and
 * search handlers pass their input straight to the injected IJobCheckCarService. That service's
 * MyBatis-Plus methods do the database work, and the handler wraps the outcome in a Result. The
 * export and import handlers instead defer to the inherited JeecgController methods and pass them
 * the entity class. No state is kept between requests apart from the injected service.
 */
package org.jeecg.modules.jobCheckCar.controller;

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
import org.jeecg.modules.jobCheckCar.entity.JobCheckCar;
import org.jeecg.modules.jobCheckCar.service.IJobCheckCarService;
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
 * @Description: 车辆信息订单表
 */
@Api(tags = "车辆信息订单表")
@RestController
@RequestMapping("/jobCheckCar/jobCheckCar")
public class JobCheckCarController extends JeecgController<JobCheckCar, IJobCheckCarService> {
	private static final Logger log = LoggerFactory.getLogger(JobCheckCarController.class);

	/**
	 * Injected by Spring; every CRUD and search handler below calls this service directly.
	 */
	@Autowired
	private IJobCheckCarService jobCheckCarService;

	/**
	 * 分页列表查询
	 *
	 * @param jobCheckCar
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value = "车辆信息订单表-分页列表查询", notes = "车辆信息订单表-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<JobCheckCar>> queryPageList(JobCheckCar jobCheckCar,
			@RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
			@RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
			HttpServletRequest req) {
		// Builds the filter from the fields Spring bound into jobCheckCar from the query string,
		// together with the raw request parameter map.
		QueryWrapper<JobCheckCar> queryWrapper = QueryGenerator.initQueryWrapper(jobCheckCar, req.getParameterMap());
		// Sorts newest first; the argument is a database column name rather than the Java
		// property, so it must match the table column.
		queryWrapper.orderByDesc("create_time");
		// pageNo counts from 1, so pageNo=2 with pageSize=10 asks for rows 11 to 20 of the sorted
		// result.
		Page<JobCheckCar> page = new Page<JobCheckCar>(pageNo, pageSize);
		// Runs the query and returns the Page filled with that slice of matching records.
		IPage<JobCheckCar> pageList = jobCheckCarService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * 添加
	 *
	 * @param jobCheckCar
	 * @return
	 */
	@AutoLog(value = "车辆信息订单表-添加")
	@ApiOperation(value = "车辆信息订单表-添加", notes = "车辆信息订单表-添加")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody JobCheckCar jobCheckCar) {
		// save inserts the request body as a new row, and the reply text is the same whatever save
		// returns.
		jobCheckCarService.save(jobCheckCar);
		return Result.OK("添加成功！");
	}

	/**
	 * 编辑
	 *
	 * @param jobCheckCar
	 * @return
	 */
	@AutoLog(value = "车辆信息订单表-编辑")
	@ApiOperation(value = "车辆信息订单表-编辑", notes = "车辆信息订单表-编辑")
	@RequestMapping(value = "/edit", method = { RequestMethod.PUT, RequestMethod.POST })
	public Result<String> edit(@RequestBody JobCheckCar jobCheckCar) {
		// updateById finds the row by the id in the body; under the default MyBatis-Plus field
		// strategy, null fields in the body leave their columns unchanged.
		jobCheckCarService.updateById(jobCheckCar);
		return Result.OK("编辑成功!");
	}

	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "车辆信息订单表-通过id删除")
	@ApiOperation(value = "车辆信息订单表-通过id删除", notes = "车辆信息订单表-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<String> delete(@RequestParam(name = "id", required = true) String id) {
		// removeById deletes at most the one row with this id, and the reply is the same even when
		// no row matched.
		jobCheckCarService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "车辆信息订单表-批量删除")
	@ApiOperation(value = "车辆信息订单表-批量删除", notes = "车辆信息订单表-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
		// Splits the comma list into ids for one batch delete, e.g. "a1,b2,c3" gives three ids,
		// and "a1,,b2" gives an empty middle id.
		this.jobCheckCarService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@ApiOperation(value = "车辆信息订单表-通过id查询", notes = "车辆信息订单表-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<JobCheckCar> queryById(@RequestParam(name = "id", required = true) String id) {
		JobCheckCar jobCheckCar = jobCheckCarService.getById(id);
		// A missing row yields an error Result with a message instead of an OK result with a null
		// body.
		if (jobCheckCar == null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(jobCheckCar);
	}

	/**
	 * 导出excel
	 *
	 * @param request
	 * @param jobCheckCar
	 */
	@RequestMapping(value = "/exportXls")
	public ModelAndView exportXls(HttpServletRequest request, JobCheckCar jobCheckCar) {
		// Delegates to the inherited export, passing the bound entity as the filter, the entity
		// class and the title string.
		return super.exportXls(request, jobCheckCar, JobCheckCar.class, "车辆信息订单表");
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
		// Delegates to the inherited import, giving it the entity class that uploaded rows are
		// read into.
		return super.importExcel(request, response, JobCheckCar.class);
	}

}
