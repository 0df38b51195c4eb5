/*
 * REST endpoints under /busPersonnelPlan for personnel plan records. The paged list is restricted
 * to the logged-in user's org code. Add and edit take the department from the BusProductService
 * record named by the plan's projectId before writing. Delete works by one id or by
 * comma-separated ids, and lookups work by id or by project id. Excel export and import are handed
 * to the JeecgController base class.
 */
package org.jeecg.modules.projectstart.controller;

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
import org.jeecg.modules.projectstart.entity.BusPersonnelPlan;
import org.jeecg.modules.projectstart.entity.BusProductService;
import org.jeecg.modules.projectstart.service.IBusPersonnelPlanService;
import org.jeecg.modules.projectstart.service.IBusProductServiceService;
import org.jeecg.modules.system.util.CommonDateUtil;
import org.jeecg.modules.system.util.LoginUtil;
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
 * @Description: 人员策划
 */
@Api(tags="人员策划")
@RestController
@RequestMapping("/busPersonnelPlan")
public class BusPersonnelPlanController extends JeecgController<BusPersonnelPlan, IBusPersonnelPlanService> {

	private static final Logger log = LoggerFactory.getLogger(BusPersonnelPlanController.class);

	/**
	 * Same service type the base class is parameterised with; every read and write of plans here
	 * goes through it.
	 */
	@Autowired
	private IBusPersonnelPlanService busPersonnelPlanService;
	/**
	 * Used only to load the project record whose task-bearing department is copied onto a plan.
	 */
	@Autowired
	private IBusProductServiceService busProductServiceService;

	/**
	 *
	 * @param busPersonnelPlan
	 * @param pageNo
	 * @param pageSize
	 * 人员策划-分页列表查询
	 */
	@AutoLog(value = "人员策划-分页列表查询")
	@ApiOperation(value="人员策划-分页列表查询", notes="人员策划-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(BusPersonnelPlan busPersonnelPlan,
			  @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
			  @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
			  HttpServletRequest req) {
		Result<Page<BusPersonnelPlan>> result = new Result<>();
		Page<BusPersonnelPlan> pageList = new Page<>(pageNo, pageSize);
		// Overwrites any departmentCode bound from the request, so the query object always carries
		// the caller's own org code and not a client-chosen one.
		busPersonnelPlan.setDepartmentCode(LoginUtil.getLoginUserOrgCode());
		// pageByParams returns the filled page, which replaces the empty one built above.
		pageList=busPersonnelPlanService.pageByParams(pageList,busPersonnelPlan);
		result.setSuccess(true);
		result.setResult(pageList);
		return result;
	}

	/**
	 *   添加
	 * @param busPersonnelPlan
	 * 人员策划-添加
	 */
	@AutoLog(value = "人员策划-添加")
	@ApiOperation(value="人员策划-添加", notes="人员策划-添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody BusPersonnelPlan busPersonnelPlan) {
		// The project must exist: if getById finds nothing, byId is null and the next line throws
		// before anything is saved.
		BusProductService byId = busProductServiceService.getById(busPersonnelPlan.getProjectId());
		// The department is always taken from the project, never from the request body.
		busPersonnelPlan.setDepartmentCode(byId.getTaskBearingDepartment());
		// The creation time is stored as a formatted string in this pattern, for example
		// "2020-01-31 08:05:09".
		busPersonnelPlan.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
		busPersonnelPlan.setCreateUser(LoginUtil.getLoginUserId());

		busPersonnelPlanService.save(busPersonnelPlan);
		return Result.OK("添加成功！");
	}

	/**
	 *  编辑
	 * @param busPersonnelPlan
	 * 人员策划-编辑
	 */
	@AutoLog(value = "人员策划-编辑")
	@ApiOperation(value="人员策划-编辑", notes="人员策划-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody BusPersonnelPlan busPersonnelPlan) {
		// Same project lookup as add. If the client changed projectId, the department follows the
		// new project.
		BusProductService byId = busProductServiceService.getById(busPersonnelPlan.getProjectId());
		busPersonnelPlan.setDepartmentCode(byId.getTaskBearingDepartment());
		busPersonnelPlan.setUpdateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
		busPersonnelPlan.setUpdateUser(LoginUtil.getLoginUserId());
		// Only the update fields are stamped here. The create fields keep whatever the body
		// carries into updateById.
		busPersonnelPlanService.updateById(busPersonnelPlan);
		return Result.OK("编辑成功!");
	}

	/**
	 *   通过id删除
	 * @param id
	 * 人员策划-通过id删除
	 */
	@AutoLog(value = "人员策划-通过id删除")
	@ApiOperation(value="人员策划-通过id删除", notes="人员策划-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		busPersonnelPlanService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 *  批量删除
	 * @param ids
	 * 人员策划-批量删除
	 */
	@AutoLog(value = "人员策划-批量删除")
	@ApiOperation(value="人员策划-批量删除", notes="人员策划-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Ids are split on commas, so "a,b,c" removes three records. The same string with a
		// doubled comma, "a,,b", also passes an empty id.
		this.busPersonnelPlanService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	/**
	 * 通过id查询
	 * @param id
	 * 人员策划-通过id查询
	 * @return
	 */
	@AutoLog(value = "人员策划-通过id查询")
	@ApiOperation(value="人员策划-通过id查询", notes="人员策划-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		BusPersonnelPlan busPersonnelPlan = busPersonnelPlanService.getById(id);
		// Unknown ids produce an error result rather than an OK result with null data.
		if(busPersonnelPlan==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(busPersonnelPlan);
	}

    /**
    * 导出excel
    *
    * @param request
    * @param busPersonnelPlan
    */
    @RequestMapping(value = "/exportXls")
    public ModelAndView exportXls(HttpServletRequest request, BusPersonnelPlan busPersonnelPlan) {
        // The base class builds the export from the bound filter object, with the string here as
        // the sheet title.
        return super.exportXls(request, busPersonnelPlan, BusPersonnelPlan.class, "人员策划");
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
        return super.importExcel(request, response, BusPersonnelPlan.class);
    }

	 /**
	  *  通过项目id 查询人员策划
	  *
	  */
	 @AutoLog(value = "通过项目id 查询  人员策划")
	 @ApiOperation(value="通过项目id 查询  人员策划", notes="通过项目id 查询  人员策划")
	 @GetMapping(value = "/queryByProjectId")
	 public Result<?> queryByProjectId(@RequestParam(name="projectId",required=true) String projectId) {
		 // The list is returned as is, so a project with no plans gets an OK result with an empty
		 // list.
		 List<BusPersonnelPlan> list = busPersonnelPlanService.getByProjectId(projectId);

		 return Result.OK(list);
	 }

}
