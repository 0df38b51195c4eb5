/*
 * Serves HTTP endpoints for workflow process definitions: listing and filtering them, create, edit
 * and delete, deploying them to the Flowable engine, listing and removing engine deployments,
 * copying and importing BPMN XML, syncing users into engine memberships, starting instances,
 * maintaining monitor users and sending signals to waiting executions. Most methods build
 * MyBatis-Plus query wrappers or merge request parameters, then hand the work to the injected
 * services. The three list endpoints share one sequence: fill tenant and low-code app from the
 * request context when tenant control is on, add one condition per non-empty filter with "**"
 * meaning no filter, then build a whitelisted ORDER BY. syncUsers reads and writes the static
 * SyncUserTask.syncUserFlag, which is shared across requests.
 */
package org.jeecg.modules.extbpm.process.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.repository.Deployment;
import org.flowable.engine.repository.ProcessDefinition;
import org.flowable.engine.runtime.Execution;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.aspect.annotation.AutoLowApp;
import org.jeecg.common.bpm.api.IBpmBaseExtApi;
import org.jeecg.common.config.TenantContext;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.constant.enums.LowAppAopEnum;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.mybatis.MybatisPlusSaasConfig;
import org.jeecg.modules.bpm.dto.StartTypeStatisticsDto;
import org.jeecg.modules.bpm.service.ActivitiService;
import org.jeecg.modules.bpm.service.process.ActProcessService;
import org.jeecg.modules.bpm.util.FlowExpressionUtils;
import org.jeecg.modules.extbpm.process.common.ProcessConstants;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessForm;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessMonitorUser;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNode;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNodeDeployment;
import org.jeecg.modules.extbpm.process.mapper.ExtActProcessMapper;
import org.jeecg.modules.extbpm.process.pojo.BatchDeployProcessDTO;
import org.jeecg.modules.extbpm.process.pojo.ExtActProcessDTO;
import org.jeecg.modules.extbpm.process.pojo.ProcessDeploymentInfo;
import org.jeecg.modules.extbpm.process.pojo.ProcessMonitorUserDTO;
import org.jeecg.modules.extbpm.process.pojo.SignalRequestDTO;
import org.jeecg.modules.extbpm.process.pojo.UserInfo;
import org.jeecg.modules.extbpm.process.service.IExtActProcessFormService;
import org.jeecg.modules.extbpm.process.service.IExtActProcessMonitorUserService;
import org.jeecg.modules.extbpm.process.service.IExtActProcessNodeDeploymentService;
import org.jeecg.modules.extbpm.process.service.IExtActProcessNodeService;
import org.jeecg.modules.extbpm.process.service.IExtActProcessService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Sort;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * 流程定义接口
 */
@SuppressWarnings("all")
@Slf4j
@Tag(name = "流程服务-流程定义")
@RestController("extActProcessController")
@RequestMapping("/act/process/extActProcess")
public class ExtActProcessController {
	@Autowired
	private IExtActProcessService extActProcessService;

	@Autowired
	private IExtActProcessMonitorUserService extActProcessMonitorUserService;

	/**
	 * Looks up engine process definitions by key; both the deployment list and deleteDeployment
	 * use it, the latter to see whether any version is left.
	 */
	@Autowired
	private ActivitiService activitiService;

	/**
	 * Flowable repository access, used here only to load each Deployment for its category and
	 * deployment time.
	 */
	@Autowired
	private RepositoryService repositoryService;
	@Autowired
	private IExtActProcessNodeService extActProcessNodeService;

	@Autowired
	private IExtActProcessFormService extActProcessFormService;
	/**
	 * Counts start types and deletes engine deployments for this controller.
	 */
	@Autowired
    private ActProcessService actProcessService;

	/**
	 * Target of the three batch-by-app endpoints that delete, close and activate processes.
	 */
	@Autowired
	private IBpmBaseExtApi bpmBaseExtApi;
	@Autowired
	private IExtActProcessNodeDeploymentService extActProcessNodeDeploymentService;

	@Lazy
	@Autowired
	private ISysBaseAPI sysBaseAPI;
	/**
	 * Mapper called directly by listBtProcesses, bypassing the service layer.
	 */
	@Autowired
	private ExtActProcessMapper extActProcessMapper;
	/**
	 * Flowable runtime API behind both signal endpoints.
	 */
	@Autowired
	private RuntimeService runtimeService;

	/**
	 * 列表查询
	 */
	@GetMapping("/list")
	public Result<IPage<ExtActProcessDTO>> listExtActProcesses(
			ExtActProcess extActProcess,
			   @RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
			   @RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
			   @RequestParam(name="column", required = false, defaultValue = "create_time") String column,
			   @RequestParam(name="order", required = false, defaultValue = "desc") String order,
			   HttpServletRequest req) {
		Result<IPage<ExtActProcessDTO>> result = new Result<>();

		// These three filters are not fields of ExtActProcess, so they are read from the raw
		// request and passed to the service query separately; the conditions built below use the
		// p. alias, so that query must alias the process table as p.
		String flowCode = req.getParameter("flowCode");
		String processDesginType = req.getParameter("processDesginType");
		String formTableName = req.getParameter("formTableName");

		QueryWrapper<ExtActProcess> queryWrapper = new QueryWrapper<ExtActProcess>();


		// 系统管理-多租户SaaS版本控制
		if(MybatisPlusSaasConfig.OPEN_SYSTEM_TENANT_CONTROL){
			// 未传租户ID时取当前租户
			if (extActProcess.getTenantId() == null) {
				// -1 is the fallback given to getInt for when no tenant can be read from the
				// context, so the query then filters on tenant -1 rather than dropping the tenant
				// condition.
				Integer headTenantId = oConvertUtils.getInt(TenantContext.getTenant(), -1);
				extActProcess.setTenantId(headTenantId);
			}
			//  获取低代码应用ID
			if(oConvertUtils.isEmpty(extActProcess.getLowAppId())){
				// The app id from the request is used only when the caller sent no lowAppId, so an
				// explicit parameter wins.
				String headerAppIdVal = TokenUtils.getLowAppIdByRequest(req);
				if(oConvertUtils.isNotEmpty(headerAppIdVal)){
					extActProcess.setLowAppId(headerAppIdVal);
				}
			}
		}

		// "**" is treated like an empty value: it disables the filter instead of matching a
		// literal **.
		if(oConvertUtils.isNotEmpty(extActProcess.getStartType()) && !"**".equals(extActProcess.getStartType())) {
			queryWrapper.eq("p.start_type",extActProcess.getStartType());
		}
		// openStatus is checked only for null because it is not a string, so 0 is a valid filter
		// value.
		if(extActProcess.getOpenStatus() != null) {
			queryWrapper.eq("p.open_status",extActProcess.getOpenStatus());
		}
		if(oConvertUtils.isNotEmpty(extActProcess.getProcessType()) && !"**".equals(extActProcess.getProcessType())) {
			queryWrapper.eq("p.process_type",extActProcess.getProcessType());
		}
		if(oConvertUtils.isNotEmpty(extActProcess.getProcessKey()) && !"**".equals(extActProcess.getProcessKey())) {
			// Key and name use LIKE, which MyBatis-Plus wraps as a contains match; the other
			// filters use exact equality.
			queryWrapper.like("p.process_key",extActProcess.getProcessKey());
		}
		if(oConvertUtils.isNotEmpty(extActProcess.getProcessName()) && !"**".equals(extActProcess.getProcessName())) {
			queryWrapper.like("p.process_name",extActProcess.getProcessName());
		}
		if(oConvertUtils.isNotEmpty(extActProcess.getLowAppId()) && !"**".equals(extActProcess.getLowAppId())) {
			queryWrapper.eq("p.low_app_id",extActProcess.getLowAppId());
		}
		if(oConvertUtils.isNotEmpty(extActProcess.getTenantId()) && !"**".equals(extActProcess.getTenantId())) {
			queryWrapper.eq("p.tenant_id",extActProcess.getTenantId());
		}
		// 排序字段只允许字母、数字、下划线和点
	 	column = oConvertUtils.camelToUnderline(column);
		// The sort spec is split on commas after underscore conversion, and each piece is kept
		// only if it consists of letters, digits, underscores and dots; for example
		// "create_time,name desc" keeps only create_time because the second piece contains a
		// space.
		List<String> orderColumns = Arrays.stream(column.split(",")).filter(c -> c.matches("[A-Za-z0-9_.]+")).collect(Collectors.toList());
        // Sort.Direction.valueOf accepts only ASC or DESC after upper-casing, so any other order
        // value throws IllegalArgumentException out of the endpoint.
        Sort.Direction orderBy = Sort.Direction.valueOf(order.toUpperCase());
        queryWrapper.orderBy(true,orderBy.isAscending(),orderColumns);

		// pageNo is 1-based, matching its default of 1.
		Page<ExtActProcessDTO> page = new Page<>(pageNo, pageSize);
		IPage<ExtActProcessDTO> pageList = extActProcessService.getPageExtActProcess(page,processDesginType,flowCode,formTableName,queryWrapper);
		result.setResult(pageList);
		return result;
	}

