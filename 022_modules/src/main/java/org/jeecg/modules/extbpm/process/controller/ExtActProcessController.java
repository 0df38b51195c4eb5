/*
 * Serves the REST endpoints under /act/process/extActProcess that manage workflow process
 * definitions stored as ExtActProcess rows, and drives the Flowable engine behind them. Query
 * handlers turn request fields into MyBatis-Plus wrappers. For most filters an empty value or '**'
 * means no condition, and when system tenant control is on, the tenant and low-app ids are filled
 * in from the request context. Write handlers delegate to the process, node, form, node-deployment
 * and monitor-user services, while deployment listing and signal handling call RepositoryService
 * and RuntimeService directly. The only shared mutable state the handlers touch is the static flag
 * that the user-sync endpoint reads and sets.
 */
package org.jeecg.modules.extbpm.process.controller;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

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
import org.jeecg.common.miniflow.ISignalProcessStartApi;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.SqlInjectionUtil;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.config.mybatis.MybatisPlusSaasConfig;
import org.jeecg.modules.bpm.dto.StartTypeStatisticsDto;
import org.jeecg.modules.bpm.service.ActivitiService;
import org.jeecg.modules.bpm.service.impl.ActProcessService;
import org.jeecg.modules.bpm.util.BpmTitleUtil;
import org.jeecg.modules.extbpm.process.common.BpmConstants;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessForm;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessMonitorUser;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNode;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNodeDeployment;
import org.jeecg.modules.extbpm.process.mapper.ExtActProcessMapper;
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
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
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
 * Every handler returns the project's Result wrapper, and many of them catch their own exceptions
 * and turn them into Result errors instead of letting them propagate.
 */
@Slf4j
@Tag(name="流程服务-流程定义")
@RestController("extActProcessController")
@RequestMapping("/act/process/extActProcess")
public class ExtActProcessController {

    /**
     * Main service for ExtActProcess rows, used for paging, insert, update, delete, deployment,
     * copying and identity-membership sync.
     */
    @Autowired
    private IExtActProcessService extActProcessService;

    /**
     * Holds the process-to-user pairs that the three monitor-user endpoints read, replace and
     * clear.
     */
    @Autowired
    private IExtActProcessMonitorUserService extActProcessMonitorUserService;

    @Lazy
    @Autowired
    private ActivitiService activitiService;
    /**
     * Engine repository, queried once per definition in listProcessDeployments to read the
     * deployment's category and deployment time.
     */
    @Autowired
    private RepositoryService repositoryService;
    /**
     * Node rows are copied in copyProcess and removed in uploadProcess when a new XML replaces the
     * model.
     */
    @Autowired
    private IExtActProcessNodeService extActProcessNodeService;

    @Autowired
    private IExtActProcessFormService extActProcessFormService;

    @Autowired
    private ActProcessService actProcessService;

    /**
     * Lazy proxy that carries out the appId-wide delete, close and activate operations.
     */
    @Lazy
    @Autowired
    private IBpmBaseExtApi bpmBaseExtApi;
    /**
     * Rows linking nodes to deployments; deleteDeployments removes the rows of each deployment id
     * it is given.
     */
    @Autowired
    private IExtActProcessNodeDeploymentService extActProcessNodeDeploymentService;

    /**
     * Lazy proxy, used only to load a LoginUser by username in syncUserByUserName.
     */
    @Lazy
    @Autowired
    private ISysBaseAPI sysBaseAPI;

    // 流程启动API
    @Lazy
    @Autowired
    private ISignalProcessStartApi signalProcessStartApi;

    /**
     * Used directly by listBtProcesses, whose mapper query receives the p.-prefixed wrapper built
     * there.
     */
    @Autowired
    private ExtActProcessMapper extActProcessMapper;

    /**
     * Engine runtime service, used to deliver signals and to find executions subscribed to a
     * signal.
     */
    @Autowired
    private RuntimeService runtimeService;

    /*---------------------------------Begin 流程定义-列表查询--------------------------------*/
    @GetMapping("/list")
    public Result<IPage<ExtActProcessDTO>> pageProcessDtos(ExtActProcess extActProcess,
                                                           @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                           @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                           @RequestParam(name = "column", required = false, defaultValue = "create_time") String column,
                                                           @RequestParam(name = "order", required = false, defaultValue = "desc") String order, HttpServletRequest req) {
        // Pages process definitions as DTOs. Start type, open status, type, key, name, low-app and
        // tenant become conditions only when they are set. flowCode, processDesginType and
        // formTableName are passed raw to getPageExtActProcess, which decides how to apply them.
        Result<IPage<ExtActProcessDTO>> result = new Result<IPage<ExtActProcessDTO>>();
        //=========流程表单选择器支持============
        String flowCode = req.getParameter("flowCode");
        String processDesginType = req.getParameter("processDesginType");
        String formTableName = req.getParameter("formTableName");

        QueryWrapper<ExtActProcess> queryWrapper = new QueryWrapper<ExtActProcess>();

        //获取系统租户
        if (MybatisPlusSaasConfig.OPEN_SYSTEM_TENANT_CONTROL) {
            // With tenant control on, a missing tenantId falls back to the current TenantContext
            // tenant converted to an int, with -1 as the default when that gives no number. The
            // tenant condition below is therefore added in this mode.
            if (extActProcess.getTenantId() == null) {
                extActProcess.setTenantId(oConvertUtils.getInt(TenantContext.getTenant(), -1));
            }
            //判断是否有子应用前缀
            if (oConvertUtils.isEmpty(extActProcess.getLowAppId())) {
                // The low-app id is taken from the request through TokenUtils only when the caller
                // sent none. An empty result leaves the field unset, and the low-app condition is
                // then skipped.
                String lowAppId = TokenUtils.getLowAppIdByRequest(req);
                if (oConvertUtils.isNotEmpty(lowAppId)) {
                    extActProcess.setLowAppId(lowAppId);
                }
            }
        }

        // '**' works as an 'all' marker: a value equal to it, like an empty one, adds no
        // condition. The p. prefix on these columns has to match the process table's alias in the
        // mapper SQL that receives this wrapper.
        if (oConvertUtils.isNotEmpty(extActProcess.getStartType()) && !"**".equals(extActProcess.getStartType())) {
            queryWrapper.eq("p.start_type", extActProcess.getStartType());
        }
        if (extActProcess.getOpenStatus() != null) {
            queryWrapper.eq("p.open_status", extActProcess.getOpenStatus());
        }
        if (oConvertUtils.isNotEmpty(extActProcess.getProcessType()) && !"**".equals(extActProcess.getProcessType())) {
            queryWrapper.eq("p.process_type", extActProcess.getProcessType());
        }

        // Key and name use like, so a partial value such as 'leave' matches any key containing it;
        // the other fields use exact eq.
        if (oConvertUtils.isNotEmpty(extActProcess.getProcessKey()) && !"**".equals(extActProcess.getProcessKey())) {
            queryWrapper.like("p.process_key", extActProcess.getProcessKey());
        }

        if (oConvertUtils.isNotEmpty(extActProcess.getProcessName()) && !"**".equals(extActProcess.getProcessName())) {
            queryWrapper.like("p.process_name", extActProcess.getProcessName());
        }

        if (oConvertUtils.isNotEmpty(extActProcess.getLowAppId()) && !"**".equals(extActProcess.getLowAppId())) {
            queryWrapper.eq("p.low_app_id", extActProcess.getLowAppId());
        }
        if (oConvertUtils.isNotEmpty(extActProcess.getTenantId()) && !"**".equals(extActProcess.getTenantId())) {
            queryWrapper.eq("p.tenant_id", extActProcess.getTenantId());
        }

        //多列排序
        List<String> orders = Arrays.asList(oConvertUtils.camelToUnderline(SqlInjectionUtil.getSqlInjectSortField(column)).split(","));
        // order must be asc or desc in any letter case. Sort.Direction.valueOf throws
        // IllegalArgumentException for any other value, before a query runs.
        queryWrapper.orderBy(true, Sort.Direction.valueOf(order.toUpperCase()).isAscending(), orders);
        // MyBatis-Plus pages start at 1, so pageNo 2 with pageSize 10 asks for rows 11 to 20.
        Page<ExtActProcessDTO> page = new Page<ExtActProcessDTO>(pageNo, pageSize);

        IPage<ExtActProcessDTO> ipage = extActProcessService.getPageExtActProcess(page, processDesginType, flowCode, formTableName, queryWrapper);
        result.setResult(ipage);
        return result;
    }
    /*---------------------------------End 流程定义-列表查询--------------------------------*/


