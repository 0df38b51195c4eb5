/*
 * Serves the mini flow designer's HTTP API under /act/designer/miniDesFlow/api. It saves process
 * definitions together with their generated BPMN XML and stores per-node settings. It starts
 * processes from a button, from a form-data trigger action or by running a timer process by hand,
 * and it previews cron fire times. saveFlow is the main path: it settles the id and key, has
 * BpmnFlowBuilder produce the XML, then inserts or updates the process row, saves the form
 * relation and reconciles node rows against the stored ones. Last, updateSubFlows records this
 * process as a caller inside each sub-process it references. The handlers share no per-request
 * state; each works only through the injected mappers and services.
 */
package org.jeecg.modules.extbpm.process.adapter.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;
import com.baomidou.mybatisplus.core.toolkit.ObjectUtils;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtil;
import org.apache.shiro.SecurityUtils;
import org.flowable.engine.IdentityService;
import org.flowable.engine.RuntimeService;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.miniflow.ISignalProcessStartApi;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.adapter.BpmnFlowBuilder;
import org.jeecg.modules.extbpm.process.adapter.enums.ProcessStartType;
import org.jeecg.modules.extbpm.process.adapter.enums.FormDataAction;
import org.jeecg.modules.extbpm.process.adapter.enums.NodeType;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildAttr;
import org.jeecg.modules.extbpm.process.adapter.entity.MyExtActProcess;
import org.jeecg.modules.extbpm.process.adapter.entity.SubFlowSourceInfo;
import org.jeecg.modules.extbpm.process.adapter.mapper.MyExtActProcessMapper;
import org.jeecg.modules.extbpm.process.adapter.mq.client.ProcessHandlerClient;
import org.jeecg.modules.extbpm.process.adapter.mq.utils.MinFlowUtils;
import org.jeecg.modules.extbpm.process.common.WorkFlowGlobals;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessForm;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNode;
import org.jeecg.modules.extbpm.process.mapper.ExtActProcessNodeMapper;
import org.jeecg.modules.extbpm.process.service.IExtActProcessFormService;
import org.jeecg.modules.extbpm.process.service.IExtActProcessNodeService;
import org.jeecg.modules.extbpm.service.ProcessUtils;
import org.jeecg.modules.online.desform.entity.DesignFormData;
import org.jeecg.modules.online.desform.service.IDesignFormDataService;
import org.jeecgframework.designer.vo.AjaxJson;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * @Description: 工作流构建
 */
@Slf4j
@Controller("miniDesFlowController")
@RequestMapping("/act/designer/miniDesFlow/api")
public class MiniDesFlowController {

    /**
     * Process definition table access, used for lookups by id and key, for the insert or update in
     * saveFlow, and for rewriting sub-process JSON in updateSubFlows.
     */
    @Autowired
    private MyExtActProcessMapper extActProcessMapper;
    @Autowired
    private ExtActProcessNodeMapper extActProcessNodeMapper;
    @Autowired
    private IExtActProcessFormService extActProcessFormService;
    @Autowired
    private IExtActProcessNodeService extActProcessNodeService;
    /**
     * Used only by executeProcess, for the add and add_update trigger actions.
     */
    @Autowired
    private ISignalProcessStartApi signalProcessStartApi;

    @Autowired
    private org.jeecg.modules.extbpm.service.ProcessUtils processUtils;

    @Autowired
    private MinFlowUtils minFlowUtils;

    @Autowired
    public IDesignFormDataService designFormDataService;

    /**
     * Flowable engine services, used only by timerExecuteProcess to start an instance as the
     * current user.
     */
    @Autowired
    private RuntimeService runtimeService;

    @Autowired
    private IdentityService identityService;


    /**
     * Carries out the whole button start; this controller only supplies the current username.
     */
    @Autowired
    private ProcessHandlerClient processHandlerClient;

    /**
     * 按钮启动流程实例
     *
     * @param processId    流程ID
     * @param dataId       数据ID，可选
     * @param formKey      表单KEY，可选
     * @param inputParams  输入参数，可选
     * @param applyUserId  申请用户ID，可选
     * @return Result
     */
    @PostMapping(value = "/buttonStartProcess")
    @ResponseBody
    public Result buttonStartProcess(@RequestParam(name = "processId") String processId,
                                     @RequestParam(name = "dataId", required = false) String dataId,
                                     @RequestParam(name = "formKey", required = false) String formKey,
                                     @RequestParam(name = "inputParams", required = false) String inputParams,
                                     @RequestParam(name = "applyUserId", required = false) String applyUserId) {
        // The Shiro principal is null when the request has no logged-in subject, and the process
        // cannot start without a starter. The username, not the applyUserId parameter, is what
        // gets passed on.
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        if (loginUser == null) {
            return Result.error("未获取到登录用户，无法发起流程");
        }
        return processHandlerClient.buttonStartProcess(processId, dataId, formKey, inputParams, loginUser.getUsername());
    }

