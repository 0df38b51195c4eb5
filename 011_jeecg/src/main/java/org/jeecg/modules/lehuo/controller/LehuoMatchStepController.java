/*
 * Serves REST endpoints under /lehuo/match/step for LehuoMatchStep records: a paged, filterable
 * list, insert, update, delete by one id or many, lookup by id, and Excel export and import.
 * Handlers forward request data to the injected service and wrap each outcome in a Result. The
 * list endpoint turns off MyBatis-Plus count-SQL optimization on its Page before querying. Export
 * and import go through the inherited JeecgController methods.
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
import org.jeecg.modules.lehuo.entity.LehuoMatchStep;
import org.jeecg.modules.lehuo.service.ILehuoMatchStepService;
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
 * @Title: Controller
 * @Description: 赛事进程
 */
@Api(tags="赛事进程")
@RestController
@RequestMapping("/lehuo/match/step")
public class LehuoMatchStepController extends JeecgController<LehuoMatchStep, ILehuoMatchStepService> {
	private static final Logger log = LoggerFactory.getLogger(LehuoMatchStepController.class);
	/**
	 * Every handler except export and import calls this injected service for its database work.
	 */
	@Autowired
	private ILehuoMatchStepService lehuoMatchStepService;
	
	/**
	 * 分页列表查询
	 *
	 * @param lehuoMatchStep
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "赛事进程-分页列表查询")
	@ApiOperation(value="赛事进程-分页列表查询", notes="赛事进程-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(LehuoMatchStep lehuoMatchStep,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// The bound entity fields and the full request parameter map are both passed to
		// QueryGenerator to build the filter.
		QueryWrapper<LehuoMatchStep> queryWrapper = QueryGenerator.initQueryWrapper(lehuoMatchStep, req.getParameterMap());
		// pageNo is 1-based with default 1 and pageSize defaults to 10; pageNo=2 with pageSize=10
		// covers rows 11 to 20.
		Page<LehuoMatchStep> page = new Page<LehuoMatchStep>(pageNo, pageSize);
		//关闭count查询SQL的优化
		page.setOptimizeCountSql(false);
		// With the optimization off, the total is counted from the query as generated, and that
		// total comes back in the IPage with the records.
		IPage<LehuoMatchStep> pageList = lehuoMatchStepService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 * 添加
	 *
	 * @param lehuoMatchStep
	 * @return
	 */
	@AutoLog(value = "赛事进程-添加")
	@ApiOperation(value="赛事进程-添加", notes="赛事进程-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody LehuoMatchStep lehuoMatchStep) {
		// The body is inserted as sent; the result of save is not checked, so the reply reads
		// success unless an exception is thrown.
		lehuoMatchStepService.save(lehuoMatchStep);
		return Result.OK("添加成功！");
	}
	
	/**
	 * 编辑
	 *
	 * @param lehuoMatchStep
	 * @return
	 */
	@AutoLog(value = "赛事进程-编辑")
	@ApiOperation(value="赛事进程-编辑", notes="赛事进程-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody LehuoMatchStep lehuoMatchStep) {
		// The row is matched by the id inside the body, which must therefore be present; an
		// unmatched id still produces the success message.
		lehuoMatchStepService.updateById(lehuoMatchStep);
		return Result.OK("编辑成功!");
	}
	
	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "赛事进程-通过id删除")
	@ApiOperation(value="赛事进程-通过id删除", notes="赛事进程-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Success is returned whether or not a row with this id existed.
		lehuoMatchStepService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "赛事进程-批量删除")
	@ApiOperation(value="赛事进程-批量删除", notes="赛事进程-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// The ids parameter is split on commas, so "x,y" removes two rows in one call; trailing
		// empty pieces are dropped by String.split.
		this.lehuoMatchStepService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "赛事进程-通过id查询")
	@ApiOperation(value="赛事进程-通过id查询", notes="赛事进程-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		// A null lookup result turns into an error Result instead of an OK Result with no data.
		LehuoMatchStep lehuoMatchStep = lehuoMatchStepService.getById(id);
		if(lehuoMatchStep==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(lehuoMatchStep);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param lehuoMatchStep
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, LehuoMatchStep lehuoMatchStep) {
        // Passes the bound filter entity, the class and the title string to the inherited export.
        return super.exportXls(request, lehuoMatchStep, LehuoMatchStep.class, "赛事进程");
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
        // The inherited importExcel receives the raw request and response and the entity class and
        // does the upload handling.
        return super.importExcel(request, response, LehuoMatchStep.class);
    }

}
