/*
 * Serves REST endpoints under /jobCar/jobCar that list, add, edit, delete, fetch, export and
 * import JobCar rows. Each handler passes its input to the injected IJobCarService, whose
 * implementation extends MyBatis-Plus ServiceImpl over JobCarMapper, and wraps the outcome in a
 * Result. Listing turns bound fields and raw request parameters into a paged query. Export and
 * import hand the JobCar type to the JeecgController base class. No state is kept between requests
 * apart from the injected service.
 */
package org.jeecg.modules.jobCar.controller;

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
import org.jeecg.modules.jobCar.entity.JobCar;
import org.jeecg.modules.jobCar.service.IJobCarService;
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
 * @Description: 车信息表
 */
@Api(tags="车信息表")
@RestController
@RequestMapping("/jobCar/jobCar")
public class JobCarController extends JeecgController<JobCar, IJobCarService> {
	private static final Logger log = LoggerFactory.getLogger(JobCarController.class);
	/**
	 * Spring injects this service, and every endpoint below reaches the table through it rather
	 * than through the mapper.
	 */
	@Autowired
	private IJobCarService jobCarService;
	
	/**
	 * 分页列表查询
	 *
	 * @param jobCar
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@ApiOperation(value="车信息表-分页列表查询", notes="车信息表-分页列表查询")
	@GetMapping(value = "/list")
	public Result<IPage<JobCar>> queryPageList(JobCar jobCar,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Conditions come from both the fields Spring bound into jobCar and the whole request
		// parameter map. No ordering is added here, so rows come back in database order.
		QueryWrapper<JobCar> queryWrapper = QueryGenerator.initQueryWrapper(jobCar, req.getParameterMap());
		// pageNo is 1-based: the defaults 1 and 10 request the first ten matches, and pageNo=3
		// asks for rows 21 to 30.
		Page<JobCar> page = new Page<JobCar>(pageNo, pageSize);
		IPage<JobCar> pageList = jobCarService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 *
	 * @param jobCar
	 * @return
	 */
	@AutoLog(value = "车信息表-添加")
	@ApiOperation(value="车信息表-添加", notes="车信息表-添加")
	@PostMapping(value = "/add")
	public Result<String> add(@RequestBody JobCar jobCar) {
		// The boolean that save returns is not inspected, so the success text is sent unless an
		// exception escapes.
		jobCarService.save(jobCar);
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param jobCar
	 * @return
	 */
	@AutoLog(value = "车信息表-编辑")
	@ApiOperation(value="车信息表-编辑", notes="车信息表-编辑")
	@RequestMapping(value = "/edit", method = {RequestMethod.PUT,RequestMethod.POST})
	public Result<String> edit(@RequestBody JobCar jobCar) {
		// updateById finds the row by the primary key carried in the request body, so the body has
		// to include the id.
		jobCarService.updateById(jobCar);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "车信息表-通过id删除")
	@ApiOperation(value="车信息表-通过id删除", notes="车信息表-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<String> delete(@RequestParam(name="id",required=true) String id) {
		jobCarService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "车信息表-批量删除")
	@ApiOperation(value="车信息表-批量删除", notes="车信息表-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<String> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Ids arrive comma separated, so "a,b,c" becomes three ids. String.split drops trailing
		// empty pieces, so "a,b," still yields two.
		this.jobCarService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@ApiOperation(value="车信息表-通过id查询", notes="车信息表-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<JobCar> queryById(@RequestParam(name="id",required=true) String id) {
		JobCar jobCar = jobCarService.getById(id);
		// A missing id is answered with an error Result instead of an OK that carries null.
		if(jobCar==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(jobCar);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param jobCar
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, JobCar jobCar) {
        // The filter entity, the JobCar type and the sheet title go to the base class, and its
        // ModelAndView is returned unchanged.
        return super.exportXls(request, jobCar, JobCar.class, "车信息表");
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
        // Reading and storing the uploaded file are left to the base class, keyed on the JobCar
        // type.
        return super.importExcel(request, response, JobCar.class);
    }

}