	/**
	 * 流程列表查询
	 */
	@GetMapping("/listProcess")
	public Result<IPage<ExtActProcess>> listProcessPage(
			ExtActProcess extActProcess,
			@RequestParam(name="pageNo", defaultValue="1") Integer pageNo,
			@RequestParam(name="pageSize", defaultValue="10") Integer pageSize,
			@RequestParam(name="column", required = false, defaultValue = "create_time") String column,
			@RequestParam(name="order", required = false, defaultValue = "desc") String order,
			@RequestParam(name="createTimeRange", required = false) String createTimeRange,
			HttpServletRequest req) {
		Result<IPage<ExtActProcess>> result = new Result<IPage<ExtActProcess>>();

		// Unlike listExtActProcesses, conditions here use bare column names because the generic
		// page call below queries the ExtActProcess table on its own.
		String processDesginType = req.getParameter("processDesginType");

		QueryWrapper<ExtActProcess> queryWrapper = new QueryWrapper<ExtActProcess>();


		// 系统管理-多租户SaaS版本控制
		if(MybatisPlusSaasConfig.OPEN_SYSTEM_TENANT_CONTROL){
			// 未传租户ID时取当前租户
			if (extActProcess.getTenantId() == null) {
				Integer headTenantId = oConvertUtils.getInt(TenantContext.getTenant(), -1);
				extActProcess.setTenantId(headTenantId);
			}
			//  获取低代码应用ID
			if(oConvertUtils.isEmpty(extActProcess.getLowAppId())){
				String headerAppIdVal = TokenUtils.getLowAppIdByRequest(req);
				if(oConvertUtils.isNotEmpty(headerAppIdVal)){
					extActProcess.setLowAppId(headerAppIdVal);
				}
			}
		}

		if(oConvertUtils.isNotEmpty(extActProcess.getStartType()) && !"**".equals(extActProcess.getStartType())) {
			queryWrapper.eq("start_type",extActProcess.getStartType());
		}
		// processStatus and createBy are filters only this list offers; createBy is a LIKE match.
		if(extActProcess.getProcessStatus() != null) {
			queryWrapper.eq("process_status",extActProcess.getProcessStatus());
		}
		if(oConvertUtils.isNotEmpty(extActProcess.getCreateBy())) {
			queryWrapper.like("create_by",extActProcess.getCreateBy());
		}
		// 处理创建时间范围查询
		if(oConvertUtils.isNotEmpty(createTimeRange)) {
			// The range is "start,end" with either side optional. Traces: "a,b" gives BETWEEN a
			// AND b; ",b" splits to ["", "b"] and gives create_time <= b; "a," splits to just
			// ["a"] because String.split drops trailing empty strings, so it lands in the
			// single-element branch and gives >= a.
			String[] times = createTimeRange.split(",");
			if (times.length == 2) {
				if (oConvertUtils.isNotEmpty(times[0]) && oConvertUtils.isNotEmpty(times[1])) {
					queryWrapper.between("create_time", times[0], times[1]);
				} else if (oConvertUtils.isNotEmpty(times[0])) {
					queryWrapper.ge("create_time", times[0]);
				} else if (oConvertUtils.isNotEmpty(times[1])) {
					queryWrapper.le("create_time", times[1]);
				}
			} else if (times.length == 1 && oConvertUtils.isNotEmpty(times[0])) {
				queryWrapper.ge("create_time", times[0]);
			}
		}
		String flowCode = req.getParameter("flowCode");
		String formTableName = req.getParameter("formTableName");;

		// flowCode and formTableName are resolved through the process-form link table first,
		// turning the matching rows into a restriction on process id.
		if(oConvertUtils.isNotEmpty(flowCode) || oConvertUtils.isNotEmpty(formTableName)) {
			LambdaQueryWrapper<ExtActProcessForm> extActProcessFormQueryWrapper = new LambdaQueryWrapper<>();
			if(oConvertUtils.isNotEmpty(flowCode)) {
				extActProcessFormQueryWrapper.like(ExtActProcessForm::getRelationCode,flowCode);
			}
			if(oConvertUtils.isNotEmpty(formTableName)) {
				extActProcessFormQueryWrapper.eq(ExtActProcessForm::getFormTableName,formTableName);
			}
			List<ExtActProcessForm> ls = extActProcessFormService.list(extActProcessFormQueryWrapper);
			if(ls != null && ls.size() > 0){
				// Each matching form row contributes its processId; duplicates simply repeat
				// inside the IN list.
				List<String> getProcessIdList = ls.stream().map(e -> e.getProcessId()).collect(Collectors.toList());
				queryWrapper.in("id",getProcessIdList);
			}else{
				// When no form row matches, the id condition is still added with a single
				// empty-string entry, so the filter stays in force; dropping it would list every
				// process.
				queryWrapper.in("id","");
			}
		}

		if(extActProcess.getOpenStatus() != null) {
			queryWrapper.eq("open_status",extActProcess.getOpenStatus());
		}
		if(oConvertUtils.isNotEmpty(extActProcess.getProcessType()) && !"**".equals(extActProcess.getProcessType())) {
			queryWrapper.eq("process_type",extActProcess.getProcessType());
		}
		if(oConvertUtils.isNotEmpty(extActProcess.getProcessKey()) && !"**".equals(extActProcess.getProcessKey())) {
			queryWrapper.like("process_key",extActProcess.getProcessKey());
		}
		if(oConvertUtils.isNotEmpty(extActProcess.getProcessName()) && !"**".equals(extActProcess.getProcessName())) {
			queryWrapper.like("process_name",extActProcess.getProcessName());
		}
		if(oConvertUtils.isNotEmpty(extActProcess.getLowAppId()) && !"**".equals(extActProcess.getLowAppId())) {
			queryWrapper.eq("low_app_id",extActProcess.getLowAppId());
		}
		if(oConvertUtils.isNotEmpty(extActProcess.getTenantId()) && !"**".equals(extActProcess.getTenantId())) {
			queryWrapper.eq("tenant_id",extActProcess.getTenantId());
		}
		// processDesginType selects by whether process_json is set: "default" takes rows without
		// it, "mini" rows with it, and any other value adds no condition.
		if (oConvertUtils.isNotEmpty(processDesginType)) {
			if ("default".equals(processDesginType)) {
				queryWrapper.isNull("process_json");
			} else if ("mini".equals(processDesginType)) {
				queryWrapper.isNotNull("process_json");
			}
		}
		// 排序字段只允许字母、数字、下划线和点
		column = oConvertUtils.camelToUnderline(column);
		// Same column whitelist and ASC/DESC parsing as in listExtActProcesses.
		List<String> orderColumns = Arrays.stream(column.split(",")).filter(c -> c.matches("[A-Za-z0-9_.]+")).collect(Collectors.toList());
		Sort.Direction orderBy = Sort.Direction.valueOf(order.toUpperCase());
		queryWrapper.orderBy(true,orderBy.isAscending(),orderColumns);

		Page<ExtActProcess> page = new Page<>(pageNo, pageSize);
		// Counting and paging happen in one call through the generic service page method.
		IPage<ExtActProcess> pageList =  extActProcessService.page(page, queryWrapper);
		result.setResult(pageList);
		return result;
	}

