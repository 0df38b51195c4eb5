/*
 * Serves REST endpoints under /jobCheckPay/jobCheckPay for JobCheckPay records: paged search,
 * create, update, single and batch delete, lookup by id, and Excel export and import. Search and
 * CRUD calls go straight through the injected IJobCheckPayService to MyBatis-Plus, and each
 * outcome comes back wrapped in a Result. Export and import are handed to the generic
 * JeecgController methods together with the entity class. Requests share nothing but the injected
 * service.
 */
package org.jeecg.modules.jobCheckPay.controller;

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
import org.jeecg.modules.jobCheckPay.entity.JobCheckPay;
import org.jeecg.modules.jobCheckPay.service.IJobCheckPayService;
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
 * @Description: 联系方式点击记录
 */
@Api(tags = "联系方式点击记录")
@RestController
@RequestMapping("/jobCheckPay/jobCheckPay")
public class JobCheckPayController extends JeecgController<JobCheckPay, IJobCheckPayService> {
	private static final Logger log = LoggerFactory.getLogger(JobCheckPayController.class);

	/**
	 * Injected by Spring; all search and CRUD handlers below use this service directly.
	 */
	@Autowired
	private IJobCheckPayService jobCheckPayService;

	/**
	 * 分页列表查询
	 *
	 * @param jobCheckPay
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value = "联系方式点击记录-分页列表查询", notes = "联系方式点击记录-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<JobCheckPay>> queryPageList(JobCheckPay jobCheckPay,
			@RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
			@RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
			HttpServletRequest req) {
		// Combines the fields bound into jobCheckPay from the query string with the full request
		// parameter map to form the WHERE conditions.
		QueryWrapper<JobCheckPay> queryWrapper = QueryGenerator.initQueryWrapper(jobCheckPay, req.getParameterMap());
		// Newest records come first; "create_time" is the table column name, not the entity
		// property name.
		queryWrapper.orderByDesc("create_time");
		// Page numbers start at 1: pageNo=3, pageSize=10 asks for rows 21 to 30 in create_time
		// order.
		Page<JobCheckPay> page = new Page<JobCheckPay>(pageNo, pageSize);
		// Executes the filtered, sorted query and returns the Page holding that slice of records.
		IPage<JobCheckPay> pageList = jobCheckPayService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 * 添加
	 *
	 * @param jobCheckPay
	 * @return
	 */
	@AutoLog(value = "联系方式点击记录-添加")
	@ApiOperation(value = "联系方式点击记录-添加", notes = "联系方式点击记录-添加")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody JobCheckPay jobCheckPay) {
		// Inserts the request body as a new row; the success text does not depend on what save
		// returns.
		jobCheckPayService.save(jobCheckPay);
		return Result.OK("添加成功！");
	}

	/**
	 * 编辑
	 *
	 * @param jobCheckPay
	 * @return
	 */
	@AutoLog(value = "联系方式点击记录-编辑")
	@ApiOperation(value = "联系方式点击记录-编辑", notes = "联系方式点击记录-编辑")
	@RequestMapping(value = "/edit", method = { RequestMethod.PUT, RequestMethod.POST })
	public Result<String> edit(@RequestBody JobCheckPay jobCheckPay) {
		// Matches the row on the id inside the body; by the default MyBatis-Plus field strategy,
		// columns whose body fields are null stay as they were.
		jobCheckPayService.updateById(jobCheckPay);
		return Result.OK("编辑成功!");
	}

	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "联系方式点击记录-通过id删除")
	@ApiOperation(value = "联系方式点击记录-通过id删除", notes = "联系方式点击记录-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<String> delete(@RequestParam(name = "id", required = true) String id) {
		// Deletes the row with this id; the reply is unchanged when nothing matched.
		jobCheckPayService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "联系方式点击记录-批量删除")
	@ApiOperation(value = "联系方式点击记录-批量删除", notes = "联系方式点击记录-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name = "ids", required = true) String ids) {
		// The comma list becomes a list of ids removed in one call, e.g. "x1,x2" deletes two rows,
		// while trailing commas add no ids.
		this.jobCheckPayService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@ApiOperation(value = "联系方式点击记录-通过id查询", notes = "联系方式点击记录-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<JobCheckPay> queryById(@RequestParam(name = "id", required = true) String id) {
		JobCheckPay jobCheckPay = jobCheckPayService.getById(id);
		// When no row has this id, an error Result with a message is returned instead of an empty
		// success.
		if (jobCheckPay == null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(jobCheckPay);
	}

	/**
	 * 导出excel
	 *
	 * @param request
	 * @param jobCheckPay
	 */
	@RequestMapping(value = "/exportXls")
	public ModelAndView exportXls(HttpServletRequest request, JobCheckPay jobCheckPay) {
		// Hands the export to the inherited controller method with the bound filter entity, the
		// entity class and the title string.
		return super.exportXls(request, jobCheckPay, JobCheckPay.class, "联系方式点击记录");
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
		// Hands the uploaded file to the inherited import, which reads rows into JobCheckPay
		// objects.
		return super.importExcel(request, response, JobCheckPay.class);
	}

}
