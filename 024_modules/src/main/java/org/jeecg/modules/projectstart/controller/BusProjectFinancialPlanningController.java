/*
 * Serves REST endpoints under /busProjectFinancialPlanning for financial planning records. Each
 * handler takes request parameters or a JSON body, passes them to the injected service and wraps
 * the outcome in a Result. Paging, single and batch create, update and delete, and id lookup map
 * directly onto the service's MyBatis-Plus methods. Excel export and import are delegated to the
 * JeecgController base class along with this entity's class. Two project-scoped reads call custom
 * service methods, and one of them merges two queries into a single map.
 */
package org.jeecg.modules.projectstart.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.projectstart.entity.BusProjectFinancialPlanning;
import org.jeecg.modules.projectstart.service.IBusProjectFinancialPlanningService;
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
 * @Description: 项目财务策划
 */
@Api(tags="项目财务策划")
@RestController
@RequestMapping("/busProjectFinancialPlanning")
public class BusProjectFinancialPlanningController extends JeecgController<BusProjectFinancialPlanning, IBusProjectFinancialPlanningService> {
	private static final Logger log = LoggerFactory.getLogger(BusProjectFinancialPlanningController.class);
	/**
	 * Spring injects this service, and every handler except exportXls and importExcel reaches the
	 * data through it.
	 */
	@Autowired
	private IBusProjectFinancialPlanningService busProjectFinancialPlanningService;
	
	/**
	 * 分页列表查询
	 *
	 * @param busProjectFinancialPlanning
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "项目财务策划-分页列表查询")
	@ApiOperation(value="项目财务策划-分页列表查询", notes="项目财务策划-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(BusProjectFinancialPlanning busProjectFinancialPlanning,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Conditions are built from the entity bound from the query string together with the raw
		// parameter map, so fields sent as request parameters narrow the result.
		QueryWrapper<BusProjectFinancialPlanning> queryWrapper = QueryGenerator.initQueryWrapper(busProjectFinancialPlanning, req.getParameterMap());
		// With the defaults the first ten rows are read; pageNo=3 and pageSize=10 skip 20 rows and
		// return rows 21 to 30.
		Page<BusProjectFinancialPlanning> page = new Page<BusProjectFinancialPlanning>(pageNo, pageSize);
		IPage<BusProjectFinancialPlanning> pageList = busProjectFinancialPlanningService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	/**
	 *   添加
	 *
	 * @param busProjectFinancialPlanning
	 * @return
	 */
	@AutoLog(value = "项目财务策划-添加")
	@ApiOperation(value="项目财务策划-添加", notes="项目财务策划-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody BusProjectFinancialPlanning busProjectFinancialPlanning) {
		// The JSON body is inserted as a new row, and the reply carries only a message, not the
		// stored record.
		busProjectFinancialPlanningService.save(busProjectFinancialPlanning);
		return Result.OK("添加成功！");
	}

	/**
	 *  编辑
	 *
	 * @param busProjectFinancialPlanning
	 * @return
	 */
	@AutoLog(value = "项目财务策划-编辑")
	@ApiOperation(value="项目财务策划-编辑", notes="项目财务策划-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody BusProjectFinancialPlanning busProjectFinancialPlanning) {
		// updateById finds the row by the id inside the body, so the body must carry the id of an
		// existing record.
		busProjectFinancialPlanningService.updateById(busProjectFinancialPlanning);
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "项目财务策划-通过id删除")
	@ApiOperation(value="项目财务策划-通过id删除", notes="项目财务策划-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// Removes the row whose primary key equals id, and the reply text is the same whether or
		// not a row matched.
		busProjectFinancialPlanningService.removeById(id);
		return Result.OK("删除成功!");
	}
	
	/**
	 *  批量删除
	 *
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "项目财务策划-批量删除")
	@ApiOperation(value="项目财务策划-批量删除", notes="项目财务策划-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// ids is split on commas, so "a,b,c" removes three ids in one call; split drops trailing
		// empty pieces, and "a,,b" passes an empty string as the middle id.
		this.busProjectFinancialPlanningService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "项目财务策划-通过id查询")
	@ApiOperation(value="项目财务策划-通过id查询", notes="项目财务策划-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		BusProjectFinancialPlanning busProjectFinancialPlanning = busProjectFinancialPlanningService.getById(id);
		// getById yields null when no row has this id, which becomes an error Result instead of an
		// OK with empty data.
		if(busProjectFinancialPlanning==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(busProjectFinancialPlanning);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param busProjectFinancialPlanning
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, BusProjectFinancialPlanning busProjectFinancialPlanning) {
        // The base class does the export, using the bound entity as the filter, the entity class
        // for the columns and a fixed title string.
        return super.exportXls(request, busProjectFinancialPlanning, BusProjectFinancialPlanning.class, "项目财务策划");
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
        // The base class reads the uploaded data from the request and is told only which entity
        // class to map rows onto.
        return super.importExcel(request, response, BusProjectFinancialPlanning.class);
    }
	 /**
	  * 通过项目id 查询  项目财务策划
	  *
	  * @param busPlanningId 项目Id
	  */
	 @AutoLog(value = "通过项目id 查询  项目财务策划")
	 @ApiOperation(value="通过项目id 查询  项目财务策划", notes = "通过项目id 查询  项目财务策划")
	 @GetMapping(value = "/queryByProjectId")
	 public Result<?> queryByProjectId(@RequestParam(name="busPlanningId") String busPlanningId) {
		 // busPlanningId is passed to getByProjectId unchanged, and the whole list is returned
		 // without paging.
		 List<BusProjectFinancialPlanning> list = busProjectFinancialPlanningService.getByProjectId(busPlanningId);
		 return Result.OK(list);
	 }

	 /**
	  * 通过项目id 查询  合同验收策划
	  *
	  * @param projectId 项目Id
	  */
	 @AutoLog(value = "通过项目id 查询  合同验收策划")
	 @ApiOperation(value="通过项目id 查询  合同验收策划", notes = "通过项目id 查询  合同验收策划")
	 @GetMapping(value = "/queryCwByProjectId")
	 public Result<Map> queryCwByProjectId(@RequestParam(name="projectId") String projectId) {
		 // The reply body is a map with the keys "list" and "totalList", and each key is filled by
		 // its own service query on the same projectId.
		 Map<String, Object> returnMap = new HashMap<>();
		 List<BusProjectFinancialPlanning> list = busProjectFinancialPlanningService.queryCwByProjectId(projectId);
		 returnMap.put("list",list);
		 List<BusProjectFinancialPlanning> totalList = busProjectFinancialPlanningService.queryCwTotalByProjectId(projectId);
		 returnMap.put("totalList",totalList);
		 return  Result.OK(returnMap);
	 }
}
