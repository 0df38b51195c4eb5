/*
 * Exposes REST endpoints for completion confirmation records, each tied to a project id that is
 * also held in planningChangeId. Adding one asks the service for the project's data source. It
 * saves the record with the project's task-bearing department. It then flags the matching start
 * order, planning or planning change row, and sets the project status to 2. Deleting one reads the
 * saved source back, resets those flags to 0 and returns the project status to 1. The print query
 * reformats dash-separated dates into Chinese year/month/day text and resolves department and
 * dictionary labels.
 */
package org.jeecg.modules.projectstart.controller;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.modules.projectstart.entity.BusCompletionConfirmation;
import org.jeecg.modules.projectstart.entity.BusCompletionConfirmationPrint;
import org.jeecg.modules.projectstart.entity.BusPlanning;
import org.jeecg.modules.projectstart.entity.BusPlanningChange;
import org.jeecg.modules.projectstart.entity.BusProductService;
import org.jeecg.modules.projectstart.entity.BusStartOrder;
import org.jeecg.modules.projectstart.service.IBusCompletionConfirmationService;
import org.jeecg.modules.projectstart.service.IBusDictItemService;
import org.jeecg.modules.projectstart.service.IBusPlanningChangeService;
import org.jeecg.modules.projectstart.service.IBusPlanningService;
import org.jeecg.modules.projectstart.service.IBusProductServiceService;
import org.jeecg.modules.projectstart.service.IBusStartOrderService;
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
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description: bus_completion_confirmation
 */
@Api(tags="bus_completion_confirmation")
@RestController
@RequestMapping("/busCompletionConfirmation")
public class BusCompletionConfirmationController extends JeecgController<BusCompletionConfirmation, IBusCompletionConfirmationService> {
	private static final Logger log = LoggerFactory.getLogger(BusCompletionConfirmationController.class);
   @Autowired
   private IBusCompletionConfirmationService busCompletionConfirmationService;
   @Autowired
   private IBusProductServiceService busProductServiceService;
   /**
    * Used only by queryPrintById to turn the project's task-bearing department org code into a
    * department name.
    */
   @Autowired
   private ISysDepartService departService;