    /*---------------------------------Begin 流程定义-列表查询--------------------------------*/
    @GetMapping("/listProcess")
    public Result<IPage<ExtActProcess>> pageProcesses(ExtActProcess extActProcess,
                                                      @RequestParam(name = "pageNo", defaultValue = "1") Integer pageNo,
                                                      @RequestParam(name = "pageSize", defaultValue = "10") Integer pageSize,
                                                      @RequestParam(name = "column", required = false, defaultValue = "create_time") String column,
                                                      @RequestParam(name = "order", required = false, defaultValue = "desc") String order, HttpServletRequest req) {
        // Pages plain ExtActProcess rows straight from the table through the service's page(), so
        // column names carry no prefix. Unlike /list, flowCode and formTableName are resolved here
        // through ExtActProcessForm rows, and processDesginType becomes a null test on
        // process_json.
        Result<IPage<ExtActProcess>> result = new Result<IPage<ExtActProcess>>();
        //=========流程表单选择器支持============
        String processDesginType = req.getParameter("processDesginType");
        QueryWrapper<ExtActProcess> queryWrapper = new QueryWrapper<ExtActProcess>();

        //获取系统租户
        if (MybatisPlusSaasConfig.OPEN_SYSTEM_TENANT_CONTROL) {
            // Tenant and low-app defaults are filled in the same way as in /list.
            if (extActProcess.getTenantId() == null) {
                extActProcess.setTenantId(oConvertUtils.getInt(TenantContext.getTenant(), -1));
            }
            //判断是否有子应用前缀
            if (oConvertUtils.isEmpty(extActProcess.getLowAppId())) {
                String lowAppId = TokenUtils.getLowAppIdByRequest(req);
                if (oConvertUtils.isNotEmpty(lowAppId)) {
                    extActProcess.setLowAppId(lowAppId);
                }
            }
        }

        if (oConvertUtils.isNotEmpty(extActProcess.getStartType()) && !"**".equals(extActProcess.getStartType())) {
            queryWrapper.eq("start_type", extActProcess.getStartType());
        }

        // 根据表名、流程编码查找
        String flowCode = req.getParameter("flowCode");
        String formTableName = req.getParameter("formTableName");
        // 关联查询
        if (oConvertUtils.isNotEmpty(flowCode) || oConvertUtils.isNotEmpty(formTableName)) {
            List<String> processIds;
            List<ExtActProcessForm> extActProcessForms;
            LambdaQueryWrapper<ExtActProcessForm> warpper = new LambdaQueryWrapper<>();
            if (oConvertUtils.isNotEmpty(flowCode)) {
                warpper.like(ExtActProcessForm::getRelationCode, flowCode);
            }

            if (oConvertUtils.isNotEmpty(formTableName)) {
                warpper.eq(ExtActProcessForm::getFormTableName, formTableName);
            }

            extActProcessForms = extActProcessFormService.list(warpper);
            // When no form matches, the id still has to be constrained, or the filter would vanish
            // and every process would come back. IN with a single empty-string id matches only
            // rows whose id is empty.
            if (extActProcessForms == null || extActProcessForms.size() <= 0) {
                queryWrapper.in("id", "");
            } else {
                // If two forms point at the same process, the id only repeats inside IN, which
                // does not duplicate rows in the result.
                processIds = extActProcessForms.stream().map(ExtActProcessForm::getProcessId).collect(Collectors.toList());
                queryWrapper.in("id", processIds);
            }
        }

        if (extActProcess.getOpenStatus() != null) {
            queryWrapper.eq("open_status", extActProcess.getOpenStatus());
        }
        if (oConvertUtils.isNotEmpty(extActProcess.getProcessType()) && !"**".equals(extActProcess.getProcessType())) {
            queryWrapper.eq("process_type", extActProcess.getProcessType());
        }

        if (oConvertUtils.isNotEmpty(extActProcess.getProcessKey()) && !"**".equals(extActProcess.getProcessKey())) {
            queryWrapper.like("process_key", extActProcess.getProcessKey());
        }

        if (oConvertUtils.isNotEmpty(extActProcess.getProcessName()) && !"**".equals(extActProcess.getProcessName())) {
            queryWrapper.like("process_name", extActProcess.getProcessName());
        }

        if (oConvertUtils.isNotEmpty(extActProcess.getLowAppId()) && !"**".equals(extActProcess.getLowAppId())) {
            queryWrapper.eq("low_app_id", extActProcess.getLowAppId());
        }
        if (oConvertUtils.isNotEmpty(extActProcess.getTenantId()) && !"**".equals(extActProcess.getTenantId())) {
            queryWrapper.eq("tenant_id", extActProcess.getTenantId());
        }

        // 微流程过滤
        if (oConvertUtils.isNotEmpty(processDesginType)) {
            // 'default' keeps processes without process_json and 'mini' keeps those that have it;
            // any other value adds no condition.
            if ("default".equals(processDesginType)) {
                queryWrapper.isNull("process_json");
            } else if ("mini".equals(processDesginType)) {
                queryWrapper.isNotNull("process_json");
            }
        }

        //多列排序
        List<String> orders = Arrays.asList(oConvertUtils.camelToUnderline(SqlInjectionUtil.getSqlInjectSortField(column)).split(","));
        // Sorting and paging follow the same rules as in /list, including the asc/desc requirement
        // on order.
        queryWrapper.orderBy(true, Sort.Direction.valueOf(order.toUpperCase()).isAscending(), orders);
        Page<ExtActProcess> page = new Page<ExtActProcess>(pageNo, pageSize);
        IPage<ExtActProcess> list = extActProcessService.page(page, queryWrapper);

        result.setResult(list);
        return result;

    }
    /*---------------------------------End 流程定义-列表查询--------------------------------*/


