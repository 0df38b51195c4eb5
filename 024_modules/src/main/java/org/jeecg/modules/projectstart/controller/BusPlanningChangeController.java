/*
 * REST endpoints under /busPersonnelPlan's sibling path /busPlanningChange for change records
 * attached to an implementation planning (BusPlanning). Adding a change takes its projectId from
 * the parent planning and its department from that project, saves the change, then sets the
 * planning's isEditFlag to 1. Single and batch delete set that flag back to 0 before removing the
 * change. Other endpoints list changes for the caller's org code, page through changes, and build
 * a print view that joins the change with the project's number, name, department name and leader.
 * Two fields of the same planning service type are injected: add uses one, and the deletes use the
 * other.
 */
package org.jeecg.modules.projectstart.controller;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.modules.projectstart.entity.BusPlanning;
import org.jeecg.modules.projectstart.entity.BusPlanningChange;
import org.jeecg.modules.projectstart.entity.BusPlanningChangePrint;
import org.jeecg.modules.projectstart.entity.BusProductService;
import org.jeecg.modules.projectstart.entity.BusProductServiceSelect;
import org.jeecg.modules.projectstart.service.IBusPlanningChangeService;
import org.jeecg.modules.projectstart.service.IBusPlanningService;
import org.jeecg.modules.projectstart.service.IBusProductServiceService;
import org.jeecg.modules.system.entity.SysDepart;
import org.jeecg.modules.system.service.ISysDepartService;
import org.jeecg.modules.system.service.ISysUserService;
import org.jeecg.modules.system.util.CommonDateUtil;
import org.jeecg.modules.system.util.ExceptionUtil;
import org.jeecg.modules.system.util.LoginUtil;
import org.jeecg.modules.system.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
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

/**
 * @Description: bus_planning_change
 */
@Api(tags="bus_planning_change")
@RestController
@RequestMapping("/busPlanningChange")
public class BusPlanningChangeController extends JeecgController<BusPlanningChange, IBusPlanningChangeService> {

	/**
	 * The logger is keyed by the class name string and is used by the catch blocks below.
	 */
	private static final Logger log = LoggerFactory.getLogger(BusPlanningChangeController.class.getName());

	@Autowired
	private IBusPlanningChangeService busPlanningChangeService;

	@Autowired
	private IBusProductServiceService busProductServiceService;

	/**
	 * Used by add to load the parent planning and set its isEditFlag to 1.
	 */
	@Autowired
	private IBusPlanningService planningService;

	/**
	 * Resolves an org code to a department so that queryPrintById can show its name.
	 */
	@Autowired
	private ISysDepartService departService;

	@Autowired
	private ISysUserService userService;

	/**
	 * Same service type as planningService. The delete endpoints use this field to reset the
	 * planning flag.
	 */
	@Autowired
	private IBusPlanningService busPlanningService;


