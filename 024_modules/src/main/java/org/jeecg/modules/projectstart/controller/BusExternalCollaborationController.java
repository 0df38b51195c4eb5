/*
 * Serves REST endpoints under /busExternalCollaboration for external-collaboration planning
 * records tied to a project. The paged list is limited by a substring match on the user's org
 * code, and each row's inCharge value is replaced through a user map of that org. Adding a record
 * also sets proposalFinsh to 1 on the BusProductService with the same id as the record's
 * projectId, in one transaction. Deleting reads the record first so its projectId can go to
 * updateFinsh. The project-id queries pass the service's list through unchanged.
 */
package org.jeecg.modules.projectstart.controller;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.common.system.query.QueryGenerator;
import org.jeecg.modules.projectstart.entity.BusExternalCollaboration;
import org.jeecg.modules.projectstart.entity.BusProductService;
import org.jeecg.modules.projectstart.service.IBusExternalCollaborationService;
import org.jeecg.modules.projectstart.service.IBusProductServiceService;
import org.jeecg.modules.system.service.ISysUserService;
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
 * @Description: bus_external_collaboration
 */
@Api(tags="bus_external_collaboration")
@RestController
@RequestMapping("/busExternalCollaboration")
public class BusExternalCollaborationController extends JeecgController<BusExternalCollaboration, IBusExternalCollaborationService> {
    private static final Logger log = LoggerFactory.getLogger(BusExternalCollaborationController.class);
	@Autowired
	private IBusExternalCollaborationService busExternalCollaborationService;
	@Autowired
    private ISysUserService sysUserService;
	@Autowired
    private IBusProductServiceService busProductServiceService;

	/**
	 * 分页列表查询
	 *
	 * @param busExternalCollaboration
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "bus_external_collaboration-分页列表查询")
	@ApiOperation(value="bus_external_collaboration-分页列表查询", notes="bus_external_collaboration-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(BusExternalCollaboration busExternalCollaboration,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		QueryWrapper<BusExternalCollaboration> queryWrapper = QueryGenerator.initQueryWrapper(busExternalCollaboration, req.getParameterMap());
		Page<BusExternalCollaboration> page = new Page<BusExternalCollaboration>(pageNo, pageSize);
		// This is a LIKE match, so any department_code that contains the login user's org code
		// passes the filter, not only an exact match.
		queryWrapper.like("department_code", LoginUtil.getLoginUserOrgCode());
		IPage<BusExternalCollaboration> pageList = busExternalCollaborationService.page(page, queryWrapper);
        List<BusExternalCollaboration> records = pageList.getRecords();
        try {
            if (records!=null && records.size()>0){
                List<BusExternalCollaboration> recordsList = new ArrayList<BusExternalCollaboration>();
                // The map is loaded once per page. inCharge is used as the key, so a value with no
                // entry in the map becomes null.
                Map<String, String> userMap = sysUserService.queryUserByOnlyOrgCodeMap(LoginUtil.getLoginUserOrgCode());
                BusExternalCollaboration busCach = null;
                busCach = new BusExternalCollaboration();
                for (int k =0;k<records.size();k++){
                    busCach = records.get(k);
                    // Rows are mutated in place. If the loop fails partway, earlier rows stay
                    // mapped and the page is still returned after the error is logged.
                    busCach.setInCharge(userMap.get(busCach.getInCharge()));
                    recordsList.add(busCach);
                }
                pageList.setRecords(recordsList);
            }
        }catch (Exception e){
            log.error(ExceptionUtil.getExceptionMessage(e));
        }
		return Result.OK(pageList);
	}

	/**
	 * 添加
	 *
	 * @param busExternalCollaboration
	 * @return
	 */
	@AutoLog(value = "bus_external_collaboration-添加")
	@ApiOperation(value="bus_external_collaboration-添加", notes="bus_external_collaboration-添加")
	@PostMapping(value = "/add")
	@Transactional(rollbackFor = Exception.class)
	public Result<?> add(@RequestBody BusExternalCollaboration busExternalCollaboration) {
		try{
            // The department, create time and creator come from the login context and the clock,
            // replacing whatever the client sent.
            busExternalCollaboration.setDepartmentCode(LoginUtil.getLoginUserOrgCode());
            busExternalCollaboration.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
            busExternalCollaboration.setCreateUser(LoginUtil.getLoginUserId());
            busExternalCollaborationService.save(busExternalCollaboration);
            // If there is no BusProductService whose id equals projectId, byId is null. The
            // NullPointerException on the next line then lands in the catch and rolls back the
            // save.
            BusProductService byId = busProductServiceService.getById(busExternalCollaboration.getProjectId());
            byId.setProposalFinsh(1);
            busProductServiceService.updateById(byId);
        }catch (Exception e){
            log.error(ExceptionUtil.getExceptionMessage(e));
            // Because the exception is swallowed, the transaction must be flagged by hand.
            // Otherwise the saved record would commit even though an error Result is returned.
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return Result.error("添加失败！");
        }

		return Result.OK("添加成功！");
	}