    /*---------------------------------Begin Bt流程定义-列表查询--------------------------------*/
    @GetMapping("/listBtProcess")
    public Result<List<ExtActProcessDTO>> listBtProcesses(ExtActProcess extActProcess,
                                                          @RequestParam(name = "column", required = false, defaultValue = "create_time") String column,
                                                          @RequestParam(name = "order", required = false, defaultValue = "desc") String order, HttpServletRequest req) {
        // Returns the enabled processes started by a button event, without paging. start_type and
        // open_status are fixed to buttonEvent and 1, so the request's startType and openStatus
        // are ignored. The other filters and the tenant defaults work as in /list, and the
        // p.-prefixed wrapper goes to the mapper's listBtProcess query.
        Result<List<ExtActProcessDTO>> result = new Result<List<ExtActProcessDTO>>();

        QueryWrapper<ExtActProcess> queryWrapper = new QueryWrapper<ExtActProcess>();
        //获取系统租户
        if (MybatisPlusSaasConfig.OPEN_SYSTEM_TENANT_CONTROL) {
            if (extActProcess.getTenantId() == null) {
                extActProcess.setTenantId(oConvertUtils.getInt(TenantContext.getTenant(), -1));
            }
            //判断是否有子应用前缀
            if (oConvertUtils.isEmpty(extActProcess.getLowAppId())) {
                String lowAppId = TokenUtils.getLowAppIdByRequest(req);
                if (oConvertUtils.isNotEmpty(lowAppId)) {
                    extActProcess.setLowAppId(lowAppId);
                }
            }
        }

        queryWrapper.eq("p.start_type", "buttonEvent");
        queryWrapper.eq("p.open_status", 1);

        if (oConvertUtils.isNotEmpty(extActProcess.getProcessType()) && !"**".equals(extActProcess.getProcessType())) {
            queryWrapper.eq("p.process_type", extActProcess.getProcessType());
        }

        if (oConvertUtils.isNotEmpty(extActProcess.getProcessKey()) && !"**".equals(extActProcess.getProcessKey())) {
            queryWrapper.like("p.process_key", extActProcess.getProcessKey());
        }

        if (oConvertUtils.isNotEmpty(extActProcess.getProcessName()) && !"**".equals(extActProcess.getProcessName())) {
            queryWrapper.like("p.process_name", extActProcess.getProcessName());
        }

        if (oConvertUtils.isNotEmpty(extActProcess.getLowAppId()) && !"**".equals(extActProcess.getLowAppId())) {
            queryWrapper.eq("p.low_app_id", extActProcess.getLowAppId());
        }
        if (oConvertUtils.isNotEmpty(extActProcess.getTenantId()) && !"**".equals(extActProcess.getTenantId())) {
            queryWrapper.eq("p.tenant_id", extActProcess.getTenantId());
        }

        //多列排序
        List<String> orders = Arrays.asList(oConvertUtils.camelToUnderline(SqlInjectionUtil.getSqlInjectSortField(column)).split(","));
        queryWrapper.orderBy(true, Sort.Direction.valueOf(order.toUpperCase()).isAscending(), orders);

        List<ExtActProcessDTO> list = extActProcessMapper.listBtProcess(queryWrapper);
        result.setResult(list);
        return result;

    }
    /*---------------------------------End Bt流程定义-列表查询--------------------------------*/


    /*---------------------------------Begin 统计流程配置数量-列表查询--------------------------------*/
    @GetMapping("/countStartTypeNum")
    public Result<List<StartTypeStatisticsDto>> countStartTypes(@RequestParam(name = "lowAppId") String lowAppId, HttpServletRequest req) {
        // Counts configured processes per start type for one low-app through ActProcessService.
        // lowAppId is a required parameter, so Spring rejects a request without it before this
        // method runs.
        Result<List<StartTypeStatisticsDto>> result = new Result<>();
        result.setResult(actProcessService.countStartTypes(lowAppId));
        return result;
    }
    /*---------------------------------End 统计流程配置数量-列表查询--------------------------------*/


    /*---------------------------------Begin 流程定义-新增--------------------------------*/
    @AutoLowApp(action = LowAppAopEnum.ADD, bizType = "bpm")
    @PostMapping("/add")
    public Result<ExtActProcess> addProcess(@RequestBody ExtActProcess extActProcess) {
        // Inserts the posted process as it is; @AutoLowApp with ADD and bpm hands this action to
        // the low-app aspect. Any exception is logged with its stack trace and reported as a
        // generic 500 without its message.
        Result<ExtActProcess> result = new Result<ExtActProcess>();
        try {
            extActProcessService.save(extActProcess);
            result.success("添加成功！");
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            result.error500("操作失败");
        }
        return result;
    }
    /*---------------------------------End 流程定义-新增--------------------------------*/


    /*---------------------------------Begin 流程定义-编辑--------------------------------*/
    @PutMapping("/edit")
    public Result<ExtActProcess> editProcess(@RequestBody ExtActProcess extActProcess) {
        Result<ExtActProcess> result = new Result<ExtActProcess>();
        // The row is read first only so that an unknown id can be reported; the posted object is
        // then written by id. If updateById returns false, no message is set and the Result is
        // returned as created.
        ExtActProcess extActProcessEntity = extActProcessService.getById(extActProcess.getId());
        if (extActProcessEntity == null) {
            result.error500("未找到对应实体");
        } else {
            boolean ok = extActProcessService.updateById(extActProcess);
            if (ok) {
                result.success("修改成功!");
            }
        }
        return result;
    }
    /*---------------------------------End 流程定义-编辑--------------------------------*/


    /*---------------------------------Begin 流程定义-通过id删除--------------------------------*/
    @RequiresPermissions("act:des:process:delete")
    @DeleteMapping("/delete")
    public Result<ExtActProcess> deleteProcess(@RequestParam(name = "id", required = true) String id) {
        Result<ExtActProcess> result = new Result<ExtActProcess>();
        // A single delete goes through the service's deleteProcess, unlike deleteBatch. A failure
        // puts the exception message into the 500 text.
        ExtActProcess extActProcess = extActProcessService.getById(id);
        if (extActProcess == null) {
            result.error500("未找到对应实体");
        } else {
            try {
                extActProcessService.deleteProcess(extActProcess);
                result.success("删除成功!");
            } catch (Exception e) {
                result.error500("删除失败!" + e.getMessage());
                e.printStackTrace();

            }

        }
        return result;
    }
    /*---------------------------------End 流程定义-通过id删除--------------------------------*/

    /*---------------------------------Begin 流程定义-通过id批量删除--------------------------------*/
    @RequiresPermissions("act:des:process:deleteBatch")
    @DeleteMapping("/deleteBatch")
    public Result<ExtActProcess> deleteProcesses(@RequestParam(name = "ids", required = true) String ids) {
        Result<ExtActProcess> result = new Result<ExtActProcess>();
        // ids is a comma-separated list such as a,b,c, and blank input is refused. removeByIds
        // deletes only the ExtActProcess rows by id, without the deleteProcess path that /delete
        // uses.
        if (ids == null || "".equals(ids.trim())) {
            result.error500("参数不识别！");
        } else {
            this.extActProcessService.removeByIds(Arrays.asList(ids.split(",")));
            result.success("删除成功!");
        }
        return result;
    }
    /*---------------------------------End 流程定义-通过id批量删除--------------------------------*/


