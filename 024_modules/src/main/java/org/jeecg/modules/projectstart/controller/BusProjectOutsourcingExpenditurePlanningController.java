/*
 * Serves REST endpoints under /busProjectOutsourcingExpenditurePlanning for outsourcing
 * expenditure planning records. The structure matches the financial planning controller: handlers
 * turn request parameters or a JSON body into service calls and wrap the outcome in a Result.
 * Paging, create, update, single and batch delete, and id lookup use the service's MyBatis-Plus
 * methods. Excel export and import are delegated to the JeecgController base class. Two
 * project-scoped lookups use different parameter names, busPlanningId and projectId, so a client
 * must send the name its endpoint expects.
 */
package org.jeecg.modules.projectstart.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.projectstart.entity.BusProjectOutsourcingExpenditurePlanning;
import org.jeecg.modules.projectstart.service.IBusProjectOutsourcingExpenditurePlanningService;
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
 * @Description: 项目外协支出策划
 */
@Api(tags="项目外协支出策划")
@RestController
@RequestMapping("/busProjectOutsourcingExpenditurePlanning")
public class BusProjectOutsourcingExpenditurePlanningController extends JeecgController<BusProjectOutsourcingExpenditurePlanning, IBusProjectOutsourcingExpenditurePlanningService> {
	private static final Logger log = LoggerFactory.getLogger(BusProjectOutsourcingExpenditurePlanningController.class);
	/**
	 * Spring injects this service; exportXls and importExcel are the only handlers that do not use
	 * it directly.
	 */
	@Autowired
	private IBusProjectOutsourcingExpenditurePlanningService busProjectOutsourcingExpenditurePlanningService;

	 /**
	  * 通过项目id 查询  项目外协支出策划
	  *
	  * @param busPlanningId 项目Id
	  */
	 @AutoLog(value = "通过项目id 查询  项目外协支出策划")
	 @ApiOperation(value="通过项目id 查询  项目外协支出策划", notes = "通过项目id 查询  项目外协支出策划")
	 @GetMapping(value = "/queryByProjectId")
	 public Result<?> queryByProjectId(@RequestParam(name="busPlanningId") String busPlanningId) {
		 // The busPlanningId value goes to getByProjectId as it is, and the full list is returned
		 // in one response with no paging.
		 List<BusProjectOutsourcingExpenditurePlanning> list = busProjectOutsourcingExpenditurePlanningService.getByProjectId(busPlanningId);
		 return Result.OK(list);
	 }
	
	/**
	 * 分页列表查询
	 *
	 * @param busProjectOutsourcingExpenditurePlanning
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "项目外协支出策划-分页列表查询")
	@ApiOperation(value="项目外协支出策划-分页列表查询", notes="项目外协支出策划-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(BusProjectOutsourcingExpenditurePlanning busProjectOutsourcingExpenditurePlanning,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// The filter merges the entity bound from query parameters with the raw parameter map, so
		// a field present in the query string limits the rows returned.
		QueryWrapper<BusProjectOutsourcingExpenditurePlanning> queryWrapper = QueryGenerator.initQueryWrapper(busProjectOutsourcingExpenditurePlanning, req.getParameterMap());
		// pageNo counts from 1; for example, pageNo=2 and pageSize=10 skip the first ten rows and
		// return rows 11 to 20.
		Page<BusProjectOutsourcingExpenditurePlanning> page = new Page<BusProjectOutsourcingExpenditurePlanning>(pageNo, pageSize);
		// page runs the filtered query for one page, and the resulting page object is sent back
		// inside the Result as is.
		IPage<BusProjectOutsourcingExpenditurePlanning> pageList = busProjectOutsourcingExpenditurePlanningService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 *   添加
	 *
	 * @param busProjectOutsourcingExpenditurePlanning
	 * @return
	 */
	@AutoLog(value = "项目外协支出策划-添加")
	@ApiOperation(value="项目外协支出策划-添加", notes="项目外协支出策划-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody BusProjectOutsourcingExpenditurePlanning busProjectOutsourcingExpenditurePlanning) {
		// save inserts the JSON body as a new row, and the client receives only a confirmation
		// message.
		busProjectOutsourcingExpenditurePlanningService.save(busProjectOutsourcingExpenditurePlanning);
		return Result.OK("添加成功！");
	}

	/**
	 *  编辑
	 *
	 * @param busProjectOutsourcingExpenditurePlanning
	 * @return
	 */
	@AutoLog(value = "项目外协支出策划-编辑")
	@ApiOperation(value="项目外协支出策划-编辑", notes="项目外协支出策划-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody BusProjectOutsourcingExpenditurePlanning busProjectOutsourcingExpenditurePlanning) {
		// The row to change is chosen by the id field in the body, so an edit request without that
		// id cannot target a record.
		busProjectOutsourcingExpenditurePlanningService.updateById(busProjectOutsourcingExpenditurePlanning);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "项目外协支出策划-通过id删除")
	@ApiOperation(value="项目外协支出策划-通过id删除", notes="项目外协支出策划-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Deletes the record whose key equals id, replying with the same message whether or not
		// such a record existed.
		busProjectOutsourcingExpenditurePlanningService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "项目外协支出策划-批量删除")
	@ApiOperation(value="项目外协支出策划-批量删除", notes="项目外协支出策划-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// The ids string is split on commas, so "x,y" deletes two records; a trailing comma is
		// dropped by split, but two adjacent commas put an empty string into the list.
		this.busProjectOutsourcingExpenditurePlanningService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "项目外协支出策划-通过id查询")
	@ApiOperation(value="项目外协支出策划-通过id查询", notes="项目外协支出策划-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		// A null from getById means no record carries this id, and the handler answers with an
		// error Result instead of OK.
		BusProjectOutsourcingExpenditurePlanning busProjectOutsourcingExpenditurePlanning = busProjectOutsourcingExpenditurePlanningService.getById(id);
		if(busProjectOutsourcingExpenditurePlanning==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(busProjectOutsourcingExpenditurePlanning);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param busProjectOutsourcingExpenditurePlanning
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, BusProjectOutsourcingExpenditurePlanning busProjectOutsourcingExpenditurePlanning) {
        // The inherited export uses the bound entity as its filter, this entity class for the
        // columns and a fixed title string.
        return super.exportXls(request, busProjectOutsourcingExpenditurePlanning, BusProjectOutsourcingExpenditurePlanning.class, "项目外协支出策划");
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
        // The inherited import handles reading the upload, and this controller supplies only the
        // target entity class.
        return super.importExcel(request, response, BusProjectOutsourcingExpenditurePlanning.class);
    }

	 /**
	  * 通过项目id 查询  项目外协支出策划
	  *
	  * @param projectId 项目Id
	  */
	 @AutoLog(value = "通过项目id 查询  项目外协支出策划")
	 @ApiOperation(value="通过项目id 查询  项目外协支出策划", notes = "通过项目id 查询  项目外协支出策划")
	 @GetMapping(value = "/queryWxzcByProjectId")
	 public Result<?> queryWxzcByProjectId(@RequestParam(name="projectId") String projectId) {
		 // projectId is handed to queryWxzcByProjectId, and its list is returned whole, unlike
		 // /list, which pages.
		 List<BusProjectOutsourcingExpenditurePlanning> list = busProjectOutsourcingExpenditurePlanningService.queryWxzcByProjectId(projectId);
		 return Result.OK(list);
	 }
}
