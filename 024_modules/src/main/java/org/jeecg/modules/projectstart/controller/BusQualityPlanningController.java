/*
 * Serves REST endpoints under /busQualityPlanning for BusQualityPlanning records, each tied
 * through projectId to a BusProductService row whose id equals that projectId. Adding a record
 * saves it and then sets proposalFinsh to 1 on the linked service row, inside one transaction.
 * Deleting removes the record and then passes its id and projectId to
 * busProductServiceService.updateFinsh. Both queryById and queryByProjectId search by project id.
 * queryById returns a blank record prefilled with the project id when nothing is found.
 */
package org.jeecg.modules.projectstart.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.projectstart.entity.BusProductService;
import org.jeecg.modules.projectstart.entity.BusQualityPlanning;
import org.jeecg.modules.projectstart.service.IBusProductServiceService;
import org.jeecg.modules.projectstart.service.IBusQualityPlanningService;
import org.jeecg.modules.system.util.CommonDateUtil;
import org.jeecg.modules.system.util.ExceptionUtil;
import org.jeecg.modules.system.util.LoginUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
 * @Description: bus_quality_planning
 */
@Api(tags="bus_quality_planning")
@RestController
@RequestMapping("/busQualityPlanning")
public class BusQualityPlanningController extends JeecgController<BusQualityPlanning, IBusQualityPlanningService> {

	/**
	 * Used by the add and edit catch blocks to record the exception message before returning an
	 * error Result.
	 */
	private static final Logger log = LoggerFactory.getLogger(BusQualityPlanningController.class);
	@Autowired
	private IBusQualityPlanningService busQualityPlanningService;
    @Autowired
    private IBusProductServiceService busProductServiceService;

	/**
	 * 分页列表查询
	 *
	 * @return
	 */
	@AutoLog(value = "bus_quality_planning-分页列表查询")
	@ApiOperation(value="bus_quality_planning-分页列表查询", notes="bus_quality_planning-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(BusQualityPlanning busQualityPlanning,
                                   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
                                   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
                                   HttpServletRequest req) {
		// The list has no extra filter or ordering; all conditions come from the bound entity and
		// the request parameters.
		QueryWrapper<BusQualityPlanning> queryWrapper = QueryGenerator.initQueryWrapper(busQualityPlanning, req.getParameterMap());
		Page<BusQualityPlanning> page = new Page<BusQualityPlanning>(pageNo, pageSize);
		IPage<BusQualityPlanning> pageList = busQualityPlanningService.page(page, queryWrapper);
		return Result.OK(pageList);
	}

	
	/**
	 * 添加
	 *
	 * @param busQualityPlanning
	 * @return
	 */
	@AutoLog(value = "bus_quality_planning-添加")
	@ApiOperation(value="bus_quality_planning-添加", notes="bus_quality_planning-添加")
	@PostMapping(value = "/add")
	@Transactional(rollbackFor = Exception.class)
	public Result<?> add(@RequestBody BusQualityPlanning busQualityPlanning) {
		try{
			// The department code comes from the logged-in user's org code, not from the request
			// body.
			busQualityPlanning.setDepartmentCode(LoginUtil.getLoginUserOrgCode());
			busQualityPlanning.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
			busQualityPlanning.setCreateUser(LoginUtil.getLoginUserId());
			// The planning row is saved before the service row is touched. Any later failure must
			// undo this save, which the rollback in the catch block does.
			busQualityPlanningService.save(busQualityPlanning);
			/*服务表完成*/
			BusProductService byId = busProductServiceService.getById(busQualityPlanning.getProjectId());
			// The planning record's projectId is used as the BusProductService primary key. The
			// loaded row is marked proposalFinsh 1 and written back.
			byId.setProposalFinsh(1);
			busProductServiceService.updateById(byId);
		}catch (Exception e){
			log.error(ExceptionUtil.getExceptionMessage(e));
			// The catch block swallows the exception, so the @Transactional proxy would otherwise
			// commit. Marking the transaction rollback-only undoes the save on the earlier line if
			// the service row lookup or update fails.
			TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
			return Result.error("添加失败！");
		}
		return Result.OK("添加成功！");
	}
	
	/**
	 * 编辑
	 *
	 * @param busQualityPlanning
	 * @return
	 */
	@AutoLog(value = "bus_quality_planning-编辑")
	@ApiOperation(value="bus_quality_planning-编辑", notes="bus_quality_planning-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody BusQualityPlanning busQualityPlanning) {
		// Edit has no transaction annotation. A failure is logged and reported as an error Result
		// instead of being thrown.
		try{
			busQualityPlanning.setUpdateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
			busQualityPlanning.setUpdateUser(LoginUtil.getLoginUserId());
			busQualityPlanningService.updateById(busQualityPlanning);
		}catch (Exception e){
			log.error(ExceptionUtil.getExceptionMessage(e));
			return Result.error("编辑失败!");
		}
		return Result.OK("编辑成功!");
	}
	
	/**
	 * 通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "bus_quality_planning-通过id删除")
	@ApiOperation(value="bus_quality_planning-通过id删除", notes="bus_quality_planning-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
		// The record is loaded before removal because its projectId is still needed after the row
		// is gone.
		BusQualityPlanning byId = busQualityPlanningService.getById(id);
        busQualityPlanningService.removeById(id);
		// Receives both the deleted planning id and its projectId. This runs after removeById, so
		// the planning row no longer exists when it is called.
		busProductServiceService.updateFinsh(id,byId.getProjectId());
		return Result.OK("删除成功!");
	}

	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "bus_quality_planning-通过id查询")
	@ApiOperation(value="bus_quality_planning-通过id查询", notes="bus_quality_planning-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		// The id parameter is treated as a project id here, not as the planning record's own id.
		BusQualityPlanning busQualityPlanning = busQualityPlanningService.getByProjectId(id);
		if(busQualityPlanning==null) {
			// When no record exists for the project, an unsaved blank record carrying the project
			// id is returned instead of an error.
			busQualityPlanning = new BusQualityPlanning();
			busQualityPlanning.setProjectId(id);
		}
		return Result.OK(busQualityPlanning);
	}

	@AutoLog(value = "bus_quality_planning-通过id查询")
	@ApiOperation(value="bus_quality_planning-通过id查询", notes="bus_quality_planning-通过id查询")
	@GetMapping(value = "/queryByProjectId")
	public Result<?> queryByProjectId(@RequestParam(name="projectId",required=true) String projectId) {
		// Same lookup as queryById, but with no placeholder: when nothing matches, the Result
		// carries null data.
		BusQualityPlanning busQualityPlanning = busQualityPlanningService.getByProjectId(projectId);
		return Result.OK(busQualityPlanning);
	}


}