    /*---------------------------------Begin 流程定义-通过id查询--------------------------------*/
    @GetMapping("/queryById")
    public Result<ExtActProcess> queryProcessById(@RequestParam(name = "id", required = true) String id) {
        Result<ExtActProcess> result = new Result<ExtActProcess>();
        // Returns the stored row, or a 500 when no row has that id.
        ExtActProcess extActProcess = extActProcessService.getById(id);
        if (extActProcess == null) {
            result.error500("未找到对应实体");
        } else {
            result.setResult(extActProcess);
            result.setSuccess(true);
        }
        return result;
    }
    /*---------------------------------End 流程定义-通过id查询--------------------------------*/


    /*---------------------------------Begin 流程定义-发布流程---------------------------------*/
    @RequiresPermissions("act:des:process:deploy")
    @PutMapping("/deployProcess")
    public Result<ExtActProcess> deployProcess(@RequestBody HashMap<String, String> json) {
        // The id is read from the JSON body. The stored definition is deployed, and for date-field
        // and timer start types the trigger jobs are then registered through
        // signalProcessStartApi.
        String id = json.get("id");
        Result<ExtActProcess> result = new Result<ExtActProcess>();
        ExtActProcess extActProcess = extActProcessService.getById(id);
        if (extActProcess == null) {
            result.error500("未找到对应实体");
        } else {
            try {
                // The job sync runs only after deployProcess has returned, so it works with the
                // newly deployed key; if deployment throws, no job is touched.
                extActProcessService.deployProcess(extActProcess);

                // 【扩展】如果该流程需要支持的话
                try {
                    // signalProcessStartApi is a @Lazy proxy, so a missing bean shows up only here
                    // as NoSuchBeanDefinitionException, which is logged and ignored. Any other
                    // exception from the sync reaches the outer catch, and the response reports
                    // failure even though deployment has already run.
                    String startType = extActProcess.getStartType();
                    if ("dateFieldEvent".equals(startType)) {
                        // 日期触发
                        signalProcessStartApi.batchSyncDateFieldTriggerProcessJob(extActProcess.getProcessKey());
                    } else if ("timerEvent".equals(startType)) {
                        // 定时启动
                        signalProcessStartApi.setTimeTriggerProcessJobStartTime(extActProcess.getProcessKey());
                    }
                } catch (NoSuchBeanDefinitionException re) {
                    log.warn("非敲敲云零代码模式，不需要同步定时！");
                }

                result.success("发布成功");
            } catch (Exception e) {
                e.printStackTrace();
                result.error500("发布失败");
            }

        }
        return result;
    }
    /*---------------------------------End 流程定义-发布流程---------------------------------*/


    /*---------------------------------Begin 流程部署实例-列表查询--------------------------------*/
    @GetMapping("/processDeploymentList")
    public Result<IPage<ProcessDeploymentInfo>> listProcessDeployments(@RequestParam("processKey") String processKey, HttpServletRequest req) {
        // Lists every engine definition version for processKey, adding its deployment's category
        // (shown as publisher) and deployment time, newest version first. Each definition costs
        // one extra deployment query. The list is wrapped in a Page that holds only the records,
        // with no total or paging applied.
        Result<IPage<ProcessDeploymentInfo>> result = new Result<IPage<ProcessDeploymentInfo>>();
        List<ProcessDeploymentInfo> deploymentList = new ArrayList<ProcessDeploymentInfo>();
        List<ProcessDefinition> pageList = activitiService.processDefinitionListByProcesskey(processKey);
        List<ProcessDeploymentInfo> list = new ArrayList<ProcessDeploymentInfo>();
        for (ProcessDefinition processDefinition : pageList) {
            ProcessDeploymentInfo deployment = new ProcessDeploymentInfo();
            deployment.setId(processDefinition.getId());
            deployment.setDeploymentId(processDefinition.getDeploymentId());
            deployment.setDiagramResourceName(processDefinition.getDiagramResourceName());
            deployment.setKey(processDefinition.getKey());
            deployment.setName(processDefinition.getName());
            deployment.setResourceName(processDefinition.getResourceName());
            // suspensionState is a string flag: '1' for an active definition, '0' for a suspended
            // one.
            String stateFlag = "1";
            boolean isSuspended = processDefinition.isSuspended();
            if (isSuspended) {
                stateFlag = "0";
            }
            deployment.setSuspensionState(stateFlag);
            deployment.setVersion(processDefinition.getVersion());
            String deploymentId = processDefinition.getDeploymentId();

            // singleResult returns the one deployment with this id; the deployment's category
            // field is reused to carry the publisher.
            Deployment deploymentDetail = repositoryService.createDeploymentQuery().deploymentId(deploymentId).singleResult();
            String categoryInfo = deploymentDetail.getCategory();
            deployment.setPublisher(categoryInfo);

            Date dplomentDate = deploymentDetail.getDeploymentTime();
            deployment.setPublisherTime(dplomentDate);

            list.add(deployment);

        }

        //排序
        Collections.sort(list, new Comparator() {
            //按版本从大到小降序排列
            public int compareByVersion(ProcessDeploymentInfo p1, ProcessDeploymentInfo p2) {
                // Returns -1 when p1 has the higher version, so versions 1, 3, 2 end up as 3, 2,
                // 1. Versions of one key are distinct in the engine, so ties do not occur within
                // this list.
                if (p1.getVersion() > p2.getVersion())
                    return -1;
                return 1;
            }

            // The raw Comparator receives Objects and casts them; every element of list is a
            // ProcessDeploymentInfo, so the casts hold.
            @Override
            public int compare(Object p1, Object p2) {
                //注意：这里的p1，p2是根据泛型剔除的变量
                return compareByVersion((ProcessDeploymentInfo) p1, (ProcessDeploymentInfo) p2);
            }
        });

        IPage<ProcessDeploymentInfo> ipage = new Page<ProcessDeploymentInfo>();
        ipage.setRecords(list);
        result.setSuccess(true);
        result.setResult(ipage);

        return result;
    }

    /*---------------------------------End 流程部署实例-列表查询--------------------------------*/