	/**
	 * 通过id查询  项目编号   承担部门  项目负责人
	 * @param id
	 * @return
	 */
	@AutoLog(value = "通过id查询  项目编号   承担部门  项目负责人")
	@ApiOperation(value="通过id查询  项目编号   承担部门  项目负责人", notes="通过id查询  项目编号   承担部门  项目负责人")
	@GetMapping(value = "/queryMxById")
	public Result<?> queryMxById(@RequestParam(name="id",required=true) String id) {

		Result<BusProductServiceSelect> result=new Result<>();
		BusProductServiceSelect busProductServiceSelect = null;
		try {
			BusPlanningChange byId = busPlanningChangeService.getById(id);
			// Lookup goes through the change's own projectId, so the id parameter is a change id
			// and not a project id.
			busProductServiceSelect = busProductServiceService.getMxById(byId.getProjectId());
			if(busProductServiceSelect==null) {
				return Result.error("未找到对应数据");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			result.error500("操作失败");
			e.printStackTrace();
		}

		return Result.OK(busProductServiceSelect);
	}

	@RequestMapping(value = "/queryPlanningChangeAll", method = RequestMethod.GET)
	public Result<List<Map>> queryPlanningAll() {
		Result<List<Map>> result = new Result<List<Map>>();
		try {
			// Rows are scoped by the logged-in user's org code. A null or empty list is reported
			// as a 500 error, not as an empty success.
			List<Map> list=busPlanningChangeService.queryPlanningChangeAll(LoginUtil.getLoginUserOrgCode());
			if (list!=null&&list.size()>0) {
				result.setResult(list);
				result.setSuccess(true);
			} else {
				result.error500("未找到项目实施策划变更");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			result.error500("操作失败");
		}
		return result;
	}

	@RequestMapping(value = "/queryPlanningChange", method = RequestMethod.GET)
	public Result<List<Map>> queryPlanning() {
		Result<List<Map>> result = new Result<List<Map>>();
		try {
			// Same flow as queryPlanningAll, but the rows come from the service's
			// queryPlanningChange query for the same org code.
			List<Map> list=busPlanningChangeService.queryPlanningChange(LoginUtil.getLoginUserOrgCode());
			if (list!=null&&list.size()>0) {
				result.setResult(list);
				result.setSuccess(true);
			} else {
				result.error500("未找到项目实施策划变更");
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			result.error500("操作失败");
		}
		return result;
	}

	/**
	 *
	 * @param busPlanningChange
	 * @param pageNo
	 * @param pageSize
	 * 项目实施策划变更分页列表查询
	 */
	@AutoLog(value = "项目实施策划变更分页列表查询")
	@ApiOperation(value="项目实施策划变更分页列表查询", notes="项目实施策划变更分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(BusPlanningChange busPlanningChange,
			  @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
			  @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
			  HttpServletRequest req) {
		Result<Page<BusPlanningChange>> result = new Result<>();
		Page<BusPlanningChange> pageList = new Page<>(pageNo, pageSize);
		// Unlike the two queries above, the filter object is passed exactly as bound from the
		// request, with no org code added.
		pageList=busPlanningChangeService.pageByParams(pageList,busPlanningChange);
		result.setSuccess(true);
		result.setResult(pageList);
		return result;
	}

	/**
	 *   添加
	 * @param busPlanningChange
	 * 项目实施策划变更添加
	 */
	@AutoLog(value = "项目实施策划变更添加")
	@ApiOperation(value="项目实施策划变更添加", notes="项目实施策划变更添加")
	@PostMapping(value = "/add")
	public Result<?> add(@RequestBody BusPlanningChange busPlanningChange) {
		try {
			// The parent planning must exist, and so must the project it points to. A missing one
			// throws, and the catch turns that into "添加失败！".
			BusPlanning byId =  planningService.getById(busPlanningChange.getPlanningId());
			BusProductService byIdS = busProductServiceService.getById(byId.getProjectId());
			// projectId always comes from the planning and replaces any value in the body.
			busPlanningChange.setProjectId(byId.getProjectId());
			// A new change starts with delFlag 0 and isEditFlag 0.
			busPlanningChange.setDelFlag(0);
			busPlanningChange.setIsEditFlag(0);
			busPlanningChange.setPlanningId(busPlanningChange.getPlanningId());
			// The department is that project's task-bearing department, as in the personnel plan
			// controller.
			busPlanningChange.setDepartmentCode(byIdS.getTaskBearingDepartment());
			busPlanningChange.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
			busPlanningChange.setCreateUser(LoginUtil.getLoginUserId());

			busPlanningChangeService.save(busPlanningChange);

			// Set only after the change is saved. The flag marks the planning as having a change,
			// and delete and deleteBatch set it back to 0.
			byId.setIsEditFlag(1);
			planningService.updateById(byId);

		} catch (Exception e) {
			log.error(ExceptionUtil.getExceptionMessage(e));
			return Result.error("添加失败！");
		}

		return Result.OK("添加成功！");
	}

	/**
	 *  编辑
	 * @param busPlanningChange
	 * 项目实施策划变更编辑
	 */
	@AutoLog(value = "项目实施策划变更编辑")
	@ApiOperation(value="项目实施策划变更编辑", notes="项目实施策划变更编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody BusPlanningChange busPlanningChange) {

		try {
		// Only the update time and user are stamped. Project, planning and department stay as the
		// body sends them.
		busPlanningChange.setUpdateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
		busPlanningChange.setUpdateUser(LoginUtil.getLoginUserId());

		busPlanningChangeService.updateById(busPlanningChange);
		} catch (Exception e) {
			log.error(ExceptionUtil.getExceptionMessage(e));
			return Result.error("编辑失败!");
		}

		return Result.OK("编辑成功!");
	}

	/**
	 *   通过id删除
	 * @param id
	 * 项目实施策划变更通过id删除
	 */
	@AutoLog(value = "项目实施策划变更通过id删除")
	@ApiOperation(value="项目实施策划变更通过id删除", notes="项目实施策划变更通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// The change and its planning must both exist: a null from either lookup throws here, with
		// no catch in this method.
		BusPlanningChange busPlanningChange =  busPlanningChangeService.getById(id);
		BusPlanning byId = busPlanningService.getById(busPlanningChange.getPlanningId());
		// The planning's flag is reset before the change is removed. This happens even if other
		// changes still point at the same planning.
		byId.setIsEditFlag(0);
		busPlanningService.updateById(byId);

		busPlanningChangeService.removeById(id);
		return Result.OK("删除成功!");
	}

	/**
	 *  批量删除
	 * @param ids
	 * 项目实施策划变更批量删除
	 */
	@AutoLog(value = "项目实施策划变更批量删除")
	@ApiOperation(value="项目实施策划变更批量删除", notes="项目实施策划变更批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// Unknown change ids and missing plannings are skipped. For "c1,c2" with c2 unknown, only
		// c1's planning is reset, yet removeByIds still receives both ids.
		for (String id : ids.split(",")) {
			BusPlanningChange busPlanningChange = busPlanningChangeService.getById(id);
			if (busPlanningChange == null) {
				continue;
			}
			BusPlanning byId = busPlanningService.getById(busPlanningChange.getPlanningId());
			if (byId != null) {
				byId.setIsEditFlag(0);
				busPlanningService.updateById(byId);
			}
		}
		this.busPlanningChangeService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}

	/**
	 * 通过id查询
	 * @param id
	 * 项目实施策划变更通过id查询
	 * @return
	 */
	@AutoLog(value = "项目实施策划变更通过id查询")
	@ApiOperation(value="项目实施策划变更通过id查询", notes="项目实施策划变更通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		BusPlanningChange busPlanningChange = busPlanningChangeService.getById(id);
		if(busPlanningChange==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(busPlanningChange);
	}

	/**
	 * 通过id查询
	 * @param id
	 * 项目实施策划变更通过id查询
	 * @return
	 */
	@AutoLog(value = "项目实施策划变更通过id查询")
	@ApiOperation(value="项目实施策划变更通过id查询", notes="项目实施策划变更通过id查询")
	@GetMapping(value = "/queryPrintById")
	public Result<?> queryPrintById(@RequestParam(name="id",required=true) String id) {

try {
	BusPlanningChange busPlanningChange = busPlanningChangeService.getById(id);
	if(busPlanningChange==null) {
		return Result.error("未找到对应数据");
	}
	BusProductService byId = busProductServiceService.getById(busPlanningChange.getProjectId());
	BusPlanningChangePrint p=new BusPlanningChangePrint();
	// Copies every property whose name and type match from the change into the print object.
	BeanUtils.copyProperties(busPlanningChange,p);
   // The project lookup is not null-checked, so a missing project falls into the catch and returns
   // "查询错误！".
   p.setProjectCode(byId.getItemNo());
   p.setProjectName(byId.getName());
   // If the project's org code matches no department, the department name stays an empty string.
   SysDepart depart = departService.queryDepartByOrgCode(byId.getTaskBearingDepartment());
	String departName="";
   if(depart!=null){
	  departName= StringUtils.strTrim(depart.getDepartName());
	}
	p.setTaskBearingDepartment(departName);
	// The leader is copied as stored on the project; only the department is turned from a code
	// into a name.
	p.setProjectLeader(byId.getProjectLeader());
	return Result.OK(p);
} catch (Exception  e) {
	return Result.error("查询错误！");
}

	}

	 /**
	  *  根据项目id 查询 项目变更单
	  *
	  */
	 @AutoLog(value = "根据项目id 查询 项目变更单 ")
	 @ApiOperation(value="根据项目id 查询 项目变更单 ", notes="根据项目id 查询 项目变更单 ")
	 @GetMapping(value = "/queryIdByProject")
	 public Result<?> queryIdByProject(@RequestParam(name="projectId",required=true) String projectId) {
		 // Whatever id the service returns, null included, is wrapped in an OK result.
		 String id = busPlanningChangeService.queryPlanningChangeByProjectId(projectId);

		 return Result.OK(id);
	 }




}