   @Autowired
   private ISysUserService userService;
   @Autowired
   private IBusDictItemService busDictItemService;
   @Autowired
   private IBusPlanningChangeService busPlanningChangeService;
   @Autowired
   private IBusStartOrderService busStartOrderService;
   @Autowired
   private IBusPlanningService busPlanningService;
	/**
	  * 分页列表查询
	 * @param busCompletionConfirmation
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "bus_completion_confirmation-分页列表查询")
	@ApiOperation(value="bus_completion_confirmation-分页列表查询", notes="bus_completion_confirmation-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(BusCompletionConfirmation busCompletionConfirmation,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// The result is filled by hand with success=true, so an empty page still comes back as a
		// success.
		Result<Page<BusCompletionConfirmation>> result = new Result<Page<BusCompletionConfirmation>>();
		Page<BusCompletionConfirmation> pageList = new Page<BusCompletionConfirmation>(pageNo, pageSize);
		// Filtering is delegated to pageByParams, and the Page it returns replaces the one built
		// from pageNo and pageSize.
		pageList=busCompletionConfirmationService.pageByParams(pageList,busCompletionConfirmation);
		result.setSuccess(true);
		result.setResult(pageList);
		return result;
	}
	
	/**
	  *   添加
	 * @param busCompletionConfirmation
	 * @return
	 */
	@AutoLog(value = "bus_completion_confirmation-添加")
	@ApiOperation(value="bus_completion_confirmation-添加", notes="bus_completion_confirmation-添加")
	@PostMapping(value = "/add")
	@Transactional(rollbackFor = Exception.class)
	public Result<?> add(@RequestBody BusCompletionConfirmation busCompletionConfirmation) {
		try {
			// The incoming planningChangeId is used as the project id. The same value is passed to
			// the source query and to the product service lookup, and is stored as projectId
			// below.
			String planningChangeId =  busCompletionConfirmation.getPlanningChangeId();
			// The source string picks which related table gets its edit flag set. An empty string
			// rejects the add. A null source passes the check, is saved as dataSources and matches
			// none of the branches below.
			String source = busCompletionConfirmationService.querySourceByProjectId(planningChangeId);
			// MyBatis-Plus getById returns null when no row matches, so a missing project fails on
			// the next line, and the catch block rolls the transaction back.
			BusProductService busProductService = busProductServiceService.getById(planningChangeId);
			String taskBearingDepartment = busProductService.getTaskBearingDepartment();
			if(!"".equals(source)){
				busCompletionConfirmation.setProjectId(planningChangeId);
				busCompletionConfirmation.setDelFlag(0);
				busCompletionConfirmation.setIsEditFlag(0);
				busCompletionConfirmation.setDepartmentCode(taskBearingDepartment);
				// The creation time is stored as a formatted string in the yyyy-MM-dd HH:mm:ss
				// pattern, not as a date type.
				busCompletionConfirmation.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
				busCompletionConfirmation.setCreateUser(LoginUtil.getLoginUserId());
				busCompletionConfirmation.setPlanningChangeId(busCompletionConfirmation.getPlanningChangeId());
				busCompletionConfirmation.setDataSources(source);
				busCompletionConfirmationService.save(busCompletionConfirmation);
				//查询出该数据
				BusStartOrder busStartOrder = busStartOrderService.getByProJectId(planningChangeId);
				if("order".equals(source)){
					busStartOrder.setIsEditFlag(1);
					busStartOrder.setWriteComplete(1);
					busStartOrderService.updateById(busStartOrder);
				}else if("planning".equals(source)){
					BusPlanning busPlanning = busPlanningService.getByProJectId(planningChangeId);
					busPlanning.setIsEditFlag(1);
					busPlanningService.updateById(busPlanning);
					busStartOrder.setWriteComplete(1);
					busStartOrderService.updateById(busStartOrder);
				}else if("planning_change".equals(source)){
					BusPlanningChange busPlanningChange = busPlanningChangeService.getByProJectId(planningChangeId);
					busPlanningChange.setIsEditFlag(1);
					busPlanningChangeService.updateById(busPlanningChange);
					busStartOrder.setWriteComplete(1);
					busStartOrderService.updateById(busStartOrder);
				}
			}else{
				// Returning here needs no rollback because nothing has been saved yet on this
				// path.
				return Result.error("添加失败！");
			}
			// Project status 2 is written only after the record and flags are saved; delete sets
			// it back to 1.
			busProductService.setProjectStatus(2);
			busProductServiceService.updateById(busProductService);
		}catch (Exception e){
			log.error(ExceptionUtil.getExceptionMessage(e));
			// The exception is swallowed to return a friendly message, so the transaction must be
			// marked rollback-only by hand. Otherwise the save and flag updates made before the
			// failure would commit.
			TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
			return Result.error("添加失败！");
		}
		return Result.OK("添加成功！");
	}
	
	/**
	  *  编辑
	 * @param busCompletionConfirmation
	 * @return
	 */
	@AutoLog(value = "bus_completion_confirmation-编辑")
	@ApiOperation(value="bus_completion_confirmation-编辑", notes="bus_completion_confirmation-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody BusCompletionConfirmation busCompletionConfirmation) {
		try {
			// Only the update time and user are stamped here; the project, source and department
			// fields keep whatever the request body carries.
			busCompletionConfirmation.setUpdateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
			busCompletionConfirmation.setUpdateUser(LoginUtil.getLoginUserId());
			busCompletionConfirmationService.updateById(busCompletionConfirmation);
		}catch (Exception e){
			log.error(ExceptionUtil.getExceptionMessage(e));
			return Result.error("编辑失败!");
		}
		return Result.OK("编辑成功!");
	}
	