    /*---------------------------------Begin 流程部署实例-通过部署id批量删除--------------------------------*/
    @DeleteMapping("/deleteDeployment")
    public Result deleteDeployments(@RequestParam(name = "ids", required = true) String ids,
                                    @RequestParam(name = "processKey", required = true) String processKey) {
        // For each comma-separated deployment id, this clears the node data held by
        // ActProcessService and the ExtActProcessNodeDeployment rows. After each id it re-reads
        // the engine definitions for processKey, and once none remain, the ExtActProcess row with
        // that key is set back to BpmConstants.PROCESS_STATUS. An empty ids value does nothing and
        // returns an empty Result.
        if (oConvertUtils.isNotEmpty(ids)) {
            List<String> deployemntLists = Arrays.asList(ids.split(","));
            for (String deployemntId : deployemntLists) {
                // 从数据库删除映射
                actProcessService.removeDeploymentNodes(deployemntId);
                LambdaQueryWrapper<ExtActProcessNodeDeployment> nodeDeploymentQueryWrapper = new LambdaQueryWrapper<>();
                nodeDeploymentQueryWrapper.eq(ExtActProcessNodeDeployment::getDeploymentId, deployemntId);
                extActProcessNodeDeploymentService.remove(nodeDeploymentQueryWrapper);
                // 如果删除完毕后已没有流程版本，则更新流程状态
                List<ProcessDefinition> processDefinitions = activitiService.processDefinitionListByProcesskey(processKey);
                if (processDefinitions == null || processDefinitions.size() <= 0) {
                    LambdaQueryWrapper<ExtActProcess> queryWrapper = new LambdaQueryWrapper<>();
                    queryWrapper.eq(ExtActProcess::getProcessKey, processKey);
                    // getOne expects processKey to identify a single process row.
                    ExtActProcess extActProcess = extActProcessService.getOne(queryWrapper);
                    extActProcess.setProcessStatus(BpmConstants.PROCESS_STATUS);
                    extActProcessService.updateById(extActProcess);
                }
            }
        }

        return new Result();
    }
    /*---------------------------------End 流程部署实例-通过部署id批量删除--------------------------------*/


    /*---------------------------------Begin 待系统用户同步--------------------------------*/
    @PutMapping("/doSyncUser")
    public Result<ExtActProcess> syncUsers(HttpServletRequest req) {
        // Runs the full user sync on a new thread, but waits for it with futureTask.get(), so the
        // HTTP call returns only after the task ends. SyncUserTask.syncUserFlag is shared static
        // state: while it reads '1', another call answers that a sync is in progress and starts no
        // task.
        Result<ExtActProcess> result = new Result<ExtActProcess>();
        try {
            String runFlag = SyncUserTask.syncUserFlag;

            if (runFlag != null && "1".equals(runFlag)) {
                result.success("正在同步中");
            } else {
                // The flag is set before the thread starts, so a request that arrives later sees
                // '1'.
                SyncUserTask.syncUserFlag = "1";
                // The caller's username, taken from the JWT, is handed to the task.
                String username = JwtUtil.getUserNameByToken(req);
                // 通过Callable接口创建一个任务
                FutureTask<Boolean> futureTask = new FutureTask<Boolean>(new SyncUserTask(username));
                // 提交任务
                new Thread(futureTask).start();

                // A failure inside the task comes out of get() as an ExecutionException. It is
                // only logged, and the response still reports that the sync completed.
                try {
                    // 获取异步任务的执行结果
                    futureTask.get();

                } catch (Exception e) {
                    e.printStackTrace();
                    log.error("fail:", e);
                }

                result.success("同步完成");
            }

        } catch (Exception e) {
            e.printStackTrace();
            result.error500("同步异常");
        }

        return result;
    }
    /*---------------------------------End 待系统用户同步--------------------------------*/


    /*---------------------------------Begin 根据用户账户同步--------------------------------*/
    @PutMapping("/doSyncUserByUserName")
    public Result<ExtActProcess> syncUserByUserName(@RequestBody HashMap<String, String> json) {
        // Syncs one user's workflow identity. When the user's activitiSync value equals
        // ACT_SYNC_1, the user's roles, departments and positions are written as memberships;
        // otherwise that user's memberships are deleted.
        String userName = json.get("userName");
        Result<ExtActProcess> result = new Result<ExtActProcess>();
        try {
            // If the lookup returns null, the next getter call throws, and the catch turns that
            // into the sync-error response.
            LoginUser user = sysBaseAPI.getUserByName(userName);
            String isActiviti = user.getActivitiSync();

            if (CommonConstant.ACT_SYNC_1.equals(isActiviti)) {

                // UserInfo maps the system user id to uuid, the real name to firstName and the
                // login username to id, so the identity ids written for the engine are usernames.
                UserInfo info = new UserInfo();
                String uuid = user.getId();
                info.setUuid(uuid);
                String realName = user.getRealname();
                info.setFirstName(realName);
                String email = user.getEmail();
                info.setEmail(email);
                String id = user.getUsername();
                info.setId(id);

                // All three lookups are keyed on the system user id (uuid), not on the username.
                List sysRoles = extActProcessService.getSysRolesByUserId(info.getUuid());
                List sysDeparts = extActProcessService.getSysDepsByUserId(info.getUuid());
                List sysPositions = extActProcessService.getSysPositionsByUserId(info.getUuid());

                extActProcessService.saveActIdMembership(info, sysRoles, sysDeparts, sysPositions);


            } else {
                // 删除该用户的流程身份关联
                extActProcessService.deleteActIdMembership(userName);
            }

            result.success("同步完成");
        } catch (Exception e) {
            e.printStackTrace();
            result.error500("同步异常");
        }

        return result;
    }
    /*---------------------------------End 根据用户账户同步--------------------------------*/


    /*---------------------------------Begin 启动流程--------------------------------*/
    @PostMapping("startMutilProcess")
    public Result<String> startMultiProcess(@RequestBody(required = false) HashMap<String, String> json,
                                            HttpServletRequest req,
                                            @RequestParam(value = "flowCode", required = false) String flowCode,
                                            @RequestParam(value = "id", required = false) String id,
                                            @RequestParam(value = "formUrl", required = false) String formUrl,
                                            @RequestParam(value = "formUrlMobile", required = false) String formUrlMobile,
                                            @RequestParam(value = "username", required = false) String username,
                                            @RequestParam(value = "jsonData", required = false) String jsonData) {
        // Each form value is taken from the query parameter first, and from the JSON body only
        // when the parameter is empty. A missing body becomes an empty map, so those lookups
        // return null. Here jsonData is read only from the query parameter.
        if (json == null) {
            json = new HashMap<>();
        }
        flowCode = oConvertUtils.isNotEmpty(flowCode) ? flowCode : json.get("flowCode");
        id = oConvertUtils.isNotEmpty(id) ? id : json.get("id");
        formUrl = oConvertUtils.isNotEmpty(formUrl) ? formUrl : json.get("formUrl");
        formUrlMobile = oConvertUtils.isNotEmpty(formUrlMobile) ? formUrlMobile : json.get("formUrlMobile");

        // The starter defaults to the token's user, and naming any other user is refused. For
        // example, with token user u1, username u1 or an empty username proceeds, while username
        // u2 returns the error.
        username = oConvertUtils.isNotEmpty(username) ? username : json.get("username");
        String loginUsername = JwtUtil.getUserNameByToken(req);
        if (oConvertUtils.isEmpty(username)) {
            username = loginUsername;
        } else if (!username.equals(loginUsername)) {
            return Result.error("无权以其他用户身份启动流程");
        }

        return extActProcessService.startMutilProcessReturnResult(flowCode, id, formUrl, formUrlMobile, jsonData, username);
    }
    /*---------------------------------End 启动流程--------------------------------*/

