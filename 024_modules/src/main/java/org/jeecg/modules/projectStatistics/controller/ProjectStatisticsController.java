/*
 * Exposes read-only GET endpoints under /projectStatistics that pass project, personnel, fund-flow
 * and contract statistics queries to IProjectStatisticsService and wrap what comes back in a
 * Result. The paged endpoints build a MyBatis-Plus Page from pageNo and pageSize, which default to
 * 1 and 10, and pass it to the service along with the bound ProjectMxStatics filter. Some
 * endpoints limit the query to the logged-in user's org code from LoginUtil. That code is either
 * passed as an argument or written onto the filter before the service call. The controller keeps
 * no state of its own between requests.
 */
package org.jeecg.modules.projectStatistics.controller;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLog;
import org.jeecg.common.system.base.controller.JeecgController;
import org.jeecg.modules.projectStatistics.entity.ProjectMxStatics;
import org.jeecg.modules.projectStatistics.service.IProjectStatisticsService;
import org.jeecg.modules.system.util.LoginUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 项目统计处理类
 */
@Api(tags="项目统计")
@RestController
@RequestMapping("/projectStatistics")
public class ProjectStatisticsController extends JeecgController<ProjectMxStatics, IProjectStatisticsService> {

	private static final Logger log = LoggerFactory.getLogger(ProjectStatisticsController.class);
	
	/**
	 * Every endpoint delegates to this service; none of the methods here query data themselves.
	 */
	@Autowired
	private IProjectStatisticsService projectStatisticsService;
	
	/**
	 * 分页列表查询
	 */
	@AutoLog("项目统计分页列表查询")
	@ApiOperation(value="项目统计分页列表查询", notes="项目统计分页列表查询")
	@GetMapping(value = "/list")
	public Result<?> queryPageList(ProjectMxStatics projectMxStatics,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		Result<Page<ProjectMxStatics>> result = new Result<Page<ProjectMxStatics>>();
		// The Page carries the requested page number and size into the service. For example,
		// pageNo=3 with pageSize=10 asks for the third block of ten rows. The service returns the
		// filled page, which replaces this one.
		Page<ProjectMxStatics> pageList = new Page<ProjectMxStatics>(pageNo, pageSize);
		// Unlike qyList, no org code is set here, so the filter holds only what the request bound.
		pageList = projectStatisticsService.pageByParams(pageList, projectMxStatics);
		result.setSuccess(true);
		result.setResult(pageList);
		return result;
	}
	
	/**
	 * 查询本部门及其部门下的所有项目
	 */
	@AutoLog(value = "查询本部门及其部门下的所有项目")
	@ApiOperation(value="查询本部门及其部门下的所有项目", notes="查询本部门及其部门下的所有项目")
	@GetMapping(value = "/queryDepartProject")
	public Result<?> queryDepartProject(){
		List<Map<String, Object>> list = projectStatisticsService.queryDepartProject();
		return Result.OK(list);
	}
	
	/**
	 * 查询本部门及其部门下的总装厂
	 */
	@AutoLog(value = "查询本部门及其部门下的总装厂")
	@ApiOperation(value="查询本部门及其部门下的总装厂", notes="查询本部门及其部门下的总装厂")
	@GetMapping(value = "/queryDepartProjectZz")
	public Result<?> queryDepartProjectZz(@RequestParam(name="status", required= true) String status){
		// status is required, so Spring rejects a request without it before this method runs; the
		// org code comes from the login, not from the request.
		List<Map<String, Object>> list = projectStatisticsService.queryDepartProjectZz(LoginUtil.getLoginUserOrgCode(),status);
		return Result.OK(list);
	}
	
	/**
	 * 查询人员统计
	 */
	@AutoLog(value = "查询人员统计")
	@ApiOperation(value="查询人员统计", notes="查询人员统计")
	@GetMapping(value = "/queryPersonnelStatistics")
	public Result<?> queryPersonnelStatistics(){
		// Each inner list is one row of strings, returned to the client exactly as the service
		// built it.
		List<List<String>> list = projectStatisticsService.queryPersonnelStatistics(LoginUtil.getLoginUserOrgCode());
		return Result.OK(list);
	}
	
	/**
	 * 年度资金流
	 */
	@AutoLog(value = "年度资金流")
	@ApiOperation(value="年度资金流", notes="年度资金流")
	@GetMapping(value = "/queryZjl")
	public Result<?> queryZjl(){
		return Result.OK(projectStatisticsService.queryZjl());
	}
	
	/**
	 * 月度资金流
	 */
	@AutoLog(value = "月度资金流")
	@ApiOperation(value="月度资金流", notes="月度资金流")
	@GetMapping(value = "/queryZjlMonth")
	public Result<?> queryZjlMonth(@RequestParam(name="monthVal",required=true) String monthVal){
		// monthVal is passed through as a raw string; this method does not parse or check its
		// format.
		return Result.OK(projectStatisticsService.queryZjlMonth(monthVal));
	}
	
	/**
	 * 合同统计
	 */
	@AutoLog(value = "合同统计")
	@ApiOperation(value="合同统计", notes="合同统计")
	@GetMapping(value = "/queryHtTj")
	public Result<?> queryHtTj(){
		return Result.OK(projectStatisticsService.queryHtTj());
	}
	
	
	
	/**
	 * bus_start_order-分页列表查询
	 */
	@AutoLog(value = "bus_start_order-分页列表查询")
	@ApiOperation(value="bus_start_order-分页列表查询", notes="bus_start_order-分页列表查询")
	@GetMapping(value = "/qylist")
	public Result<?> qyList(ProjectMxStatics projectMxStatics,
								   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
								   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
								   HttpServletRequest req) {
		// This overwrites any orgCode the client sent, so the listing is limited to the caller's
		// org.
		projectMxStatics.setOrgCode(LoginUtil.getLoginUserOrgCode());
		Result<Page<ProjectMxStatics>> result = new Result<Page<ProjectMxStatics>>();
		Page<ProjectMxStatics> pageList = new Page<ProjectMxStatics>(pageNo, pageSize);
		if(null != projectMxStatics){
			// Without a status the service is not called, and the Result goes back with its
			// default fields: no page, and success never set to true here.
			if(null != projectMxStatics.getStatus()){
				pageList = projectStatisticsService.pageByQyList(pageList, projectMxStatics);
				result.setSuccess(true);
				result.setResult(pageList);
			}
		}
		
		// The same Result object is returned on both paths; only a non-null status fills it.
		return result;
	}
}