	/**
	 * 编辑
	 *
	 * @param busExternalCollaboration
	 * @return
	 */
	@AutoLog(value = "bus_external_collaboration-编辑")
	@ApiOperation(value="bus_external_collaboration-编辑", notes="bus_external_collaboration-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody BusExternalCollaboration busExternalCollaboration) {
	    try{
	        // The update time and user are stamped server-side. updateById writes only the row
	        // whose id is in the body, with no transaction of its own.
	        busExternalCollaboration.setUpdateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
	        busExternalCollaboration.setUpdateUser(LoginUtil.getLoginUserId());
	        busExternalCollaborationService.updateById(busExternalCollaboration);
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
	@AutoLog(value = "bus_external_collaboration-通过id删除")
	@ApiOperation(value="bus_external_collaboration-通过id删除", notes="bus_external_collaboration-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name="id",required=true) String id) {
        // The read must come before removeById, because the project id for updateFinsh is taken
        // from the record being deleted.
        BusExternalCollaboration byId = busExternalCollaborationService.getById(id);
        busExternalCollaborationService.removeById(id);
        busProductServiceService.updateFinsh(id,byId.getProjectId());
		return Result.OK("删除成功!");
	}

	/**
	 * 通过id查询
	 *
	 * @param id
	 * @return
	 */
	@AutoLog(value = "bus_external_collaboration-通过id查询")
	@ApiOperation(value="bus_external_collaboration-通过id查询", notes="bus_external_collaboration-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name="id",required=true) String id) {
		BusExternalCollaboration busExternalCollaboration = busExternalCollaborationService.getById(id);
		// An unknown id produces an error Result rather than an OK carrying null.
		if(busExternalCollaboration==null) {
			return Result.error("未找到对应数据");
		}
		return Result.OK(busExternalCollaboration);
	}

	@AutoLog(value = "通过项目id 查询 外部协作策划")
	@ApiOperation(value="通过项目id 查询 外部协作策划", notes="通过项目id 查询 外部协作策划")
	@GetMapping(value = "/queryByProjectId")
	public Result<?> queryByProjectId(@RequestParam(name="projectId",required=true) String projectId) {
        // The service result is returned as is. No try/catch is used here, so a service exception
        // propagates out of the endpoint.
        List<BusExternalCollaboration> list = busExternalCollaborationService.queryByProjectId(projectId);
		return Result.OK(list);
	}

	@AutoLog(value = "通过项目id 查询 外部协作策划")
    @ApiOperation(value="通过项目id 查询 外部协作策划", notes="通过项目id 查询 外部协作策划")
    @GetMapping(value = "/queryGridByProjectId")
    public Result<?> queryGridByProjectIdqueryGridByProjectId(@RequestParam(name="projectId",required=true) String projectId) {
        // This passes straight through like queryByProjectId, with no grouping or name mapping
        // applied to the rows.
        List<BusExternalCollaboration> list = busExternalCollaborationService.queryGridByProjectId(projectId);
        return Result.OK(list);
    }

}
