/*
 * Exposes REST endpoints under /jobHouse/jobHouse to page, add, edit, delete, look up, export and
 * import JobHouse records. Each handler hands its input to the injected IJobHouseService, or to
 * the export and import helpers inherited from JeecgController, and wraps the outcome in a Result.
 * The paged list first turns the bound entity and raw request parameters into a query through
 * QueryGenerator, and only then lets the service run it. Apart from the injected service, no state
 * is kept between calls.
 */
package org.jeecg.modules.jobHouse.controller;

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
import org.jeecg.modules.jobHouse.entity.JobHouse;
import org.jeecg.modules.jobHouse.service.IJobHouseService;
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
 * @Description: 租房信息
 */
@Api(tags="租房信息")
@RestController
@RequestMapping("/jobHouse/jobHouse")
public class JobHouseController extends JeecgController<JobHouse, IJobHouseService> {
	private static final Logger log = LoggerFactory.getLogger(JobHouseController.class);
	/**
	 * Every handler uses this service except export and import, which go through the superclass
	 * instead.
	 */
	@Autowired
	private IJobHouseService jobHouseService;
	
	/**
	 * 分页列表查询
	 *
	 * @param jobHouse
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value="租房信息-分页列表查询", notes="租房信息-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<JobHouse>> queryPageList(JobHouse jobHouse,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// QueryGenerator derives the conditions from the bound JobHouse and the whole request
		// parameter map, and that map also holds pageNo and pageSize.
		QueryWrapper<JobHouse> queryWrapper = QueryGenerator.initQueryWrapper(jobHouse, req.getParameterMap());
		// The page number is 1-based. For example, pageNo=3 with pageSize=10 asks for matching
		// rows 21 to 30.
		Page<JobHouse> page = new Page<JobHouse>(pageNo, pageSize);
		IPage<JobHouse> pageList = jobHouseService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 *
	 * @param jobHouse
	 * @return
	 */
	@AutoLog(value = "租房信息-添加")
	@ApiOperation(value="租房信息-添加", notes="租房信息-添加")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody JobHouse jobHouse) {
		// The insert goes through the generic save. The reply carries only a fixed message, not
		// the stored entity.
		jobHouseService.save(jobHouse);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param jobHouse
	 * @return
	 */
	@AutoLog(value = "租房信息-编辑")
	@ApiOperation(value="租房信息-编辑", notes="租房信息-编辑")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<String> edit(@RequestBody JobHouse jobHouse) {
		// updateById finds the row by the body's primary key, so the body must carry the id of an
		// existing record.
		jobHouseService.updateById(jobHouse);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "租房信息-通过id删除")
	@ApiOperation(value="租房信息-通过id删除", notes="租房信息-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<String> delete(@RequestParam(name="id",required=true) String id) {
		jobHouseService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "租房信息-批量删除")
	@ApiOperation(value="租房信息-批量删除", notes="租房信息-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// ids is a comma-separated list. For example, "a1,b2,c3" becomes ["a1","b2","c3"], and all
		// three keys go to a single removeByIds call.
		this.jobHouseService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@ApiOperation(value="租房信息-通过id查询", notes="租房信息-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<JobHouse> queryById(@RequestParam(name="id",required=true) String id) {
		JobHouse jobHouse = jobHouseService.getById(id);
		// A missing row yields an error Result instead of an OK Result with null data.
		if(jobHouse==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(jobHouse);
	}

	/**
	 * 导出excel
	 *
	 * @param request
	 * @param jobHouse
	 */
	@RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, JobHouse jobHouse) {
        // The inherited JeecgController helper does the export. It gets the current request, the
        // filter entity, the entity class and a title string.
        return super.exportXls(request, jobHouse, JobHouse.class, "租房信息");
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
        // The inherited helper does the import, with JobHouse given as the target entity class.
        return super.importExcel(request, response, JobHouse.class);
    }

}