	/**
	  *   通过id删除
	 * @param id
	 * @return
	 */
	@AutoLog(value = "bus_completion_confirmation-通过id删除")
	@ApiOperation(value="bus_completion_confirmation-通过id删除", notes="bus_completion_confirmation-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// The record is loaded before removal because its dataSources and planningChangeId decide
		// which flags to reset.
		BusCompletionConfirmation busCompletionConfirmation = busCompletionConfirmationService.getById(id);
		String planningChangeId =  busCompletionConfirmation.getPlanningChangeId();
		String source = busCompletionConfirmation.getDataSources();
		// Mirrors the branches in add with every flag set back to 0. The source comes from the
		// stored record, not from a fresh service query, so the same table is reset that add
		// flagged.
		if(!"".equals(source)){
			//查询出该数据
			BusStartOrder busStartOrder = busStartOrderService.getByProJectId(planningChangeId);
			if("order".equals(source)){
				busStartOrder.setIsEditFlag(0);
				busStartOrder.setWriteComplete(0);
				busStartOrderService.updateById(busStartOrder);
			}else if("planning".equals(source)){
				BusPlanning busPlanning = busPlanningService.getByProJectId(planningChangeId);
				busPlanning.setIsEditFlag(0);
				busPlanningService.updateById(busPlanning);
				busStartOrder.setWriteComplete(0);
				busStartOrderService.updateById(busStartOrder);
			}else if("planning_change".equals(source)){
				BusPlanningChange busPlanningChange = busPlanningChangeService.getByProJectId(planningChangeId);
				busPlanningChange.setIsEditFlag(0);
				busPlanningChangeService.updateById(busPlanningChange);
				busStartOrder.setWriteComplete(0);
				busStartOrderService.updateById(busStartOrder);
			}
		}
		// 删除上表
		busCompletionConfirmationService.removeById(id);
		// projectId was set equal to planningChangeId in add, so this reaches the same project row
		// whose status add set to 2.
		BusProductService byId = busProductServiceService.getById(busCompletionConfirmation.getProjectId());
		byId.setProjectStatus(1);
		busProductServiceService.updateById(byId);
		return Result.OK("删除成功!");
	}
	
	/**
	  *  批量删除
	 * @param ids
	 * @return
	 */
	@AutoLog(value = "bus_completion_confirmation-批量删除")
	@ApiOperation(value="bus_completion_confirmation-批量删除", notes="bus_completion_confirmation-批量删除")
	@DeleteMapping(value = "/deleteBatch")
	public Result<?> deleteBatch(@RequestParam(name="ids",required=true) String ids) {
		// ids is a comma-separated string; "a,b" calls delete twice, so each record's flags and
		// project status are reset one by one.
		for (String id : ids.split(",")) {
			this.delete(id);
		}
		// Runs after the loop over the same split ids, as one bulk removal call.
		this.busCompletionConfirmationService.removeByIds(Arrays.asList(ids.split(",")));
		return Result.OK("批量删除成功!");
	}
	