    /*---------------------------------Begin 保存流程草稿--------------------------------*/
    @PostMapping("saveMutilProcessDraft")
    public Result<String> saveMultiProcessDraft(@RequestBody(required = false) HashMap<String, String> json,
                                                HttpServletRequest req,
                                                @RequestParam(value = "flowCode", required = false) String flowCode,
                                                @RequestParam(value = "id", required = false) String id,
                                                @RequestParam(value = "formUrl", required = false) String formUrl,
                                                @RequestParam(value = "formUrlMobile", required = false) String formUrlMobile,
                                                @RequestParam(value = "username", required = false) String username,
                                                @RequestParam(value = "jsonData", required = false) String jsonData) {
        // Resolves flowCode, id, the form URLs and username in the same way as startMultiProcess;
        // jsonData is accepted but not passed to the draft call.
        if (json == null) {
            json = new HashMap<>();
        }
        flowCode = oConvertUtils.isNotEmpty(flowCode) ? flowCode : json.get("flowCode");
        id = oConvertUtils.isNotEmpty(id) ? id : json.get("id");
        formUrl = oConvertUtils.isNotEmpty(formUrl) ? formUrl : json.get("formUrl");
        formUrlMobile = oConvertUtils.isNotEmpty(formUrlMobile) ? formUrlMobile : json.get("formUrlMobile");
        username = oConvertUtils.isNotEmpty(username) ? username : json.get("username");
        String loginUsername = JwtUtil.getUserNameByToken(req);
        if (oConvertUtils.isEmpty(username)) {
            username = loginUsername;
        } else if (!username.equals(loginUsername)) {
            // The same check as for starting a process keeps a draft from being saved under
            // another user's name, and it returns the same message.
            return Result.error("无权以其他用户身份启动流程");
        }
        return extActProcessService.saveMutilProcessDraftReturnResult(flowCode, id, formUrl, formUrlMobile, username);
    }
    /*---------------------------------End 保存流程草稿--------------------------------*/

    /*---------------------------------Begin 流程设计器表单--------------------------------*/
    @PostMapping("startDesFormMutilProcess")
    public Result<String> startDesFormMultiProcess(@RequestBody(required = false) HashMap<String, String> json,
                                                   HttpServletRequest req,
                                                   @RequestParam(value = "flowCode", required = false) String flowCode,
                                                   @RequestParam(value = "id", required = false) String id,
                                                   @RequestParam(value = "formUrl", required = false) String formUrl,
                                                   @RequestParam(value = "formUrlMobile", required = false) String formUrlMobile,
                                                   @RequestParam(value = "username", required = false) String username,
                                                   @RequestParam(value = "jsonData", required = false) String jsonData) {
        // Resolves values like startMultiProcess, except that jsonData also falls back to the
        // body's jsonData entry and is forwarded as formJsonData.
        if (json == null) {
            json = new HashMap<>();
        }
        flowCode = oConvertUtils.isNotEmpty(flowCode) ? flowCode : json.get("flowCode");
        id = oConvertUtils.isNotEmpty(id) ? id : json.get("id");
        formUrl = oConvertUtils.isNotEmpty(formUrl) ? formUrl : json.get("formUrl");
        formUrlMobile = oConvertUtils.isNotEmpty(formUrlMobile) ? formUrlMobile : json.get("formUrlMobile");
        String formJsonData = oConvertUtils.isNotEmpty(jsonData) ? jsonData : json.get("jsonData");
        username = oConvertUtils.isNotEmpty(username) ? username : json.get("username");
        String loginUsername = JwtUtil.getUserNameByToken(req);
        if (oConvertUtils.isEmpty(username)) {
            username = loginUsername;
        } else if (!username.equals(loginUsername)) {
            return Result.error("无权以其他用户身份启动流程");
        }

        return extActProcessService.startDesFormMutilProcessReturnResult(flowCode, id, formUrl, formUrlMobile, formJsonData, username);
    }
    /*---------------------------------End 流程设计器表单--------------------------------*/


    /*---------------------------------Begin 根据APPID批量删除流程--------------------------------*/
    @PostMapping("batchDeleteProcessByAppId")
    public Result<String> batchDeleteProcessByAppId(@RequestParam(value = "appId", required = true) String appId) {
        // Deletes every process of the low-app appId through the lazily bound IBpmBaseExtApi. Any
        // exception, including a missing bean on first use, becomes an error that carries its
        // message.
        try {

            bpmBaseExtApi.batchDeleteProcessByAppId(appId);

        } catch (Exception e) {
            return Result.error("批量删除流程异常！" + e.getMessage());
        }

        return Result.OK("批量删除流程成功");
    }
    /*---------------------------------End 根据APPID批量删除流程--------------------------------*/


    /*---------------------------------Begin 根据APPID批量关闭流程--------------------------------*/
    @PostMapping("batchCloseProcessByAppId")
    public Result<String> batchCloseProcessByAppId(@RequestParam(value = "appId", required = true) String appId) {
        // Same delegation and error handling as the batch delete, here closing all processes of
        // appId.
        try {
            bpmBaseExtApi.batchCloseProcessByAppId(appId);
        } catch (Exception e) {
            return Result.error("批量关闭流程异常！" + e.getMessage());
        }


        return Result.OK("批量关闭流程成功");
    }
    /*---------------------------------End 根据APPID批量关闭流程--------------------------------*/


    /*---------------------------------Begin 根据APPID批量激活流程--------------------------------*/
    @PostMapping("batchActivateProcessByAppId")
    public Result<String> batchActivateProcessByAppId(@RequestParam(value = "appId", required = true) String appId) {
        // Counterpart of the close endpoint; it activates all processes of appId again.
        try {
            bpmBaseExtApi.batchActivateProcessByAppId(appId);
        } catch (Exception e) {

            return Result.error("批量激活流程异常！" + e.getMessage());
        }

        return Result.OK("批量激活流程成功");
    }
    /*---------------------------------End 根据APPID批量激活流程--------------------------------*/


