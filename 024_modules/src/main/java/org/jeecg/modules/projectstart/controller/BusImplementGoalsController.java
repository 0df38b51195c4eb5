/*
 * Serves REST endpoints under /busImplementGoals for BusImplementGoals records, each tied to a
 * project through projectId. Creation stamps department code, creation time and creating user from
 * LoginUtil, saves the record, then loads the BusProductService row whose id equals that projectId
 * and sets its proposalFinsh to 1, in one transaction so both writes stand or fall together.
 * Deletion reads the record first so its projectId can go to busProductServiceService.updateFinsh
 * after removal. Lookups are keyed by project id, and queryById returns an object holding only
 * projectId when nothing is stored.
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
import org.jeecg.modules.projectstart.entity.BusImplementGoals;
import org.jeecg.modules.projectstart.entity.BusProductService;
import org.jeecg.modules.projectstart.service.IBusImplementGoalsService;
import org.jeecg.modules.projectstart.service.IBusProductServiceService;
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
 * @Description: bus_implement_goals
 */
@Api(tags="bus_implement_goals")
@RestController
@RequestMapping("/busImplementGoals")
public class BusImplementGoalsController extends JeecgController<BusImplementGoals, IBusImplementGoalsService> {
	 /**
	  * Used by add and edit to record the exception text before an error result is returned.
	  */
	 private static final Logger log = LoggerFactory.getLogger(BusImplementGoalsController.class);
	@Autowired
	private IBusImplementGoalsService busImplementGoalsService;
	 /**
	  * Second service, used to read and update the BusProductService row that a goals record
	  * points to through projectId.
	  */
	 @Autowired
	 private IBusProductServiceService busProductServiceService;
	/**
	 * 分页列表查询
	 *
	 * @param busImplementGoals
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "bus_implement_goals-分页列表查询")
	@ApiOperation(value="bus_implement_goals-分页列表查询", notes="bus_implement_goals-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(BusImplementGoals busImplementGoals,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		QueryWrapper<BusImplementGoals> queryWrapper = QueryGenerator.initQueryWrapper(busImplementGoals, req.getParameterMap());
		// pageNo counts from 1; pageNo=2 with pageSize=10 returns rows 11 to 20 of the filtered
		// set.
		Page<BusImplementGoals> page = new Page<BusImplementGoals>(pageNo, pageSize);
		IPage<BusImplementGoals> pageList = busImplementGoalsService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 *
	 * @param busImplementGoals
	 * @return
	 */
	@AutoLog(value = "bus_implement_goals-添加")
	@ApiOperation(value="bus_implement_goals-添加", notes="bus_implement_goals-添加")
	@PostMapping(value = "/add")
	@Transactional(rollbackFor = Exception.class)
	public Result<?> add(@RequestBody BusImplementGoals busImplementGoals) {
	    // The catch turns every exception into an error result, so the method returns normally and
	    // the @Transactional proxy alone would commit; that is why the catch marks the transaction
	    // rollback-only.
	    try {
            // Audit fields come from LoginUtil and overwrite any values sent in the body.
            busImplementGoals.setDepartmentCode(LoginUtil.getLoginUserOrgCode());
            busImplementGoals.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
            busImplementGoals.setCreateUser(LoginUtil.getLoginUserId());
            busImplementGoalsService.save(busImplementGoals);
            // The project row is fetched by the goals record's projectId; if getById finds none it
            // returns null, the next line throws, and the catch rolls back the save above.
            BusProductService byId = busProductServiceService.getById(busImplementGoals.getProjectId());
            // Flagging the project comes after the save, so the flag is only set once the goals
            // record has been written in the same transaction.
            byId.setProposalFinsh(1);
            busProductServiceService.updateById(byId);
        } catch (Exception e) {
            log.error(ExceptionUtil.getExceptionMessage(e));
            // Requires the transaction opened by @Transactional on this method; Spring's
            // TransactionAspectSupport throws when no transaction is active.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return Result.error("添加失败！");
        }
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param busImplementGoals
	 * @return
	 */
	@AutoLog(value = "bus_implement_goals-编辑")
	@ApiOperation(value="bus_implement_goals-编辑", notes="bus_implement_goals-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody BusImplementGoals busImplementGoals) {
	    try {
            // Edit stamps only update time and user; unlike add it runs without @Transactional and
            // touches no project row.
            busImplementGoals.setUpdateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
            busImplementGoals.setUpdateUser(LoginUtil.getLoginUserId());
            busImplementGoalsService.updateById(busImplementGoals);
        } catch (Exception e) {
            log.error(ExceptionUtil.getExceptionMessage(e));
            // Failures are logged and reported as an error result instead of propagating to the
            // caller.
            return Result.error("编辑失败!");
        }
		return Result.OK("编辑成功!");
	}
	
	/**
	 *   通过id删除
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "bus_implement_goals-通过id删除")
	@ApiOperation(value="bus_implement_goals-通过id删除", notes="bus_implement_goals-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
	    // The record is read before removal because its projectId cannot be fetched once the row
	    // is gone.
	    BusImplementGoals byId = busImplementGoalsService.getById(id);
		busImplementGoalsService.removeById(id);
        // Both the removed record's id and its projectId are passed on, and this runs only after
        // the removal.
        busProductServiceService.updateFinsh(id, byId.getProjectId());
		return Result.OK("删除成功!");
	}

	
	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "bus_implement_goals-通过id查询")
	@ApiOperation(value="bus_implement_goals-通过id查询", notes="bus_implement_goals-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		// The id parameter is treated as a project id and looked up with getByProjectId, not
		// getById.
		BusImplementGoals busImplementGoals = busImplementGoalsService.getByProjectId(id);
		if(busImplementGoals == null){
		    // With no stored goals for the project, an unsaved object carrying only projectId is
		    // returned, so the client gets a non-null body it can fill in and post to add.
		    busImplementGoals = new BusImplementGoals();
		    busImplementGoals.setProjectId(id);
        }
		return Result.OK(busImplementGoals);
	}

    /**
     * 通过id查询
     *
     * @param
     * @return
     */
    @AutoLog(value = "bus_implement_goals-通过id查询")
    @ApiOperation(value="bus_implement_goals-通过id查询", notes="bus_implement_goals-通过id查询")
    @GetMapping(value = "/queryByProjectId")
    public Result<?> queryByProjectId(@RequestParam(name="projectId",required=true) String projectId) {
        // Same lookup as queryById but with no substitute object, so the body is exactly what the
        // service returned.
        BusImplementGoals busImplementGoals = busImplementGoalsService.getByProjectId(projectId);

        return Result.OK(busImplementGoals);
    }



}