	/**
	 * 业务流程列表查询
	 */
	@GetMapping("/listBtProcess")
	public Result<List<ExtActProcessDTO>> listBtProcesses(
			ExtActProcess extActProcess,
			@RequestParam(name="column", required = false, defaultValue = "create_time") String column,
			@RequestParam(name="order", required = false, defaultValue = "desc") String order,
			HttpServletRequest req) {
		Result<List<ExtActProcessDTO>> result = new Result<>();

		QueryWrapper<ExtActProcess> queryWrapper = new QueryWrapper<ExtActProcess>();

		// 系统管理-多租户SaaS版本控制
		if(MybatisPlusSaasConfig.OPEN_SYSTEM_TENANT_CONTROL){
			// 未传租户ID时取当前租户
			if (extActProcess.getTenantId() == null) {
				Integer headTenantId = oConvertUtils.getInt(TenantContext.getTenant(), -1);
				extActProcess.setTenantId(headTenantId);
			}
			//  获取低代码应用ID
			if(oConvertUtils.isEmpty(extActProcess.getLowAppId())){
				String headerAppIdVal = TokenUtils.getLowAppIdByRequest(req);
				if(oConvertUtils.isNotEmpty(headerAppIdVal)){
					extActProcess.setLowAppId(headerAppIdVal);
				}
			}
		}

		// This list is pinned to enabled button-event processes with open_status 1; any startType
		// or openStatus the caller sends is ignored.
		queryWrapper.eq("p.start_type","buttonEvent");
		queryWrapper.eq("p.open_status",1);

		if(oConvertUtils.isNotEmpty(extActProcess.getProcessType()) && !"**".equals(extActProcess.getProcessType())) {
			queryWrapper.eq("p.process_type",extActProcess.getProcessType());
		}
		if(oConvertUtils.isNotEmpty(extActProcess.getProcessKey()) && !"**".equals(extActProcess.getProcessKey())) {
			queryWrapper.like("p.process_key",extActProcess.getProcessKey());
		}
		if(oConvertUtils.isNotEmpty(extActProcess.getProcessName()) && !"**".equals(extActProcess.getProcessName())) {
			queryWrapper.like("p.process_name",extActProcess.getProcessName());
		}
		if(oConvertUtils.isNotEmpty(extActProcess.getLowAppId()) && !"**".equals(extActProcess.getLowAppId())) {
			queryWrapper.eq("p.low_app_id",extActProcess.getLowAppId());
		}
		if(oConvertUtils.isNotEmpty(extActProcess.getTenantId()) && !"**".equals(extActProcess.getTenantId())) {
			queryWrapper.eq("p.tenant_id",extActProcess.getTenantId());
		}
		// 排序字段只允许字母、数字、下划线和点
		column = oConvertUtils.camelToUnderline(column);
		List<String> orderColumns = Arrays.stream(column.split(",")).filter(c -> c.matches("[A-Za-z0-9_.]+")).collect(Collectors.toList());
		Sort.Direction orderBy = Sort.Direction.valueOf(order.toUpperCase());
		queryWrapper.orderBy(true,orderBy.isAscending(),orderColumns);

		// Returns every match in one list, without paging.
		List<ExtActProcessDTO> ls = extActProcessMapper.listBtProcess(queryWrapper);
		result.setResult(ls);
		return result;
	}


	/**
	 * 查询各个发起类型对应的流程数量
	 * 
	 * @param lowAppId
	 * @return
	 */
	@GetMapping("/countStartTypeNum")
	public Result<List<StartTypeStatisticsDto>> countStartTypes(@RequestParam(name="lowAppId")String lowAppId,HttpServletRequest req){
		Result<List<StartTypeStatisticsDto>> result = new Result<List<StartTypeStatisticsDto>>();
		// Pure delegation; lowAppId is a required parameter, so Spring rejects a request without
		// it before this runs.
		result.setResult(actProcessService.countStartTypeNum(lowAppId));
		return result;
	}

	/**
	 * 新增
	 */
	@AutoLowApp(action = LowAppAopEnum.ADD, bizType = "bpm")
	@PostMapping("/add")
	public Result<ExtActProcess> addProcess(@RequestBody ExtActProcess extActProcess) {
		Result<ExtActProcess> result = new Result<ExtActProcess>();
		try {
			// Any exception from save is logged with its stack trace but reported to the client
			// only as the generic 操作失败 message.
			extActProcessService.save(extActProcess);
			result.success("添加成功！");
		} catch (Exception e) {
			log.error(e.getMessage(),e);
			result.error500("操作失败");
		}
		return result;
	}


