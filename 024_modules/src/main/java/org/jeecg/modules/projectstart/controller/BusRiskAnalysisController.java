/*
 * Serves risk-analysis records, each tied to a project record held by the product service. Adding
 * a record also sets that project's proposalFinsh to 1, and both writes run in one transaction
 * that is rolled back if either fails. Deleting reads the record first so its project id can be
 * passed to updateFinsh after removal. queryById treats its id as a project id and, when no record
 * exists, returns a new object carrying only that project id.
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
import org.jeecg.modules.projectstart.entity.BusRiskAnalysis;
import org.jeecg.modules.projectstart.service.IBusProductServiceService;
import org.jeecg.modules.projectstart.service.IBusRiskAnalysisService;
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
 * @Title: Controller
 * @Description: bus_risk_analysis
 */
@Api(tags="bus_risk_analysis")
@RestController
@RequestMapping("/busRiskAnalysis")
public class BusRiskAnalysisController extends JeecgController<BusRiskAnalysis, IBusRiskAnalysisService> {
	private static final Logger log = LoggerFactory.getLogger(BusRiskAnalysisController.class);

	@Autowired
	private IBusRiskAnalysisService busRiskAnalysisService;
	
	@Autowired
	private IBusProductServiceService busProductServiceService;
	
	/**
	 * 分页列表查询
	 *
	 * @param busRiskAnalysis
	 * @param pageNo
	 * @param pageSize
	 * @param req
	 * @return
	 */
	@AutoLog(value = "bus_risk_analysis-分页列表查询")
	@ApiOperation(value="bus_risk_analysis-分页列表查询", notes="bus_risk_analysis-分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(BusRiskAnalysis busRiskAnalysis,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// Plain paging with filters from the bound entity and request parameters; records are
		// returned unchanged.
		QueryWrapper<BusRiskAnalysis> queryWrapper = QueryGenerator.initQueryWrapper(busRiskAnalysis, req.getParameterMap());
		Page<BusRiskAnalysis> page = new Page<BusRiskAnalysis>(pageNo, pageSize);
		IPage<BusRiskAnalysis> pageList = busRiskAnalysisService.page(page, queryWrapper);
		return Result.OK(pageList);
	}
	
	/**
	 *   添加
	 *
	 * @param busRiskAnalysis
	 * @return
	 */
	@AutoLog(value = "bus_risk_analysis-添加")
	@ApiOperation(value="bus_risk_analysis-添加", notes="bus_risk_analysis-添加")
	@PostMapping(value = "/add")
	@Transactional(rollbackFor = Exception.class)
	public Result<?> add(@RequestBody BusRiskAnalysis busRiskAnalysis) {
		// departmentCode is taken from the logged-in user's org code, not from the request body.
		try {
			busRiskAnalysis.setDepartmentCode(LoginUtil.getLoginUserOrgCode());
			busRiskAnalysis.setCreateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
			busRiskAnalysis.setCreateUser(LoginUtil.getLoginUserId());
			busRiskAnalysisService.save(busRiskAnalysis);
			//更新
			BusProductService byId = busProductServiceService.getById(busRiskAnalysis.getProjectId());//根据项目id查询
			byId.setProposalFinsh(1);//标记为已完成
			busProductServiceService.updateById(byId);//更新项目完成度
			
		} catch (Exception e) {
			log.error(ExceptionUtil.getExceptionMessage(e));
			// Because the exception is caught here, @Transactional alone would commit; marking the
			// transaction rollback-only is what undoes the save and project update.
			TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
			return Result.error("添加失败！");
		}
		return Result.OK("添加成功！");
	}
	
	/**
	 *  编辑
	 *
	 * @param busRiskAnalysis
	 * @return
	 */
	@AutoLog(value = "bus_risk_analysis-编辑")
	@ApiOperation(value="bus_risk_analysis-编辑", notes="bus_risk_analysis-编辑")
	@PutMapping(value = "/edit")
	public Result<?> edit(@RequestBody BusRiskAnalysis busRiskAnalysis) {
		// Edit has no transaction and leaves the project's proposalFinsh untouched; a failure is
		// logged and reported as 编辑失败.
		try {
			busRiskAnalysis.setUpdateTime(CommonDateUtil.getNowTime("yyyy-MM-dd HH:mm:ss"));
			busRiskAnalysis.setUpdateUser(LoginUtil.getLoginUserId());
			busRiskAnalysisService.updateById(busRiskAnalysis);
		} catch (Exception e) {
			log.error(ExceptionUtil.getExceptionMessage(e));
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
	@AutoLog(value = "bus_risk_analysis-通过id删除")
	@ApiOperation(value="bus_risk_analysis-通过id删除", notes="bus_risk_analysis-通过id删除")
	@DeleteMapping(value = "/delete")
	public Result<?> delete(@RequestParam(name = "id", required = true) String id) {
		// The record is read before removal because its project id is needed after the row is
		// gone.
		BusRiskAnalysis byId = busRiskAnalysisService.getById(id);//根据风险分析id获取信息 拿到项目id
		busRiskAnalysisService.removeById(id);
		// updateFinsh receives both the deleted record's id and its project id.
		busProductServiceService.updateFinsh(id,byId.getProjectId());
		
		return Result.OK("删除成功!");
	}
	
	/**
	 * 按项目id查询，无记录时返回只带项目id的新对象
	 *
	 * @param id 项目id
	 * @return
	 */
	@AutoLog(value = "bus_risk_analysis-通过id查询")
	@ApiOperation(value="bus_risk_analysis-通过id查询", notes="bus_risk_analysis-通过id查询")
	@GetMapping(value = "/queryById")
	public Result<?> queryById(@RequestParam(name = "id", required = true) String id) {
		
		// The id parameter is matched against projectId, not the record's own id.
		BusRiskAnalysis busRiskAnalysis = busRiskAnalysisService.getByProjectId(id);
		if(busRiskAnalysis == null) {
			// Instead of an error, the caller gets an empty record that already carries the
			// project id.
			busRiskAnalysis = new BusRiskAnalysis();
			busRiskAnalysis.setProjectId(id);
		}
		return Result.OK(busRiskAnalysis);
	}
	
	/**
	 * 根据项目id查询 风险分析识别与管理策划
	 *
	 * @param projectId
	 * @return
	 */
	@AutoLog(value = "根据项目id查询 风险分析识别与管理策划")
	@ApiOperation(value="根据项目id查询 风险分析识别与管理策划", notes="根据项目id查询 风险分析识别与管理策划")
	@GetMapping(value = "/queryByProjectId")
	public Result<?> queryByProjectId(@RequestParam(name = "projectId", required = true) String projectId) {
		// Unlike queryById, no placeholder is built, so the result is null when the project has no
		// risk analysis.
		BusRiskAnalysis busRiskAnalysis = busRiskAnalysisService.getByProjectId(projectId);
		return Result.OK(busRiskAnalysis);
	}

}