    /*---------------------------------Begin 复制流程--------------------------------*/
    @ResponseBody
    @RequestMapping("copyProcess")
    public Result<Object> copyProcess(@RequestParam(name = "id", required = true) String id, HttpServletRequest req, HttpServletResponse response) {
        // Copies a process definition with its nodes and, for form-started processes, its form
        // binding. The loaded entity is reused as the new row: clearing its id makes save insert
        // it, and MyBatis-Plus writes the generated id back, which the node and form copies then
        // use as their processId.
        ExtActProcess extActProcess = extActProcessService.getById(id);
        String oldProcessKey = extActProcess.getProcessKey();
        String oldProcessName = extActProcess.getProcessName();
        String suffix = "_Copy";
        // 处理英文代码
        String postfixStr = BpmTitleUtil.buildTitle(extActProcess.getProcessKey(), suffix);
        // The new key and the new name each get _Copy plus the current milliseconds appended to
        // what BpmTitleUtil.buildTitle returns, so copies made in different milliseconds get
        // different keys.
        String processKey = postfixStr + suffix + System.currentTimeMillis();

        // 处理流程名称
        postfixStr = BpmTitleUtil.buildTitle(extActProcess.getProcessName(), suffix);
        String processName = postfixStr + suffix + System.currentTimeMillis();
        // The XML is rewritten as text with String.replace, which changes every literal occurrence
        // of the old key and old name, including occurrences inside other ids or labels that
        // contain them.
        String processXmlStr = new String(extActProcess.getProcessXml(), StandardCharsets.UTF_8);
        processXmlStr = processXmlStr.replace(oldProcessKey, processKey).replace(oldProcessName, processName);
        extActProcess.setId(null);
        extActProcess.setProcessKey(processKey);
        extActProcess.setProcessName(processName);
        extActProcess.setProcessXml(processXmlStr.getBytes(StandardCharsets.UTF_8));
        // The status is reset to PROCESS_STATUS, the same value deleteDeployments sets when no
        // deployed version remains. The creator is cleared and the create time set to now.
        extActProcess.setProcessStatus(BpmConstants.PROCESS_STATUS);
        extActProcess.setCreateBy(null);
        extActProcess.setCreateTime(new Date());
        extActProcessService.save(extActProcess);

        // 拷贝节点
        LambdaQueryWrapper<ExtActProcessNode> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(ExtActProcessNode::getProcessId, id);
        // Nodes are loaded by the source id, which is the method argument; extActProcess.getId()
        // now returns the copy's id.
        List<ExtActProcessNode> nodeList = extActProcessNodeService.list(queryWrapper);
        if (nodeList != null && nodeList.size() > 0) {
            for (ExtActProcessNode oldNode : nodeList
            ) {
                // Each node is inserted as a new row: id cleared, form edit status '0', both
                // model-and-view values dropped, and processId pointing at the copy.
                oldNode.setId(null);
                oldNode.setFormEditStatus("0");
                oldNode.setModelAndView(null);
                oldNode.setModelAndViewMobile(null);
                oldNode.setProcessId(extActProcess.getId());
                extActProcessNodeService.save(oldNode);
            }
        }

        // 复制表单
        String startType = extActProcess.getStartType();
        // Only processes whose start type is START_TYPE_FORM get their form binding copied. Its
        // relationCode becomes formTableName_newId; for example, table t and new id 123 give
        // t_123.
        if (BpmConstants.START_TYPE_FORM.equals(startType)) {
            LambdaQueryWrapper<ExtActProcessForm> extActProcessFormLambdaQueryWrapper = new LambdaQueryWrapper<>();
            extActProcessFormLambdaQueryWrapper.eq(ExtActProcessForm::getProcessId, id);
            // getOne expects at most one form row for the source process.
            ExtActProcessForm extActProcessForm = extActProcessFormService.getOne(extActProcessFormLambdaQueryWrapper);
            if (extActProcessForm != null) {
                extActProcessForm.setId(null);
                extActProcessForm.setRelationCode(extActProcessForm.getFormTableName() + "_" + extActProcess.getId());
                extActProcessForm.setProcessId(extActProcess.getId());
                extActProcessFormService.save(extActProcessForm);
            }
        }

        return Result.ok("流程复制成功！");
    }
    /*---------------------------------End 复制流程--------------------------------*/