    /**
     * 获取一条流程定义
     *
     * @param processId
     * @return
     */
    @GetMapping(value = "/getProcess")
    @ResponseBody
    public Result<MyExtActProcess> getProcess(@RequestParam("processId") String processId) {
        MyExtActProcess myExtActProcess = extActProcessMapper.selectById(processId);
        return Result.ok(myExtActProcess);
    }

    /**
     * 判断表单对应的流程是否触发与事件无关
     *
     * @param processDefinitionId
     * @return
     */
    @GetMapping(value = "/getProcessFormStatus")
    @ResponseBody
    public Result<?> getProcessFormStatus(@RequestParam("processDefinitionId") String processDefinitionId) {
        // A Flowable definition id has the form key:version:id, so the text before the first colon
        // is the process key; for example "leave:3:1001" gives "leave". An id with no colon makes
        // indexOf return -1, and substring then throws.
        String processKey = processDefinitionId.substring(0, processDefinitionId.indexOf(":"));
        LambdaQueryWrapper query = new LambdaQueryWrapper<MyExtActProcess>().eq(MyExtActProcess::getProcessKey, processKey);
        List list = extActProcessMapper.selectList(query);
        Result result = new Result<>();
        result.setSuccess(true);
        // Only the first row with that key is checked. Success turns false only for timer-started
        // or user-event-started processes; no matching row leaves success true.
        if (list != null && list.size() > 0) {
            MyExtActProcess process = (MyExtActProcess) list.get(0);
            String startType = process.getStartType();
            //获取流程启动类型
            if (ProcessStartType.timerEvent.name().equals(startType) || ProcessStartType.userEvent.name().equals(startType)) {
                result.setSuccess(false);
            }
        }
        return result;
    }

    /**
     * 获取流程定义列表
     *
     * @param startType
     * @return
     */
    @GetMapping(value = "/processList")
    @ResponseBody
    public Result<List<MyExtActProcess>> processList(@RequestParam(value = "startType", required = false) String startType) {
        // The select limits the columns, so every field of the returned entities except id,
        // process_name and process_key is null.
        QueryWrapper qw = new QueryWrapper();
        //流程ID、流程KEY和name
        qw.select("id", "process_name", "process_key");
        // The startType filter applies only when a value is given; an empty or missing value lists
        // every process.
        qw.lambda().eq(StringUtil.isNotEmpty(startType), (SFunction<MyExtActProcess, String>) MyExtActProcess::getStartType, startType);
        List<MyExtActProcess> list = extActProcessMapper.selectList(qw);
        return Result.ok(list);
    }