	/**
	  * 通过id查询
	 * @param id
	 * @return
	 */
	@AutoLog(value = "bus_completion_confirmation-通过id查询")
	@ApiOperation(value="bus_completion_confirmation-通过id查询", notes="bus_completion_confirmation-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		BusCompletionConfirmation busCompletionConfirmation = busCompletionConfirmationService.getById(id);
		// A missing id is reported as an error rather than an OK result with a null body.
		if(busCompletionConfirmation==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(busCompletionConfirmation);
	}
	 /**
	  * 通过id查询打印数据
	  * @param id
	  * @return
	  */
	 @AutoLog(value = "bus_completion_confirmation-通过id查询")
	 @ApiOperation(value="bus_completion_confirmation-通过id查询", notes="bus_completion_confirmation-通过id查询")
	 @GetMapping(value = "/queryPrintById")
	public Result<?> queryPrintById(@RequestParam(name="id",required=true) String id) {
		 try {
			 BusCompletionConfirmation busCompletionConfirmation = busCompletionConfirmationService.getById(id);
			 if (busCompletionConfirmation==null) {
				 return Result.error("未找到对应数据");
			 }
			 BusCompletionConfirmationPrint bup = new BusCompletionConfirmationPrint();
			 // Copies same-named properties into the print object; the fields set after this
			 // overwrite the copied values with display text.
			 BeanUtils.copyProperties(busCompletionConfirmation,bup);
			 BusProductService byId = busProductServiceService.getById(busCompletionConfirmation.getProjectId());
			 bup.setProjectName(byId.getName());
			 bup.setProjectCode(byId.getItemNo());
			 // The department is found by org code; if none matches, the printed department name
			 // stays empty.
			 SysDepart depart = departService.queryDepartByOrgCode(byId.getTaskBearingDepartment());
			 String departName = "";
			 if(depart!=null) {
				 departName = StringUtils.strTrim(depart.getDepartName());
			 }
			 bup.setTaskBearingDepartment(departName);
			 String cycleStart = busCompletionConfirmation.getCycleStart();
			 // A value shaped YYYY-MM becomes YYYY年MM月. Only the first two dash parts are used, so
			 // a full YYYY-MM-DD loses its day. A blank value becomes four tab characters to keep
			 // space on the printout.
			 if (!"".equals(StringUtils.strTrim(cycleStart))){
				 String[] split = cycleStart.split("-");
				 cycleStart = split[0]+"年"+split[1]+"月";
			 }else {
				 cycleStart = "\t\t\t\t";
			 }
			 bup.setCycleStart(cycleStart);
			 String cycleEnd = busCompletionConfirmation.getCycleEnd();
			 if (!"".equals(StringUtils.strTrim(cycleEnd))){
				 String[] split = cycleEnd.split("-");
				 cycleEnd = split[0]+"年"+split[1]+"月";
			 }else {
				 cycleEnd = "\t\t\t\t";
			 }
			 bup.setCycleEnd(cycleEnd);
			 bup.setProjectLeader(byId.getProjectLeader());
			 String acceptanceTime = busCompletionConfirmation.getAcceptanceTime();
			 if (!"".equals(StringUtils.strTrim(acceptanceTime))){
				 String[] split = acceptanceTime.split("-");
				 // Needs three dash-separated parts. A value with fewer parts throws, and the
				 // catch below turns that into the generic query error.
				 acceptanceTime = split[0]+"年"+split[1]+"月"+split[2]+"日";
			 }else {
				 acceptanceTime = "\t\t\t\t";
			 }
			 bup.setAcceptanceTime(acceptanceTime);
			// Replaces the copied external acceptance code with the value looked up under the
			// "external_acceptance" dictionary.
			bup.setExternalAcceptance(busDictItemService.getPidAndCode("external_acceptance",bup.getExternalAcceptance()));
			bup.setOutsourcingProportion(busCompletionConfirmation.getOutsourcingProportion());
			return Result.OK(bup);
		} catch (Exception e){
			// Any failure, including a missing project row, ends here without logging, so the
			// cause is not recorded.
			return Result.error("查询错误！");
		}
	}
	 
	 /**
	  * 通过项目id查询上表的id值
	  * @param projectId
	  * @return
	  */
	 @AutoLog(value = "通过项目id 查询 id值")
	 @ApiOperation(value="通过项目id 查询 id值", notes="通过项目id 查询 id值")
	 @GetMapping(value = "/queryIdByprojectId")
	 public Result<?> queryIdByprojectId(@RequestParam(name="projectId",required=true) String projectId) {
		// The service result is wrapped in OK even when no record exists for the project.
		String id = busCompletionConfirmationService.queryIdByprojectId(projectId);
		 return Result.OK(id);
	 }

}