    /*---------------------------------Begin 上传流程--------------------------------*/
    @RequiresPermissions("act:des:process:upload")
    @ResponseBody
    @RequestMapping("uploadProcess")
    public Result<?> uploadProcess(HttpServletRequest req, HttpServletResponse response) {
        // Replaces a process's BPMN XML with uploaded files; the request must be multipart, since
        // it is cast directly. Each file that contains <?xml gets its first bpmn2:process id
        // rewritten, is saved as the process XML, and then the process's node rows are removed.
        // The first failure or non-XML file ends the request with an error, and files handled
        // before it stay applied.
        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) req;
        Map<String, MultipartFile> fileMap = multipartRequest.getFileMap();
        List<String> depIds = new ArrayList<String>();
        for (Map.Entry<String, MultipartFile> entity : fileMap.entrySet()) {
            MultipartFile file = entity.getValue();
            String originalFilename = file.getOriginalFilename();
            try {
                InputStream in = file.getInputStream();
                // The target process id comes from a request parameter, so every uploaded file
                // overwrites the same process and the last file handled wins.
                String processId = req.getParameter("id");
                ExtActProcess extActProcess = extActProcessService.getById(processId);
                String processXml = readInputStream(in);
                if (processXml.indexOf("<?xml") != -1) {
                    // Rewriting the id keeps the stored processKey whatever id the file declares;
                    // the lazy .*? stops at the first closing quote. For example, bpmn2:process
                    // id="other" isExecutable="true" becomes bpmn2:process id="<processKey>"
                    // isExecutable="true".
                    String newProcessXml = processXml.replaceFirst("bpmn2:process\\s+id=\".*?\"", "bpmn2:process id=\"" + extActProcess.getProcessKey() + "\"");
                    byte[] processXmlBytes = newProcessXml.getBytes("utf-8");
                    extActProcess.setProcessXml(processXmlBytes);
                    extActProcessService.updateById(extActProcess);
                    // 清除持久化节点
                    LambdaQueryWrapper<ExtActProcessNode> queryWrapper = new LambdaQueryWrapper<>();
                    queryWrapper.eq(ExtActProcessNode::getProcessId, processId);
                    // Node rows of the process are removed, so node settings made for the previous
                    // model do not stay attached to the new XML.
                    extActProcessNodeService.remove(queryWrapper);
                } else {
                    return Result.error("流程导入失败：文件格式错误！");
                }
            } catch (Exception e) {
                log.error("错误信息:在部署过程中,文件输入流异常" + e.toString());
                // 返回错误信息
                return Result.error("流程导入失败：" + e.toString());
            }
        }
        return Result.ok("流程导入成功!");
    }

    /**
     * Reads the whole stream as UTF-8 and joins the lines with no separator, because readLine
     * strips line endings: lines a and b come back as ab. The XML check and the regex in
     * uploadProcess work on this single joined line.
     */
    String readInputStream(InputStream in) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        StringBuffer sb = new StringBuffer();
        String str = "";
        while ((str = br.readLine()) != null) {
            sb.append(str);
        }
        return sb.toString();
    }
    /*---------------------------------End 上传流程--------------------------------*/

    /**
     * 根据流程ID获取监听用户ID列表
     *
     * @param processId
     * @return
     */
    @GetMapping("/getMonitorUserIdsByProcessId")
    public Result<List<String>> getMonitorUserIdsByProcessId(@RequestParam("processId") String processId) {
        // Returns the user ids of all monitor-user rows for processId. An unknown id yields an
        // empty list, and a failure becomes a 500 with the exception message.
        Result<List<String>> result = new Result<>();
        try {
            LambdaQueryWrapper<ExtActProcessMonitorUser> queryWrapper = new LambdaQueryWrapper<>();
            queryWrapper.eq(ExtActProcessMonitorUser::getProcessId, processId);
            List<ExtActProcessMonitorUser> list = extActProcessMonitorUserService.list(queryWrapper);
            List<String> userIds = list.stream()
                    .map(ExtActProcessMonitorUser::getUserId)
                    .collect(Collectors.toList());
            result.setResult(userIds);
        } catch (Exception e) {
            result.error500("查询失败：" + e.getMessage());
        }
        return result;
    }

    /**
     * 保存监听用户ID列表
     *
     * @param processMonitorUserDTO
     * @return
     */
    @RequestMapping("/saveMonitorUser")
    public Result<ExtActProcessMonitorUser> saveMonitorUser(@RequestBody ProcessMonitorUserDTO processMonitorUserDTO) {
        Result<ExtActProcessMonitorUser> result = new Result<>();
        try {
            // The list replaces the existing entries rather than merging with them. All rows of
            // the process are deleted first, then one row is inserted per posted user id, so a
            // null or empty list clears the monitors. Duplicate ids in the list are stored as
            // duplicate rows.
            List<String> monitorUserIds = processMonitorUserDTO.getMonitorUserIds();
            // 首先批量删除已有的监听用户ID
            LambdaQueryWrapper<ExtActProcessMonitorUser> queryWrapper = new LambdaQueryWrapper<>();
            queryWrapper.eq(ExtActProcessMonitorUser::getProcessId, processMonitorUserDTO.getProcessId());
            extActProcessMonitorUserService.remove(queryWrapper);
            if (monitorUserIds != null && !monitorUserIds.isEmpty()) {
                // 批量新增监听用户ID
                List<ExtActProcessMonitorUser> extActProcessMonitorUserList = monitorUserIds.stream()
                        .map(userId -> new ExtActProcessMonitorUser(processMonitorUserDTO.getProcessId(), userId))
                        .collect(Collectors.toList());
                extActProcessMonitorUserService.saveBatch(extActProcessMonitorUserList);
            }
            result.success("保存成功！");
        } catch (Exception e) {
            result.error500("保存失败：" + e.getMessage());
        }
        return result;
    }

    /**
     * Removes every monitor-user row of processId; having no rows to remove is not an error.
     */
    @RequestMapping("/deleteMonitorUserByProcessId")
    public Result<?> deleteMonitorUserByProcessId(@RequestParam("processId") String processId) {
        Result<?> result = new Result<>();
        try {
            LambdaQueryWrapper<ExtActProcessMonitorUser> queryWrapper = new LambdaQueryWrapper<>();
            queryWrapper.eq(ExtActProcessMonitorUser::getProcessId, processId);
            extActProcessMonitorUserService.remove(queryWrapper);
            result.success("删除成功！");
        } catch (Exception e) {
            result.error500("删除失败：" + e.getMessage());
        }
        return result;
    }

    /**
     * 发送流程信号
     * 用于在流程中发送信号，让流程继续下一步
     *
     * @param signalRequest 信号请求参数
     * @return 发送结果
     */
    @Operation(summary = "发送流程信号", description = "向 Flowable 流程发送信号，让流程继续下一步")
    @PostMapping("/sendSignal")
    public Result<String> sendSignal(@RequestBody SignalRequestDTO signalRequest) {
        // Three deliveries are checked in order: with only a signal name it is broadcast globally;
        // with processInstanceId it goes to that instance's waiting execution; with only
        // executionId it goes to that execution. A non-empty name guarantees one branch runs, and
        // when both ids are given the instance branch wins and executionId is ignored.
        Result<String> result = new Result<>();

        log.info("接收到信号发送请求: {}", signalRequest);

        try {
            if (oConvertUtils.isEmpty(signalRequest.getSignalName())) {
                return Result.error("信号名称不能为空");
            }
            // 情况一：如果不指定流程ID和执行ID，则是全局信号
            if (oConvertUtils.isNotEmpty(signalRequest.getSignalName()) && oConvertUtils.isEmpty(signalRequest.getProcessInstanceId()) && oConvertUtils.isEmpty(signalRequest.getExecutionId())) {
                // Without ids, the signal goes to every execution subscribed to signalName,
                // together with the given variables.
                runtimeService.signalEventReceived(
                        signalRequest.getSignalName(),
                        signalRequest.getVariables()
                );

                result.success("全局信号发送成功");
                // 情况二：如果指定流程ID，则是流程实例信号
            } else if (oConvertUtils.isNotEmpty(signalRequest.getProcessInstanceId())) {
                // Looks up the executions of this instance that hold a subscription to signalName;
                // when several are waiting, only the first one returned is signalled.
                String executionId = null;

                // 如果指定了流程实例ID，则查找该流程实例的执行ID
                List<Execution> signalExecutions = runtimeService.createExecutionQuery()
                        .processInstanceId(signalRequest.getProcessInstanceId())
                        .signalEventSubscriptionName(signalRequest.getSignalName())
                        .list();

                log.info("查询到的等待信号的执行列表: {}", signalExecutions);

                if (!CollectionUtils.isEmpty(signalExecutions)) {
                    // 获取第一个执行ID
                    executionId = signalExecutions.get(0).getId();
                }

                log.info("使用的执行ID: {}", executionId);

                // No subscription means the instance is not waiting for this signal, so an error
                // is returned instead of signalling.
                if (oConvertUtils.isEmpty(executionId)) {
                    return Result.error("流程实例当前并不在等待该信号");
                }

                runtimeService.signalEventReceived(
                        signalRequest.getSignalName(),
                        executionId,
                        signalRequest.getVariables()
                );

                result.success("流程实例信号发送成功");
                // 情况三：如果指定了执行ID，则使用执行ID
            } else if (oConvertUtils.isNotEmpty(signalRequest.getExecutionId())) {
                // 特定执行信号
                runtimeService.signalEventReceived(
                        signalRequest.getSignalName(),
                        signalRequest.getExecutionId(),
                        signalRequest.getVariables()
                );

                result.success("执行实例信号发送成功");
            }

            // Logged after any of the three branches; reaching this line means the engine call
            // returned without throwing.
            log.info("信号发送成功: {}", signalRequest.getSignalName());

        } catch (Exception e) {
            log.error("发送信号失败", e);
            result.error500("发送信号失败: " + e.getMessage());
        }

        return result;
    }

    /**
     * 获取等待信号的流程实例列表
     * 用于查询哪些流程实例在等待指定信号
     *
     * @param signalName 信号名称
     * @return 等待信号的流程实例列表
     */
    @Operation(summary = "查询等待信号的流程实例", description = "查询等待指定信号的流程实例列表")
    @GetMapping("/getWaitingSignalInstances")
    public Result<List<Map<String, Object>>> getWaitingSignalInstances(@RequestParam("signalName") String signalName) {
        // Lists all executions subscribed to signalName across process instances. Each is returned
        // as a map with executionId, processInstanceId and activityId, where activityId is the
        // element the execution is waiting at.
        Result<List<Map<String, Object>>> result = new Result<>();

        try {
            List<Execution> executions = runtimeService.createExecutionQuery()
                    .signalEventSubscriptionName(signalName)
                    .list();

            List<Map<String, Object>> instances = executions.stream()
                    .map(execution -> {
                        Map<String, Object> map = new HashMap<>();
                        map.put("executionId", execution.getId());
                        map.put("processInstanceId", execution.getProcessInstanceId());
                        map.put("activityId", execution.getActivityId());
                        return map;
                    })
                    .collect(Collectors.toList());

            result.setResult(instances);
            result.success("查询成功");

        } catch (Exception e) {
            log.error("查询等待信号的流程实例失败", e);
            result.error500("查询失败: " + e.getMessage());
        }

        return result;
    }
}