    /**
     * 保存流程图
     *
     * @param request
     * @param extActProcess
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "/saveFlow")
    @ResponseBody
    public Result saveFlow(HttpServletRequest request, MyExtActProcess extActProcess) throws Exception {
        Result result = new Result();
        Map resultMap = new HashMap<>();
        // The submitted id is captured here. If it is still non-empty after the custom-id check
        // below, the save updates an existing row; otherwise it inserts a new one.
        String processDefinitionId = extActProcess.getId();
        String customProcessId = extActProcess.getCustomProcessId();
        List<ExtActProcessNode> extActProcessNodes = new ArrayList<ExtActProcessNode>();
        ExtActProcessForm extActProcessForm = new ExtActProcessForm();
        String startType = extActProcess.getStartType();
        if (ObjectUtils.isNotEmpty(startType)) {
            // A new button-event process gets a generated id here. processDefinitionId was
            // captured earlier and stays empty, so the row still goes down the insert path.
            if (ProcessStartType.buttonEvent.name().equals(startType) && (ObjectUtils.isEmpty(customProcessId) && ObjectUtils.isEmpty(extActProcess.getId()))) {
                extActProcess.setId(IdWorker.getIdStr());
            }
            if (ProcessStartType.subEvent.name().equals(startType)) {
                // A sub-event process without a custom id adopts its own id, generated if absent,
                // as the custom id. The key is then built from it: custom id "123" gives key
                // "process123".
                if (oConvertUtils.isEmpty(customProcessId)) {
                    if (ObjectUtils.isEmpty(extActProcess.getId())) {
                        extActProcess.setId(IdWorker.getIdStr());
                    }
                    customProcessId = extActProcess.getId();
                    extActProcess.setCustomProcessId(customProcessId);
                }
                if (oConvertUtils.isNotEmpty(customProcessId)) {
                    extActProcess.setProcessKey("process" + customProcessId);
                }
                String jsonStr = extActProcess.getProcessJson();
                if (jsonStr != null) {
                    JSONObject processJson = JSONObject.parseObject(jsonStr);
                    JSONObject attr = processJson.getJSONObject("attr");
                    if (attr.containsKey("subFormTableObject")) {
                        JSONObject subFormTableObject = attr.getJSONObject("subFormTableObject");
                        String nodeType = subFormTableObject.getString("nodeType");
                        // The first node type seen is kept in nodeTypeMain and never overwritten.
                        // A getMore node type is then stored as search, so nodeTypeMain is the
                        // only place the original value remains.
                        if (!subFormTableObject.containsKey("nodeTypeMain")) {
                            subFormTableObject.put("nodeTypeMain", nodeType);
                        }
                        if (NodeType.getMore.name().equals(nodeType)) {
                            subFormTableObject.put("nodeType", NodeType.search.name());
                        }
                        // Re-serialized with WriteMapNullValue, so null-valued keys in the
                        // designer JSON survive the round trip.
                        String str = processJson.toString(SerializerFeature.WriteMapNullValue);
                        extActProcess.setProcessJson(str);
                    }
                    JSONArray variableList = (JSONArray) processJson.getJSONArray("variableList");
                    // hasVar is reported only for sub-event processes, since the variable list is
                    // read only in this branch.
                    if (variableList != null && variableList.size() > 0) {
                        resultMap.put("hasVar", true);
                    }
                }
            }
        }
        if (ObjectUtils.isNotEmpty(extActProcess.getId())) {
            // Reusing the id of an existing form row lets the later saveOrUpdate overwrite that
            // row instead of adding a second one.
            ExtActProcessForm updateObj = (ExtActProcessForm) processUtils.selectProcessFormByProcessId(extActProcess.getId());
            if (ObjectUtils.isNotEmpty(updateObj)) {
                extActProcessForm.setId(updateObj.getId());
            }
        }
        if (ObjectUtils.isEmpty(extActProcessForm.getId())) {
            String extActProcessFormId = IdWorker.getIdStr();
            extActProcessForm.setId(extActProcessFormId);
        }
        String lowAppId = TokenUtils.getLowAppIdByRequest(request);
        String tenantId = TokenUtils.getTenantIdByRequest(request);
        // The form and node list start out empty apart from the form id. So the form table name
        // and the nodes read further down come only from what this call puts into them.
        String xml = BpmnFlowBuilder.buildProcessXml(extActProcess, extActProcessForm, extActProcessNodes, tenantId);
        log.info(" lowAppId ：" + lowAppId);
        log.info(" tenantId ：" + tenantId);
        // A custom id decides the path. If a row with that id exists, that row is updated; if not,
        // processDefinitionId is cleared, which forces an insert under the custom id.
        if (StringUtil.isNotEmpty(customProcessId)) {
            MyExtActProcess check = extActProcessMapper.selectById(customProcessId);
            if (ObjectUtils.isNotEmpty(check)) {
                processDefinitionId = customProcessId;
            } else {
                processDefinitionId = null;
            }
        }
        if (StringUtil.isNotEmpty(processDefinitionId)) {
            extActProcess.setNote(null);//Note字段不参与更新
            extActProcess.setProcessXml(xml.getBytes(StandardCharsets.UTF_8));
            // A count of zero is reported as a stale design that needs reloading. The id put into
            // resultMap is then dropped, because the error result replaces it.
            int count = extActProcessMapper.updateById(extActProcess);
            resultMap.put("id", extActProcess.getId());
            if (count <= 0) {
                return Result.error("流程修改失败，不是最新版本，请重新进入设计页面！");
            }
            result.setMessage("流程修改成功");
        } else {
            // Insert path: a custom id, when present, becomes the primary key, which keeps it in
            // step with the sub-event key "process"+customProcessId.
            if (ObjectUtils.isNotEmpty(extActProcess.getCustomProcessId())) {
                extActProcess.setId(extActProcess.getCustomProcessId());
            }
            // New rows start undeployed and open, with defaults for fields the client left empty:
            // parallel run mode, status "1" for back, graphic and urge, and "0" for triggering
            // other processes.
            extActProcess.setProcessStatus(WorkFlowGlobals.Process_Deploy_NO);
            extActProcess.setRunConcurrentMode(oConvertUtils.getString(extActProcess.getRunConcurrentMode(), WorkFlowGlobals.RUN_CONCURRENT_MODE_PARALLEL));
            extActProcess.setOpenStatus(Integer.parseInt("1"));
            extActProcess.setBackStatus(oConvertUtils.getString(extActProcess.getBackStatus(), "1"));
            extActProcess.setGraphicStatus(oConvertUtils.getString(extActProcess.getGraphicStatus(), "1"));
            extActProcess.setUrgeStatus(oConvertUtils.getString(extActProcess.getUrgeStatus(), "1"));
            extActProcess.setTriggerOtherProcess(oConvertUtils.getString(extActProcess.getTriggerOtherProcess(), "0"));
            extActProcess.setUrgeStatus(oConvertUtils.getString(extActProcess.getUrgeStatus(), "1"));
            log.info(xml);
            // The literal "undefined", which a client can send for an unset value, is treated as
            // no low-app id.
            if (oConvertUtils.isNotEmpty(lowAppId) && !"undefined".equals(lowAppId)) {
                extActProcess.setLowAppId(lowAppId);
            }
            if (oConvertUtils.isNotEmpty(tenantId)) {
                // The tenant header must be numeric; a non-numeric value makes parseInt throw, and
                // nothing is inserted.
                extActProcess.setTenantId(Integer.parseInt(tenantId));
            }
            extActProcess.setProcessXml(xml.getBytes(StandardCharsets.UTF_8));
            // Each new definition starts at update count 1, and that value is returned to the
            // client in resultMap.
            extActProcess.setUpdateCount(1);
            extActProcessMapper.insert(extActProcess);
            result.setMessage("流程创建成功");
            resultMap.put("id", extActProcess.getId());
        }
        // A form relation is written only when the builder set a table name, and never for
        // sub-event processes. For table "order" and process id "99", the relation code is
        // "order_99" for a user event and "desform_order_99" for any other start type.
        if (StringUtil.isNotEmpty(extActProcessForm.getFormTableName()) && !ProcessStartType.subEvent.name().equals(startType)) {
            String relationCode = "";
            if (!ProcessStartType.userEvent.name().equals(startType)) {
                relationCode = relationCode + "desform_";
            }
            relationCode = relationCode + extActProcessForm.getFormTableName() + "_" + extActProcess.getId();
            extActProcessForm.setProcessId(extActProcess.getId());
            extActProcessForm.setRelationCode(relationCode);
            extActProcessFormService.saveOrUpdate(extActProcessForm);
        }
        List updateIds = new ArrayList<>();
        // Existing node ids are read before any node is inserted or updated, so nodes added by
        // this save are never in the list that the deletion step below works from.
        List nodesIds = processUtils.selectProcessNodeIds(processDefinitionId);
        if (ObjectUtils.isNotEmpty(extActProcessNodes)) {
            String processKey = extActProcess.getProcessKey();
            for (ExtActProcessNode extActProcessNode : extActProcessNodes) {
                String nodeCode = extActProcessNode.getProcessNodeCode();
                // Nodes are matched by process key plus node code, not by id. A match keeps its
                // stored id and is recorded in updateIds; an unmatched node is inserted as new.
                ExtActProcessNode check = extActProcessNodeMapper.queryByNodeCodeAndProcessKey(processKey, nodeCode);
                if (check == null) {
                    extActProcessNode.setProcessId(extActProcess.getId());
                    extActProcessNodeMapper.insert(extActProcessNode);
                } else {
                    extActProcessNode.setId(check.getId());
                    extActProcessNode.setProcessId(extActProcess.getId());
                    updateIds.add(extActProcessNode.getId());
                    extActProcessNodeMapper.updateById(extActProcessNode);
                }
            }
        }
        if (StringUtil.isNotEmpty(processDefinitionId)) {
            //说明有删除的节点
            List delIds = (List) nodesIds.stream().filter(e -> !(updateIds.contains(e))).collect(Collectors.toList());
            if (ObjectUtils.isNotEmpty(delIds)) {
                extActProcessNodeService.removeBatchByIds(delIds);
            }
        }
        // Runs on both paths with the JSON as it now stands, including any sub-event rewrite
        // above.
        this.updateSubFlows(extActProcess.getId(), extActProcess.getProcessName(), extActProcess.getProcessJson());
        resultMap.put("updateCount", extActProcess.getUpdateCount());
        result.setResult(resultMap);
        return result;
    }

    /**
     * 流程配置信息保存
     *
     * @param request
     * @param extActProcessNode
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "/saveConfigure")
    @ResponseBody
    public Result saveConfigure(HttpServletRequest request, ExtActProcessNode extActProcessNode) throws Exception {
        Result result = new Result();
        String processId = extActProcessNode.getProcessId();
        String processNodeCode = extActProcessNode.getProcessNodeCode();
        // The node must already exist for this process id and node code; a missing node is
        // reported as an unpublished process and nothing is written.
        ExtActProcessNode processNode = processUtils.getExtActProcessNode(processId, processNodeCode);
        if (ObjectUtils.isEmpty(processNode)) {
            result.setMessage("流程未发布");
            result.setSuccess(false);
            return result;
        }
        result.setMessage("保存成功");
        // The submitted object takes the stored node's id, so updateById writes its fields onto
        // that existing row.
        extActProcessNode.setId(processNode.getId());
        extActProcessNodeMapper.updateById(extActProcessNode);
        return result;
    }

    /**
     * 执行业务表单流程
     *
     * @param dataId
     * @param processId
     * @param desformCode
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "/executeProcess")
    @ResponseBody
    public AjaxJson executeProcess(@RequestParam("dataId") String dataId, @RequestParam("processId") String processId, @RequestParam("desformCode") String desformCode) throws Exception {
        AjaxJson ajaxJson = new AjaxJson();
        // The trigger action comes from the process-to-form configuration found by process id and
        // form code. Without that configuration nothing runs, and only an error message is set.
        ExtActProcessForm extActProcessForm = processUtils.selectProcessFormByProcessIdAndFormCode(processId, desformCode);
        if (ObjectUtils.isNotEmpty(extActProcessForm)) {
            String action = extActProcessForm.getTriggerAction();
            LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            log.info("获取流程发起人 = {}", loginUser.getUsername());
            // The data row is loaded before any delete, so the update branch works on the stored
            // record.
            DesignFormData designFormData = minFlowUtils.queryDesignFormData(desformCode, dataId);
            if (FormDataAction.delete.getAction().equals(action)) {
                // The delete action only marks the form data row as logically removed; no process
                // is started here.
                designFormDataService.removeLogicallyById(desformCode, dataId);
            }

            if (FormDataAction.add.getAction().equals(action) || FormDataAction.add_update.getAction().equals(action)) {
                // Add and add_update start the process by signal, with the current user as
                // starter. The start result's message and success flag become the response.
                Result result = signalProcessStartApi.signalStartProcess(action, dataId, null, desformCode, loginUser.getUsername());
                ajaxJson.setMsg(result.getMessage());
                ajaxJson.setSuccess(result.isSuccess());
            }

            if (FormDataAction.update.getAction().equals(action)) {
                // The update action only refreshes the update time and saves the record again
                // through editOne.
                designFormData.setUpdateTime(DateUtils.getDate());
                designFormDataService.editOne(designFormData);
            }
        } else {
            log.error("extActProcessForm 为空，processId={}，desformCode={}", processId, desformCode);
            ajaxJson.setMsg("启动失败，查不到流程与表单配置！");
        }
        return ajaxJson;
    }

    /**
     * 定时流程手动立即执行
     *
     * @param processId
     * @return
     */
    @PostMapping("/timerExecuteProcess")
    @ResponseBody
    public Result<?> timerExecuteProcess(@RequestParam(name = "processId") String processId) {
        MyExtActProcess extActProcess = extActProcessMapper.selectById(processId);
        if (extActProcess == null) {
            return Result.error("立即执行失败，流程不存在！");
        }
        // Checks run in order: the process exists, it is timer-started, it is deployed (has a
        // deploy time), and it is not paused (open status 0). The first check that fails decides
        // the error message.
        if (!ProcessStartType.timerEvent.name().equals(extActProcess.getStartType())) {
            return Result.error("立即执行失败，当前流程不是定时触发流程！");
        }
        if (ObjectUtils.isEmpty(extActProcess.getProcessDeployTime())) {
            return Result.error("立即执行失败，流程未发布！");
        }
        if (Integer.valueOf(0).equals(extActProcess.getOpenStatus())) {
            return Result.error("立即执行失败，流程已暂停！");
        }
        LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
        Map params = new HashMap<>(2);
        // The starter's username is passed to the instance as the applyUserId variable.
        params.put("applyUserId", loginUser.getUsername());
        try {
            // Flowable keeps the authenticated user per thread and records it as the start user.
            // The finally block clears it so a reused request thread carries no stale identity.
            identityService.setAuthenticatedUserId(loginUser.getUsername());
            // Starts the current deployed definition for the stored process key; any engine
            // exception becomes an error result rather than being rethrown.
            runtimeService.startProcessInstanceByKey(extActProcess.getProcessKey(), params);
        } catch (Exception e) {
            log.error("定时流程立即执行失败，processId={}，ERROR: {}", processId, e.getMessage(), e);
            return Result.error("立即执行失败：" + e.getMessage());
        } finally {
            identityService.setAuthenticatedUserId(null);
        }
        return Result.OK("启动成功");
    }

