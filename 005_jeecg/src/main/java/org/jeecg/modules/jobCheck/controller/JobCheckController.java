/*
 * Serves REST endpoints under /jobCheck/jobCheck for JobCheck rows: paged listing, add, edit,
 * single and batch delete, lookup by id, spreadsheet export and import. Every handler delegates to
 * the injected IJobCheckService and wraps the outcome in a Result. The listing builds its filter
 * from request data and sorts newest first before paging. Export and import are delegated to the
 * JeecgController base class with the JobCheck type. The controller keeps no state of its own
 * across requests.
 */
package org.jeecg.modules.jobCheck.controller;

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
import org.jeecg.modules.jobCheck.entity.JobCheck;
import org.jeecg.modules.jobCheck.service.IJobCheckService;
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
 * @Description: 点击记录表
 */
@Api(tags="点击记录表")
@RestController
@RequestMapping("/jobCheck/jobCheck")
public class JobCheckController extends JeecgController<JobCheck, IJobCheckService> {
	private static final Logger log = LoggerFactory.getLogger(JobCheckController.class);
	/**
	 * Spring injects this service; all handlers below read and write JobCheck rows only through
	 * it.
	 */
	@Autowired
	private IJobCheckService jobCheckService;
	
	/**
	 * 分页列表查询
	 *
	 * @param jobCheck
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value="点击记录表-分页列表查询", notes="点击记录表-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<JobCheck>> queryPageList(JobCheck jobCheck,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Filter conditions come from the fields Spring bound into jobCheck together with the raw
		// request parameter map.
		QueryWrapper<JobCheck> queryWrapper = QueryGenerator.initQueryWrapper(jobCheck, req.getParameterMap());
		// Appended after the generated conditions, this sorts by the create_time column so the
		// newest records fill page 1.
		queryWrapper.orderByDesc("create_time");
		// With the defaults pageNo=1 and pageSize=10 the ten most recent matches are returned.
		// pageNo=2 gives the next ten.
		Page<JobCheck> page = new Page<JobCheck>(pageNo, pageSize);
		IPage<JobCheck> pageList = jobCheckService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 *
	 * @param jobCheck
	 * @return
	 */
	@AutoLog(value = "点击记录表-添加")
	@ApiOperation(value="点击记录表-添加", notes="点击记录表-添加")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody JobCheck jobCheck) {
		// The reply does not depend on the boolean save returns; only an exception stops the
		// success message.
		jobCheckService.save(jobCheck);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param jobCheck
	 * @return
	 */
	@AutoLog(value = "点击记录表-编辑")
	@ApiOperation(value="点击记录表-编辑", notes="点击记录表-编辑")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<String> edit(@RequestBody JobCheck jobCheck) {
		// The row to change is chosen by the primary key inside the posted JobCheck, so a body
		// without an id has no row to match.
		jobCheckService.updateById(jobCheck);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "点击记录表-通过id删除")
	@ApiOperation(value="点击记录表-通过id删除", notes="点击记录表-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<String> delete(@RequestParam(name="id",required=true) String id) {
		jobCheckService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "点击记录表-批量删除")
	@ApiOperation(value="点击记录表-批量删除", notes="点击记录表-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// For example "7,8,9" is split into three ids and removed in one call. An empty piece such
		// as the one in "7,,9" is passed through as an empty string.
		this.jobCheckService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@ApiOperation(value="点击记录表-通过id查询", notes="点击记录表-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<JobCheck> queryById(@RequestParam(name="id",required=true) String id) {
		JobCheck jobCheck = jobCheckService.getById(id);
		// A null from getById means no row has this id, and the caller gets an error Result
		// instead of data.
		if(jobCheck==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(jobCheck);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param jobCheck
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, JobCheck jobCheck) {
        // The bound jobCheck acts as the export filter, and the title names the sheet; the base
        // class produces the returned view.
        return super.exportXls(request, jobCheck, JobCheck.class, "点击记录表");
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
        // The multipart request is handed to the base class, which parses it into JobCheck rows.
        return super.importExcel(request, response, JobCheck.class);
    }

}