	/**
	 * 编辑
	 */
	@PutMapping("/edit")
	public Result<ExtActProcess> editProcess(@RequestBody ExtActProcess extActProcess) {
		Result<ExtActProcess> result = new Result<ExtActProcess>();
		// The lookup turns an unknown id into an explicit error instead of a silent zero-row
		// update. When updateById returns false, the result goes back as constructed, with no
		// success message set.
		ExtActProcess extActProcessEntity = extActProcessService.getById(extActProcess.getId());
		if(extActProcessEntity==null) {
			result.error500("未找到对应实体");
		}
		else {
			boolean ok = extActProcessService.updateById(extActProcess);
			if(ok) {
				result.success("修改成功!");
			}
		}
		
		return result;
	}

	/**
	 * 通过id删除
	 */
	@RequiresPermissions("act:des:process:delete")
	@DeleteMapping("/delete")
	public Result<ExtActProcess> deleteProcess(@RequestParam(name="id",required=true) String id) {
		Result<ExtActProcess> result = new Result<ExtActProcess>();
		ExtActProcess extActProcess = extActProcessService.getById(id);
		if(extActProcess==null) {
			result.error500("未找到对应实体");
		}else {
			try {
				// Removal is left entirely to the service; an exception's message is appended to
				// the error text and its stack printed.
				extActProcessService.deleteProcess(extActProcess);
				result.success("删除成功!");
			}catch(Exception e){
				result.error500("删除失败!"+e.getMessage());
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 批量删除
	 *
	 * @param ids
	 * @return
	 */
	@RequiresPermissions("act:des:process:deleteBatch")
	@DeleteMapping("/deleteBatch")
	public Result<ExtActProcess> deleteProcesses(@RequestParam(name = "ids", required = true) String ids) {
		Result<ExtActProcess> result = new Result<>();
		// A null or blank ids string is rejected; otherwise it is split on commas, so "a,b" passes
		// two ids to the service in one call.
		if (ids == null || "".equals(ids.trim())) {
			result.error500("参数不识别！");
		} else {
			try {
				extActProcessService.deleteProcesses(Arrays.asList(ids.split(",")));
				result.success("批量删除成功!");
			} catch (Exception e) {
				log.error("批量删除流程失败", e);
				result.error500("批量删除流程失败：" + e.getMessage());
			}
		}
		return result;
	}

	/**
	 * 通过id查询
	 */
	@GetMapping("/queryById")
	public Result<ExtActProcess> queryProcessById(@RequestParam(name="id",required=true) String id) {
		Result<ExtActProcess> result = new Result<ExtActProcess>();
		ExtActProcess extActProcess = extActProcessService.getById(id);
		if(extActProcess==null) {
			result.error500("未找到对应实体");
		}else {
			// Success is set explicitly next to the entity; the not-found branch uses error500
			// instead.
			result.setResult(extActProcess);
			result.setSuccess(true);
		}
		return result;
	}

	/**
	 * 部署工作流
	 */
	@RequiresPermissions("act:des:process:deploy")
	@PutMapping("/deployProcess")
	public Result<ExtActProcess> deployProcess(@RequestBody HashMap<String,String> map){
		// The id is read from the JSON body under the key id, not from a query parameter.
		String id = map.get("id");
		Result<ExtActProcess> result = new Result<>();
	    ExtActProcess extActProcessEntity = extActProcessService.getById(id);
	    if(extActProcessEntity==null) {
			result.error500("未找到对应实体");
		}else {
			try {
				extActProcessService.deployProcess(extActProcessEntity);
				result.success("发布成功!");
			}catch(Exception e){
				// Deployment failures are logged with the process id, and the exception message is
				// returned to the client.
				log.error("发布流程失败，流程ID：{}", id, e);
				result.error500("流程发布失败："+e.getMessage());
			}
		}
		return result;
	}


	/**
	 * 批量部署工作流
	 * 
	 * @param batchDeployProcessDTO 批量部署流程DTO
	 * @return 部署结果
	 */
	@RequiresPermissions("act:des:process:deploy")
	@PutMapping("/deployProcessBatch")
	public Result<String> deployProcesses(@RequestBody @Valid BatchDeployProcessDTO batchDeployProcessDTO) {
		try {
			// @Valid enforces the DTO's declared constraints before the ids reach the service; any
			// exception during the batch turns the whole response into an error.
			extActProcessService.deployProcesses(batchDeployProcessDTO.getIds());
			return Result.OK("批量发布成功!");
		} catch (Exception e) {
			log.error("批量发布流程失败", e);
			return Result.error("批量发布流程失败：" + e.getMessage());
		}
	}
	
	/**
	 * 流程部署列表
	 * @param processKey
	 * @return
	 */
	@GetMapping("/processDeploymentList")
	public Result<IPage<ProcessDeploymentInfo>> listProcessDeployments(@RequestParam("processKey") String processKey, HttpServletRequest req) {
		Result<IPage<ProcessDeploymentInfo>> result = new Result<IPage<ProcessDeploymentInfo>>();
		// Each engine definition for the key is one deployed version; for each of them the
		// matching Deployment is fetched with its own query.
		List<ProcessDefinition> processDefinitionList = activitiService.processDefinitionListByProcesskey(processKey); 
		List<ProcessDeploymentInfo> processDeploymentInfoList = new ArrayList<ProcessDeploymentInfo>();
		for (ProcessDefinition processDefinition : processDefinitionList) {
			ProcessDeploymentInfo info = new ProcessDeploymentInfo();
			info.setId(processDefinition.getId());
			info.setDeploymentId(processDefinition.getDeploymentId());
			info.setDiagramResourceName(processDefinition.getDiagramResourceName());
			info.setKey(processDefinition.getKey());
			info.setName(processDefinition.getName());
			info.setResourceName(processDefinition.getResourceName());
			// Suspension is encoded as a string: "1" for active, "0" for suspended.
			String suspensionState="1";
			if(processDefinition.isSuspended()==true) {
				//挂起
				suspensionState="0";
			}
			info.setSuspensionState(suspensionState);
			info.setVersion(processDefinition.getVersion());
			//查询部署表单属性信息
			String deploymentId =  processDefinition.getDeploymentId();
			Deployment deployment = repositoryService.createDeploymentQuery().deploymentId(deploymentId).singleResult();
			// The deployment's category is reported as the publisher, and its deployment time as
			// the publish time.
			info.setPublisher(deployment.getCategory());
			info.setPublisherTime(deployment.getDeploymentTime());
			processDeploymentInfoList.add(info);
		}
        // 按版本号倒序排序
        Collections.sort(processDeploymentInfoList, new Comparator<Object>() {
            // Puts higher versions first: it returns -1 when o1's version is greater and 1
            // otherwise, so versions 1, 3, 2 come out as 3, 2, 1.
            public int compareVersions(ProcessDeploymentInfo o1, ProcessDeploymentInfo o2) {
				if(o1.getVersion()>o2.getVersion()) {
					return -1;
				}else {
					return 1;
				}
            }

            @Override
            public int compare(Object person1, Object person2) {
                // The list holds only ProcessDeploymentInfo objects, so these casts from the raw
                // Comparator<Object> hold.
                return compareVersions((ProcessDeploymentInfo) person1, (ProcessDeploymentInfo) person2);
            }
        });
        // The full list is wrapped in a Page only to match the IPage response type; its paging
        // fields keep the Page defaults.
        IPage list = new Page();
        list.setRecords(processDeploymentInfoList);
		result.setSuccess(true);
		result.setResult(list);
		return result;
	}

	/**
	 * 删除流程部署
	 */
	@DeleteMapping("/deleteDeployment")
	public Result deleteDeployment(@RequestParam(name="ids",required=true)String ids, @RequestParam(name="processKey",required=true)String processKey){

		// ids is a comma list of deployment ids; every one is handled against the single
		// processKey passed in.
		if (oConvertUtils.isNotEmpty(ids)) {
			for (String id : Arrays.asList(ids.split(","))) {
				// Order matters: the engine deployment is deleted before the remaining definitions
				// are queried, so the check below sees the state after this removal.
				actProcessService.deleteDeployment(id);

				// 删除流程部署节点授权ID
				LambdaQueryWrapper<ExtActProcessNodeDeployment> queryWrapperNodeDeployment = new LambdaQueryWrapper<>();
				// Node authorisation rows tied to this deployment id are removed together with it.
				queryWrapperNodeDeployment.eq(ExtActProcessNodeDeployment::getDeploymentId,id);
				extActProcessNodeDeploymentService.remove(queryWrapperNodeDeployment);

				// Trace with ids "d1,d2" as the key's only two deployments: after d1 one
				// definition remains and the status is left alone; after d2 none remain, so the
				// process row found by processKey is set to PROCESS_STATUS_UNDEPLOYED.
				List<ProcessDefinition> processDefinitionList = activitiService.processDefinitionListByProcesskey(processKey);
				if(processDefinitionList != null && processDefinitionList.size() > 0){

				}else{
					LambdaQueryWrapper<ExtActProcess> queryWrapper = new LambdaQueryWrapper<>();
					queryWrapper.eq(ExtActProcess::getProcessKey, processKey);
					// getOne with a single wrapper argument fails when more than one process row
					// shares this key.
					ExtActProcess extActProcessEntity = extActProcessService.getOne(queryWrapper);
					extActProcessEntity.setProcessStatus(ProcessConstants.PROCESS_STATUS_UNDEPLOYED);
					extActProcessService.updateById(extActProcessEntity);
				}
			}
		}

		// The same empty Result is returned whether or not ids held anything.
		return new Result<ExtActProcess>();
	}

	/**
	 * The static SyncUserTask.syncUserFlag acts as a guard shared across requests: while it reads
	 * "1", a second call answers 正在同步中 without starting anything.
	 */
	@PutMapping("/doSyncUser")
	public Result<ExtActProcess> syncUsers(HttpServletRequest request) {
		Result<ExtActProcess> result = new Result<ExtActProcess>();
		try {

			String flag = SyncUserTask.syncUserFlag;
			if(flag != null && "1".equals(flag)) {
				result.success("正在同步中");
			} else {
				// The flag is set before the thread starts, so a request arriving during the sync
				// sees "1".
				SyncUserTask.syncUserFlag = "1";
				// The caller's username, read from the token, is handed to the task.
				String username = JwtUtil.getUserNameByToken(request);
				FutureTask<Boolean> futureTask = new FutureTask<Boolean>(new SyncUserTask(username));
				Thread newThread = new Thread(futureTask);
				newThread.start();
				try {
					// get() blocks this request thread until the task finishes, so the response is
					// sent only after the sync ends; a failure inside the task is only logged
					// here, and the response still reports 同步流程完成.
					Boolean b1 = futureTask.get();
				} catch (Exception e) {
					e.printStackTrace();
					log.error("fail:", e);
				}
				result.success("同步流程完成！");
			}
		} catch (Exception e) {
			log.error("同步流程异常:{}", e.getMessage(), e);
			// The outer handler resets the flag to "0", so an exception raised in this method does
			// not leave later calls reporting a sync in progress.
			SyncUserTask.syncUserFlag = "0";
			result.error500("同步流程异常！");
		}
		return result;
	}

	@PutMapping("/doSyncUserByUserName")
	public Result<ExtActProcess> syncUserByUserName(@RequestBody HashMap<String,String> map){
		String userName = map.get("userName");
		Result<ExtActProcess> result = new Result<>();
		try{
			LoginUser user = sysBaseAPI.getUserByName( userName);
			// When the user's activitiSync equals ACT_SYNC_1, their engine membership is saved
			// from their roles, departments and positions; otherwise the membership stored under
			// the username is deleted.
			if (CommonConstant.ACT_SYNC_1.equals(user.getActivitiSync())) {
				UserInfo userInfo = new UserInfo();
				// UserInfo carries the system user id as uuid and the username as id; the role,
				// department and position lookups all key on uuid.
				userInfo.setUuid(user.getId());
				userInfo.setFirstName(user.getRealname());
				userInfo.setEmail(user.getEmail());
				userInfo.setId(user.getUsername());
				List<String> roleList = extActProcessService.getSysRolesByUserId(userInfo.getUuid());
				List<String> depList = extActProcessService.getSysDepsByUserId(userInfo.getUuid());
				List<String> positionList = extActProcessService.getSysPositionsByUserId(userInfo.getUuid());
				extActProcessService.saveActIdMembership(userInfo,roleList,depList,positionList);
			} else {
				extActProcessService.deleteActIdMembership(userName);
			}
			result.success("同步完成");
		}catch (Exception e){
			e.printStackTrace();
			result.error500("同步异常");
		}
		return result;
	}


	/**
	 * 启动多实例流程
	 * 
	 * @param map
	 * @return
	 */
	@PostMapping("startMutilProcess")
	public Result<String> startMutilProcess(@RequestBody(required = false) HashMap<String,String> map,
											HttpServletRequest request,
											@RequestParam(value = "flowCode", required = false) String flowCode,
											@RequestParam(value = "id", required = false) String id,
											@RequestParam(value = "formUrl", required = false) String formUrl,
											@RequestParam(value = "formUrlMobile", required = false) String formUrlMobile,
											@RequestParam(value = "username", required = false) String username,
											@RequestParam(value = "jsonData", required = false) String jsonData) {

		// The body is optional, so a missing one becomes an empty map and each field then comes
		// from its request parameter alone.
		if (map == null) {
			map = new HashMap<>();
		}
		// 表单参数优先，JSON其次
		flowCode = oConvertUtils.isNotEmpty(flowCode) ? flowCode : map.get("flowCode");
		id = oConvertUtils.isNotEmpty(id) ? id : map.get("id");
		formUrl = oConvertUtils.isNotEmpty(formUrl) ?  formUrl: map.get("formUrl");
		formUrlMobile = oConvertUtils.isNotEmpty(formUrlMobile) ? formUrlMobile : map.get("formUrlMobile");
		username = oConvertUtils.isNotEmpty(username) ? username : map.get("username");

		// A given username must equal the token's user, so a caller can start a process only under
		// their own name; an empty one defaults to the token user.
		String loginUsername = JwtUtil.getUserNameByToken(request);
		if(oConvertUtils.isEmpty(username)) {
			username = loginUsername;
		} else if (!username.equals(loginUsername)) {
			return Result.error("无权以其他用户身份启动流程");
		}
		return extActProcessService.startMutilProcessReturnResult(flowCode, id, formUrl,formUrlMobile, jsonData,username);
	}


	/**
	 * 启动多实例流程-保存草稿
	 * 
	 * @param map
	 * @return
	 */
	@PostMapping("saveMutilProcessDraft")
	public Result<String> saveMutilProcessDraft(@RequestBody(required = false) HashMap<String,String> map,
												HttpServletRequest request,
												@RequestParam(value = "flowCode", required = false) String flowCode,
												@RequestParam(value = "id", required = false) String id,
												@RequestParam(value = "formUrl", required = false) String formUrl,
												@RequestParam(value = "formUrlMobile", required = false) String formUrlMobile,
												@RequestParam(value = "username", required = false) String username,
												@RequestParam(value = "jsonData", required = false) String jsonData) {
		// Same parameter merging and username check as startMutilProcess; jsonData is accepted but
		// not passed to the draft save.
		if (map == null) {
			map = new HashMap<>();
		}
		// 表单参数优先，JSON其次
		flowCode = oConvertUtils.isNotEmpty(flowCode) ? flowCode : map.get("flowCode");
		id = oConvertUtils.isNotEmpty(id) ? id : map.get("id");
		formUrl = oConvertUtils.isNotEmpty(formUrl) ?  formUrl: map.get("formUrl");
		formUrlMobile = oConvertUtils.isNotEmpty(formUrlMobile) ? formUrlMobile : map.get("formUrlMobile");
		username = oConvertUtils.isNotEmpty(username) ? username : map.get("username");
		String loginUsername = JwtUtil.getUserNameByToken(request);
		if(oConvertUtils.isEmpty(username)) {
			username = loginUsername;
		} else if (!username.equals(loginUsername)) {
			return Result.error("无权以其他用户身份启动流程");
		}
		return extActProcessService.saveMutilProcessDraftReturnResult(flowCode, id, formUrl,formUrlMobile, username);
	}

	/**
	 * 启动表单多实例流程
	 * 
	 * @param map
	 * @return
	 */
	@PostMapping("startDesFormMutilProcess")
	public Result<String> startDesFormMutilProcess(@RequestBody(required = false) HashMap<String,String> map,
												   HttpServletRequest request,
												   @RequestParam(value = "flowCode", required = false) String flowCode,
												   @RequestParam(value = "id", required = false) String id,
												   @RequestParam(value = "formUrl", required = false) String formUrl,
												   @RequestParam(value = "formUrlMobile", required = false) String formUrlMobile,
												   @RequestParam(value = "username", required = false) String username,
												   @RequestParam(value = "jsonData", required = false) String jsonData) {
		if (map == null) {
			map = new HashMap<>();
		}
		// 表单参数优先，JSON其次
		flowCode = oConvertUtils.isNotEmpty(flowCode) ? flowCode : map.get("flowCode");
		id = oConvertUtils.isNotEmpty(id) ? id : map.get("id");
		formUrl = oConvertUtils.isNotEmpty(formUrl) ?  formUrl: map.get("formUrl");
		formUrlMobile = oConvertUtils.isNotEmpty(formUrlMobile) ? formUrlMobile : map.get("formUrlMobile");
		// Unlike startMutilProcess, jsonData here also falls back to the body map.
		jsonData = oConvertUtils.isNotEmpty(jsonData) ? jsonData : map.get("jsonData");
		username = oConvertUtils.isNotEmpty(username) ? username : map.get("username");
		String loginUsername = JwtUtil.getUserNameByToken(request);
		if(oConvertUtils.isEmpty(username)) {
			username = loginUsername;
		} else if (!username.equals(loginUsername)) {
			return Result.error("无权以其他用户身份启动流程");
		}
		return extActProcessService.startDesFormMutilProcessReturnResult(flowCode, id, formUrl, formUrlMobile, jsonData, username);
	}

	/**
	 * 根据低代码应用ID批量删除流程
	 *
	 * @param appId 低代码应用ID
	 * @return 删除结果
	 */
	@PostMapping("batchDeleteProcessByAppId")
	public Result<String> batchDeleteProcessByAppId(@RequestParam(value = "appId", required = true) String appId) {
		try {
			// Errors from the API become an error result carrying the exception message; nothing
			// is logged here.
			bpmBaseExtApi.batchDeleteProcessByAppId(appId);
		} catch (Exception e) {
			return Result.error("批量删除流程异常！" + e.getMessage());

		}
		return Result.OK("批量删除流程成功");
	}

	/**
	 * 根据低代码应用ID批量关闭流程
	 *
	 * @param appId 低代码应用ID
	 * @return 关闭结果
	 */
	@PostMapping("batchCloseProcessByAppId")
	public Result<String> batchCloseProcessByAppId(@RequestParam(value = "appId", required = true) String appId) {
		try {
			// Same error handling as the batch delete: the exception message goes into the result,
			// and nothing is logged.
			bpmBaseExtApi.batchCloseProcessByAppId(appId);
		} catch (Exception e) {
			return Result.error("批量关闭流程异常！" + e.getMessage());

		}
		return Result.OK("批量关闭流程成功");
	}

	/**
	 * 根据低代码应用ID批量激活流程
	 *
	 * @param appId 低代码应用ID
	 * @return 激活结果
	 */
	@PostMapping("batchActivateProcessByAppId")
	public Result<String> batchActivateProcessByAppId(@RequestParam(value = "appId", required = true) String appId) {
		try {
			// Same error handling as the batch delete and close endpoints.
			bpmBaseExtApi.batchActivateProcessByAppId(appId);
		} catch (Exception e) {
			return Result.error("批量激活流程异常！" + e.getMessage());

		}
		return Result.OK("批量激活流程成功");
	}

	/**
	 * 流程复制
	 */
	@ResponseBody
	@RequestMapping("copyProcess")
	public Result<Object> copyProcess(@RequestParam(name="id",required=true) String id, HttpServletRequest request, HttpServletResponse response) {

		// The source row is loaded and then changed in place into the copy; the id parameter keeps
		// the source id for the node and form lookups below.
		ExtActProcess extActProcessEntity = extActProcessService.getById(id);

		String copySeparate = "_Copy";
		// Key and name each call currentTimeMillis separately, so their numeric suffixes can
		// differ.
		String newProcessKey = FlowExpressionUtils.cutAfter(extActProcessEntity.getProcessKey(),copySeparate) + copySeparate + System.currentTimeMillis();
		String newProcessName = FlowExpressionUtils.cutAfter(extActProcessEntity.getProcessName(),copySeparate) + copySeparate + System.currentTimeMillis();

		// The stored XML bytes are decoded as UTF-8 and renamed by plain text replacement: every
		// occurrence of the old key, then of the old name, is rewritten anywhere in the document,
		// not only in the process element.
		String bpmxml = new String(extActProcessEntity.getProcessXml(), StandardCharsets.UTF_8);
		// 字符替换流程ID
		bpmxml = bpmxml.replace(extActProcessEntity.getProcessKey(), newProcessKey);
		// 字符替换流程名称
		bpmxml = bpmxml.replace(extActProcessEntity.getProcessName(), newProcessName);
		// Clearing the id makes save insert a new row; MyBatis-Plus writes the generated id back
		// into the entity, and the node and form copies use it as their processId.
		extActProcessEntity.setId(null);
		extActProcessEntity.setProcessKey(newProcessKey);
		extActProcessEntity.setProcessName(newProcessName);
		extActProcessEntity.setProcessXml(bpmxml.getBytes(StandardCharsets.UTF_8));
		// The copy starts undeployed, with no creator and a fresh create time, whatever state the
		// source was in.
		extActProcessEntity.setProcessStatus(ProcessConstants.PROCESS_STATUS_UNDEPLOYED);
		extActProcessEntity.setCreateBy(null);
		extActProcessEntity.setCreateTime(new Date());
		extActProcessService.save(extActProcessEntity);

		LambdaQueryWrapper<ExtActProcessNode> queryWrapper = new LambdaQueryWrapper<>();
		// Nodes are found under the source id; each is reinserted as a new row under the copy,
		// with its form edit status reset to "0" and both view settings cleared.
		queryWrapper.eq(ExtActProcessNode::getProcessId, id);
		List<ExtActProcessNode> listNodes = extActProcessNodeService.list(queryWrapper);
		for (ExtActProcessNode node : listNodes) {
			node.setId(null);
			node.setFormEditStatus("0");
			node.setModelAndView(null);
			node.setModelAndViewMobile(null);
			node.setProcessId(extActProcessEntity.getId());
			extActProcessNodeService.save(node);
		}

		//流程表单复制
		if (ProcessConstants.START_TYPE_DES_FORM.equals(extActProcessEntity.getStartType())) {
			LambdaQueryWrapper<ExtActProcessForm> extActProcessFormLambdaQueryWrapper = new LambdaQueryWrapper<>();
			extActProcessFormLambdaQueryWrapper.eq(ExtActProcessForm::getProcessId, id);
			// getOne here expects at most one form row per process.
			ExtActProcessForm extActProcessForm = extActProcessFormService.getOne(extActProcessFormLambdaQueryWrapper);
			if (extActProcessForm != null) {
				//当存在表单相关信息时
				extActProcessForm.setId(null);
				String relationCode = extActProcessForm.getFormTableName() + "_" + extActProcessEntity.getId();
				extActProcessForm.setRelationCode(relationCode);
				extActProcessForm.setProcessId(extActProcessEntity.getId());
				extActProcessFormService.save(extActProcessForm);
			}
		}

		return Result.ok("流程复制成功！");
	}

	/**
	 * 流程导入
	 */
	@RequiresPermissions("act:des:process:upload")
	@ResponseBody
	@RequestMapping("uploadProcess")
	public Result<?> uploadProcess(HttpServletRequest request,HttpServletResponse response){

		// 获取上传文件对象
		MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
		// The request is cast to multipart without a check. Every uploaded file is applied to the
		// same process named by the id parameter, so with several files the last one read is what
		// stays stored.
		Map<String, MultipartFile> files = multipartRequest.getFileMap();
		List<String> messages =new ArrayList<>();
		for (Map.Entry<String, MultipartFile> entry : files.entrySet()) {  
			MultipartFile file = entry.getValue();
			String fileName = file.getOriginalFilename();	
			//获取文件流
			try {
				InputStream fileInputStream  = file.getInputStream();
				String id = request.getParameter("id");
				ExtActProcess extActProcess = extActProcessService.getById(id);
				// readStream joins lines without separators, so the stored XML loses its line
				// breaks.
				String bpmxml = readStream(fileInputStream);
				// A file counts as XML only if it contains "<?xml" somewhere; otherwise the import
				// stops with a format error, and files already processed stay saved.
				if(bpmxml.indexOf("<?xml")!=-1 ) {
					// The first bpmn2:process id attribute is overwritten with this process's key,
					// so the engine key stays tied to the existing record whatever id the imported
					// file used; the pattern only matches the bpmn2 prefix.
					String processId = "bpmn2:process\\s+id=\".*?\"";
					String newProcessId = "bpmn2:process id=\"" + extActProcess.getProcessKey() + "\"";
					bpmxml = bpmxml.replaceFirst(processId,newProcessId);
					extActProcess.setProcessXml(bpmxml.getBytes(StandardCharsets.UTF_8));
					extActProcessService.updateById(extActProcess);
					LambdaQueryWrapper<ExtActProcessNode> queryWrapper = new LambdaQueryWrapper<>();
					queryWrapper.eq(ExtActProcessNode::getProcessId, id);
					// The process's existing node rows are deleted after the new XML has been
					// saved.
					extActProcessNodeService.remove(queryWrapper);
				}else {
					return Result.error("流程导入失败：文件格式错误！");
				}
			}catch(Exception e) {
				// Any failure stops the loop at once and returns the exception text.
				log.error("错误信息:"+"在部署过程中,文件输入流异常"+e.toString());
				return Result.error("流程导入失败："+e.toString());
			}  
		}
		return  Result.ok("流程导入成功!");
	}

	String readStream(InputStream is) throws IOException {  
	    // Decodes as UTF-8 and appends each line with its terminator removed; for example "a\nb"
	    // becomes "ab".
	    BufferedReader in = new BufferedReader(new InputStreamReader(is,StandardCharsets.UTF_8));  
	    StringBuffer buffer = new StringBuffer();  
	    String line = "";  
	    while ((line = in.readLine()) != null){  
	      buffer.append(line);  
	    }  
	    return buffer.toString();  
	}

	/**
	 * 根据流程ID获取所有监控用户ID
	 * @param processId 流程ID
	 * @return 监控用户ID列表
	 */
	@GetMapping("/getMonitorUserIdsByProcessId")
	public Result<List<String>> getMonitorUserIds(@RequestParam("processId") String processId) {
		Result<List<String>> result = new Result<>();
		
		try {
			LambdaQueryWrapper<ExtActProcessMonitorUser> queryWrapper = new LambdaQueryWrapper<>();
			queryWrapper.eq(ExtActProcessMonitorUser::getProcessId, processId);
			
			List<ExtActProcessMonitorUser> list = extActProcessMonitorUserService.list(queryWrapper);
			// Only the user ids of the process's monitor rows are returned; a process with none
			// gives an empty list.
			List<String> userIds = list.stream().map(ExtActProcessMonitorUser::getUserId).collect(Collectors.toList());
			
			result.setResult(userIds);
		} catch (Exception e) {
			result.error500("查询失败："+e.getMessage());
		}
		
		return result;
	}

	@RequestMapping("/saveMonitorUser")
	public Result<ExtActProcessMonitorUser> saveMonitorUser(@RequestBody ProcessMonitorUserDTO monitorUser){
		Result<ExtActProcessMonitorUser> result = new Result<>();
		try {
			List<String> monitorUserIds = monitorUser.getMonitorUserIds();
			// Save replaces rather than merges: every monitor row of the process is deleted first,
			// then one row per given user id is batch-inserted. A null or empty list therefore
			// just clears the monitors, and duplicate ids produce duplicate rows.
			LambdaQueryWrapper<ExtActProcessMonitorUser> queryWrapper = new LambdaQueryWrapper<>();
			queryWrapper.eq(ExtActProcessMonitorUser::getProcessId,monitorUser.getProcessId());
			extActProcessMonitorUserService.remove(queryWrapper);

			if(monitorUserIds != null && !monitorUserIds.isEmpty()){
				// 使用Java 8的Stream来将List<String>转换为List<ExtActProcessMonitorUser>
				List<ExtActProcessMonitorUser> monitorUsers = monitorUserIds.stream()
						.map(userId -> new ExtActProcessMonitorUser(monitorUser.getProcessId(), userId))
						.collect(Collectors.toList());

				extActProcessMonitorUserService.saveBatch(monitorUsers);
			}
			result.success("保存成功！");
		} catch (Exception e) {
			result.error500("保存失败："+e.getMessage());
		}
		return result;
	}

	/**
	 * 根据流程ID删除监控用户
	 *
	 * @param processId 流程ID
	 * @return 操作结果
	 */
	@RequestMapping("/deleteMonitorUserByProcessId")
	public Result<?> deleteMonitorUserByProcessId(@RequestParam("processId") String processId) {
		Result<?> result = new Result<>();
		try {
			LambdaQueryWrapper<ExtActProcessMonitorUser> queryWrapper = new LambdaQueryWrapper<>();
			queryWrapper.eq(ExtActProcessMonitorUser::getProcessId, processId);
			// Removes every monitor row of the process; removing none still reports success.
			extActProcessMonitorUserService.remove(queryWrapper);
			result.success("删除成功！");
		} catch (Exception e) {
			result.error500("删除失败：" + e.getMessage());
		}
		return result;
	}

	/**
	 * 发送流程信号
	 * <p>
	 * 该接口用于向Flowable流程发送信号，让等待信号的流程继续执行
	 * 支持发送到单个流程实例或全局广播
	 *
	 * @param signalRequest 信号请求对象
	 * @return 发送结果
	 */
	@Operation(summary = "发送流程信号", description = "向 Flowable 流程发送信号，让流程继续下一步")
	@PostMapping(value = "/sendSignal")
	public Result<String> sendSignal(@RequestBody SignalRequestDTO signalRequest) {
		Result<String> result = new Result<>();
		log.info("接收到信号发送请求: {}", signalRequest);

		try {
			// 验证必要参数
			if (oConvertUtils.isEmpty(signalRequest.getSignalName())) {
				return Result.error("信号名称不能为空");
			}
			if (oConvertUtils.isNotEmpty(signalRequest.getSignalName()) && oConvertUtils.isEmpty(signalRequest.getProcessInstanceId()) && oConvertUtils.isEmpty(signalRequest.getExecutionId())) {
				// 全局信号广播（未指定流程实例ID和执行ID时）
				runtimeService.signalEventReceived(signalRequest.getSignalName(), signalRequest.getVariables());
				result.success("全局信号发送成功");
			}
			// 发送到特定流程实例
			else if( oConvertUtils.isNotEmpty(signalRequest.getProcessInstanceId())){
				
				// 查询流程实例的执行信息
				String executionId = null;
				// Only executions of this instance that hold a subscription for the signal name
				// are candidates; the first one in the returned list is signalled, so when several
				// wait, one call reaches just one of them.
				List<Execution> executions = runtimeService.createExecutionQuery()
						.processInstanceId(signalRequest.getProcessInstanceId())
						.signalEventSubscriptionName(signalRequest.getSignalName())
						.list();
				log.info("查询到的等待信号的执行列表: {}", executions);

				if (!CollectionUtils.isEmpty(executions)) {
					executionId = executions.get(0).getId();
				}
				
				log.info("使用的执行ID: {}", executionId);
				if(oConvertUtils.isEmpty(executionId)){
					// No subscribed execution means the instance is not waiting for this signal,
					// and the caller gets an error without anything being sent.
					return Result.error("流程实例当前并不在等待该信号");
				}
				runtimeService.signalEventReceived(signalRequest.getSignalName(), executionId, signalRequest.getVariables());
				result.success("流程实例信号发送成功");
			}else if(oConvertUtils.isNotEmpty(signalRequest.getExecutionId())){
				// 发送到特定执行实例
				runtimeService.signalEventReceived(signalRequest.getSignalName(), signalRequest.getExecutionId(), signalRequest.getVariables());
				result.success("执行实例信号发送成功");
			}
			// Reached after every branch that did not return early, including the global
			// broadcast.
			log.info("信号发送成功: {}", signalRequest.getSignalName());

		} catch (Exception e) {
			log.error("发送信号失败", e);
			result.error500("发送信号失败: " + e.getMessage());
		}

		return result;
	}

	/**
	 * 查询等待特定信号的流程实例
	 *
	 * @param signalName 信号名称
	 * @return 等待信号的流程实例列表
	 */
	@Operation(summary = "查询等待信号的流程实例", description = "查询等待指定信号的流程实例列表")
	@GetMapping("/getWaitingSignalInstances")
	public Result<List<Map<String, Object>>> getWaitingSignalInstances(@RequestParam("signalName") String signalName) {
		Result<List<Map<String, Object>>> result = new Result<>();

		try {
			// 查询等待信号的执行实例
			List<Execution> executions = runtimeService.createExecutionQuery()
					.signalEventSubscriptionName(signalName)
					.list();

			// 构建返回的流程实例信息
			List<Map<String, Object>> instanceList = executions.stream()
					.map(execution -> {
						Map<String, Object> instance = new HashMap<>();
						instance.put("executionId", execution.getId());
						instance.put("processInstanceId", execution.getProcessInstanceId());
						instance.put("activityId", execution.getActivityId());
						return instance;
					})
					.collect(Collectors.toList());

			result.setResult(instanceList);
			result.success("查询成功");

		} catch (Exception e) {
			log.error("查询等待信号的流程实例失败", e);
			result.error500("查询失败: " + e.getMessage());
		}

		return result;
	}

}