    /**
     * 根据表达式，计算出执行时间
     *
     * @param childAttr
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "/generateExecTime")
    @ResponseBody
    public AjaxJson generateExecTime(ChildAttr childAttr) throws Exception {
        AjaxJson ajaxJson = new AjaxJson();
        if (ObjectUtils.isNotEmpty(childAttr)) {
            // The cron expression is built from the submitted schedule attributes. When it is
            // empty, or no attributes were sent, obj stays unset and the client gets no fire
            // times.
            String cron = MinFlowUtils.buildCronExpression(childAttr);
            if (ObjectUtils.isNotEmpty(cron)) {
                // Fire times are computed only between the begin and end date strings of the
                // schedule.
                ajaxJson.setObj(MinFlowUtils.computeCronFireTimes(cron, childAttr.getBeginDateStr(), childAttr.getEndDateStr()));
            }
        }
        return ajaxJson;
    }

    /**
     * 在子流程中记录引用它的主流程信息
     */
    private void updateSubFlows(String id, String processName, String jsonStr) {
        // Nothing happens when the main process has no JSON or no subFlowList entry. Entries whose
        // sub-process row or JSON is missing are skipped one by one.
        if (jsonStr != null) {
            JSONObject processJson = JSONObject.parseObject(jsonStr);
            String subFlowListKey = "subFlowList";
            if (processJson.containsKey(subFlowListKey)) {
                JSONArray subFlowList = processJson.getJSONArray(subFlowListKey);
                if (subFlowList != null && subFlowList.size() > 0) {
                    for (int i = 0; i < subFlowList.size(); i++) {
                        JSONObject json = subFlowList.getJSONObject(i);
                        String subProcessId = json.getString("subProcessId");
                        String subNodeName = json.getString("subNodeName");
                        Integer status = json.getInteger("status");
                        MyExtActProcess subProcess = extActProcessMapper.selectById(subProcessId);
                        if (subProcess != null) {
                            String str = subProcess.getProcessJson();
                            if (str != null) {
                                JSONObject subProcessJson = JSONObject.parseObject(str);
                                String subFlowSourceInfoKey = "subFlowSourceInfo";
                                List newInfos = new ArrayList<>();
                                if (subProcessJson.containsKey(subFlowSourceInfoKey)) {
                                    String str2 = subProcessJson.getString(subFlowSourceInfoKey);
                                    if (oConvertUtils.isNotEmpty(str2)) {
                                        List<SubFlowSourceInfo> infos = JSON.parseArray(str2, SubFlowSourceInfo.class);
                                        // Every earlier entry for this main process is removed
                                        // first, so saving the same main flow repeatedly never
                                        // adds duplicate source records.
                                        newInfos = infos.stream().filter(item -> !item.getMainProcessId().equals(id)).collect(Collectors.toList());
                                    }
                                }
                                // Status 1 marks a reference as removed, so the entry stays out.
                                // Any other value, or none, adds one fresh record holding the main
                                // process id, name and calling node name.
                                if (status == null || !status.equals(1)) {
                                    newInfos.add(new SubFlowSourceInfo(id, processName, subNodeName));
                                }
                                // The sub-process JSON is written back even when the list ends up
                                // empty, which clears all references from this main process.
                                subProcessJson.put(subFlowSourceInfoKey, newInfos);
                                String result = subProcessJson.toString(SerializerFeature.WriteMapNullValue);
                                subProcess.setProcessJson(result);
                                extActProcessMapper.updateById(subProcess);
                            }
                        }
                    }
                }
            }
        }
    }

}
