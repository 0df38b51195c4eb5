/*
 * Backs a small flow designer. It turns designer JSON into a BPMN process definition and stores
 * it, saves per-node settings, runs a bound process against one form record, and previews cron
 * fire times. In saveFlow, the request's process is normalised first. BpmnProcessBuilder then
 * receives a new form binding and an empty node list, which the later steps read, so only what the
 * builder puts there is saved. Next the process row is inserted or updated, the form binding is
 * saved, and nodes are upserted by process key and node code. Stale nodes are removed, and finally
 * each referenced sub-process's JSON is rewritten to point back at this process.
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

import javax.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.miniflow.ISignalProcessStartApi;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.adapter.BpmnProcessBuilder;
import org.jeecg.modules.extbpm.process.adapter.enums.ButtonType;
import org.jeecg.modules.extbpm.process.adapter.enums.DataAction;
import org.jeecg.modules.extbpm.process.adapter.enums.TriggerType;
import org.jeecg.modules.extbpm.process.adapter.entity.ChildAttr;
import org.jeecg.modules.extbpm.process.adapter.entity.MyExtActProcess;
import org.jeecg.modules.extbpm.process.adapter.entity.SubFlowSourceInfo;
import org.jeecg.modules.extbpm.process.adapter.mapper.MyExtActProcessMapper;
import org.jeecg.modules.extbpm.process.adapter.mq.utils.MinFlowUtils;
import org.jeecg.modules.extbpm.process.common.WorkFlowGlobals;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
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
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Slf4j
@Controller("miniDesFlowController")
@RequestMapping("/act/designer/miniDesFlow/api")
public class MiniDesFlowController {
    @Autowired
    private MyExtActProcessMapper extActProcessMapper;
    @Autowired
    private ExtActProcessNodeMapper extActProcessNodeMapper;
    @Autowired
    private IExtActProcessFormService extActProcessFormService;
    @Autowired
    private IExtActProcessNodeService extActProcessNodeService;
    /**
     * Lazy injection: the proxy resolves the start API only on first use, not when this controller
     * is created.
     */
    @Lazy
    @Autowired
    private ISignalProcessStartApi signalProcessStartApi;
    @Autowired
    private ProcessUtils processUtils;
    @Autowired
    private MinFlowUtils minFlowUtils;
    @Lazy
    @Autowired
    public IDesignFormDataService designFormDataService;

    @GetMapping(value = "/getProcess")
    @ResponseBody
    public Result<MyExtActProcess> getProcess(@RequestParam(value = "processId") String processId){
        // An unknown id gives a successful Result whose payload is null.
        MyExtActProcess myExtActProcess = extActProcessMapper.selectById(processId);
        return Result.ok(myExtActProcess);
    }

    @GetMapping(value = "/getProcessFormStatus")
    @ResponseBody
    public Result<?> getProcessFormStatus(@RequestParam(value = "processDefinitionId") String processDefinitionId){
        // The id must contain a colon, and the key is everything before the first one; for example
        // "leave:3:1001" gives "leave". Without a colon, indexOf returns -1 and substring throws.
        String processKey = processDefinitionId.substring(0, processDefinitionId.indexOf(":"));
        // The wrapper is typed on ExtActProcess but passed raw to the MyExtActProcess mapper, so
        // it matches on the same process_key column.
        LambdaQueryWrapper query = new LambdaQueryWrapper<ExtActProcess>().eq(ExtActProcess::getProcessKey, processKey);
        List<MyExtActProcess> list = extActProcessMapper.selectList(query);
        Result result = new Result();
        result.setSuccess(true);
        // When no process matches, success stays true. Only the first match's start type is
        // checked.
        if(list != null && list.size() > 0){
            String startType = list.get(0).getStartType();
            // Processes started by a timer or by a user event report success=false. Every other
            // start type, including none, reports true.
            if(TriggerType.timerEvent.name().equals(startType)
                    || TriggerType.userEvent.name().equals(startType)
            ){
                result.setSuccess(false);
            }
        }
        return result;
    }

    @GetMapping(value = "/processList")
    @ResponseBody
    public Result<List<MyExtActProcess>> processList(@RequestParam(value = "startType", required = false) String startType) {
        QueryWrapper<ExtActProcess> qw = new QueryWrapper<>();
        // Only these three columns are loaded, so every other field of the returned processes is
        // null.
        qw.select("id", "process_name", "process_key");
        // The start-type filter applies only when a value is given. Otherwise every process is
        // listed.
        qw.lambda().eq(StringUtils.isNotEmpty(startType), ExtActProcess::getStartType, startType);
        List<MyExtActProcess> list = extActProcessMapper.selectList((QueryWrapper) qw);
        return Result.ok(list);
    }

    /**
     * 保存流程
     */
    @RequestMapping(value = "/saveFlow")
    @ResponseBody
    public Result saveFlow(HttpServletRequest request, MyExtActProcess extActProcess) throws Exception {
        Result result = new Result();
        Map<String, Object> resultMap = new HashMap();
        // The incoming id is captured before any id is generated below. A non-empty value here,
        // possibly replaced by the customProcessId check, selects the update path.
        String processDefinitionId = extActProcess.getId();
        String customProcessId = extActProcess.getCustomProcessId();
        List<ExtActProcessNode> extActProcessNodes = new ArrayList<>();
        ExtActProcessForm extActProcessForm = new ExtActProcessForm();
        String startType = extActProcess.getStartType();
        if(ObjectUtils.isNotEmpty(startType)){
            // A button-event process with neither a custom id nor an id gets a generated id now,
            // so the form lookup and XML use it. processDefinitionId stays empty, so this save
            // still takes the create path.
            if(TriggerType.buttonEvent.name().equals(startType)
                    && ObjectUtils.isEmpty(customProcessId) && ObjectUtils.isEmpty(extActProcess.getId())){
                extActProcess.setId(IdWorker.getIdStr());
            }
            //子流程类型
            if(TriggerType.subEvent.name().equals(startType)){
                if(oConvertUtils.isNotEmpty(customProcessId)) {
                    //子流程的唯一标识
                    extActProcess.setProcessKey("process" + customProcessId);
                }
                String jsonStr = extActProcess.getProcessJson();
                if(jsonStr != null) {
                    JSONObject processJson = JSONObject.parseObject(jsonStr);
                    // When processJson is present it must contain "attr". Otherwise attr is null
                    // and containsKey throws.
                    JSONObject attr = processJson.getJSONObject("attr");
                    if (attr.containsKey("subFormTableObject")) {
                        JSONObject subFormTableObject = attr.getJSONObject("subFormTableObject");
                        String nodeType = subFormTableObject.getString("nodeType");
                        // The first nodeType seen is kept in nodeTypeMain and never overwritten,
                        // so a later save does not replace it with the rewritten "search".
                        if(!subFormTableObject.containsKey("nodeTypeMain")){
                            subFormTableObject.put("nodeTypeMain", nodeType);
                        }
                        if(ButtonType.getMore.name().equals(nodeType)){
                            subFormTableObject.put("nodeType", ButtonType.search.name());
                        }
                        // WriteMapNullValue keeps null-valued keys in the stored JSON instead of
                        // dropping them.
                        extActProcess.setProcessJson(processJson.toString(SerializerFeature.WriteMapNullValue));
                    }
                    JSONArray variableList = processJson.getJSONArray("variableList");
                    if(variableList != null && variableList.size() > 0){
                        // Tells the caller that the sub-process declares variables.
                        resultMap.put("hasVar", true);
                    }
                }
            }
        }
        //创建或修改判断条件
        if( ObjectUtils.isNotEmpty(extActProcess.getId()) ){
            ExtActProcessForm updateObj = processUtils.selectProcessFormByProcessId(extActProcess.getId());
            if(ObjectUtils.isNotEmpty(updateObj)){
                extActProcessForm.setId(updateObj.getId());
            }
        }
        if( ObjectUtils.isEmpty(extActProcessForm.getId()) ){
            String extActProcessFormId = IdWorker.getIdStr();
            extActProcessForm.setId(extActProcessFormId);
        }

        String lowAppId = TokenUtils.getLowAppIdByRequest(request);
        String tenantId = TokenUtils.getTenantIdByRequest(request);
        // The form binding and node list are filled only through this call; the persistence steps
        // below depend on what it sets.
        String xml = BpmnProcessBuilder.toBpmnXml(extActProcess, extActProcessForm, extActProcessNodes, tenantId);
        log.info(" lowAppId ：" + lowAppId);
        log.info(" tenantId ：" + tenantId);
        // A customProcessId overrides the incoming id. If a row with that id exists, it is
        // updated; otherwise processDefinitionId is nulled and the process is created, even if an
        // id was sent.
        if(StringUtils.isNotEmpty(customProcessId)){
            MyExtActProcess check = extActProcessMapper.selectById(customProcessId);
            if(ObjectUtils.isNotEmpty(check)) {
                processDefinitionId = customProcessId;
            }
            else {
                processDefinitionId = null;
            }
        }
        if(StringUtils.isNotEmpty(processDefinitionId)) {
            //流程修改保存
            extActProcess.setNote(null);
            extActProcess.setProcessXml(xml.getBytes(StandardCharsets.UTF_8));
            // An update count of zero is reported as a stale design version. The early return also
            // skips the form, node and sub-flow updates.
            int count = extActProcessMapper.updateById(extActProcess);
            resultMap.put("id", extActProcess.getId());
            if(count <= 0){
                return Result.error("流程修改失败，不是最新版本，请重新进入设计页面！");
            }
            result.setMessage("流程修改成功");
        }else{
            //流程创建保存
            if(ObjectUtils.isNotEmpty(extActProcess.getCustomProcessId())){
                extActProcess.setId(extActProcess.getCustomProcessId());
            }
            extActProcess.setProcessStatus(WorkFlowGlobals.Process_Deploy_NO);
            //设置默认值
            extActProcess.setRunConcurrentMode(oConvertUtils.getString(extActProcess.getRunConcurrentMode(), WorkFlowGlobals.RUN_CONCURRENT_MODE_PARALLEL));
            // New processes always start open, whatever the request says.
            extActProcess.setOpenStatus(Integer.parseInt("1"));
            // These getString calls fill a default only where the request left the field blank.
            extActProcess.setBackStatus(oConvertUtils.getString(extActProcess.getBackStatus(), "1"));
            extActProcess.setGraphicStatus(oConvertUtils.getString(extActProcess.getGraphicStatus(), "1"));
            extActProcess.setUrgeStatus(oConvertUtils.getString(extActProcess.getUrgeStatus(), "1"));
            // 流程配置上增加触发其他流程配置
            extActProcess.setTriggerOtherProcess(oConvertUtils.getString(extActProcess.getTriggerOtherProcess(), "0"));
            // 增加流程超时催办配置
            extActProcess.setUrgeStatus(oConvertUtils.getString(extActProcess.getUrgeStatus(), "1"));
            log.info(xml);
            // The literal "undefined" that a front end may send is treated as no app id.
            if(oConvertUtils.isNotEmpty(lowAppId) && !"undefined".equals(lowAppId)){
                extActProcess.setLowAppId(lowAppId);
            }
            if(oConvertUtils.isNotEmpty(tenantId)){
                // The tenant id must be numeric; otherwise parseInt throws NumberFormatException
                // and nothing is inserted.
                extActProcess.setTenantId(Integer.parseInt(tenantId));
            }
            extActProcess.setProcessXml(xml.getBytes(StandardCharsets.UTF_8));
            // New processes start at update count 1, and the response returns this count to the
            // designer.
            extActProcess.setUpdateCount(1);
            extActProcessMapper.insert(extActProcess);
            result.setMessage("流程创建成功");
            resultMap.put("id", extActProcess.getId());
        }

        //流程表单数据持久化
        if(StringUtils.isNotEmpty(extActProcessForm.getFormTableName())
                && !TriggerType.subEvent.name().equals(startType)){
            String relationCode = "";
            if(!TriggerType.userEvent.name().equals(startType)){
                // For example, a button-event process with table "order" and id "99" gets
                // "desform_order_99", while a user-event process gets "order_99".
                relationCode += "desform_";  // 表单相关配置前缀
            }
            relationCode += extActProcessForm.getFormTableName() + "_" + extActProcess.getId();
            extActProcessForm.setProcessId(extActProcess.getId());
            extActProcessForm.setRelationCode(relationCode);
            extActProcessFormService.saveOrUpdate(extActProcessForm);
        }

        List<String> updateIds = new ArrayList<>();
        // Read before the upsert loop, so it lists the nodes stored before this save.
        List<String> nodesIds = processUtils.selectProcessNodeIds(processDefinitionId);
        //1、保存流程图的节点数据
        if(ObjectUtils.isNotEmpty(extActProcessNodes)){
            String processKey = extActProcess.getProcessKey();
            for (ExtActProcessNode extActProcessNode : extActProcessNodes) {
                String nodeCode = extActProcessNode.getProcessNodeCode();
                // Nodes are matched by process key and node code, not by row id. A match keeps the
                // stored id, so the update overwrites it in place.
                ExtActProcessNode check = extActProcessNodeMapper.queryByNodeCodeAndProcessKey(processKey, nodeCode);
                if(check == null) {
                    extActProcessNode.setProcessId(extActProcess.getId());
                    extActProcessNodeMapper.insert(extActProcessNode);
                }else{
                    extActProcessNode.setId(check.getId());
                    extActProcessNode.setProcessId(extActProcess.getId());
                    updateIds.add(extActProcessNode.getId());
                    extActProcessNodeMapper.updateById(extActProcessNode);
                }
            }
        }

        //修改流程时，删除未更新的节点数据
        if(StringUtils.isNotEmpty(processDefinitionId)){
            // Only on the update path are stored nodes without a match in this design deleted. For
            // example, stored A, B and C with a design holding A, C and D delete only B.
            List<String> delIds = nodesIds.stream().filter(e -> !updateIds.contains(e)).collect(Collectors.toList());
            if(ObjectUtils.isNotEmpty(delIds)){
                extActProcessNodeService.removeBatchByIds(delIds);
            }
        }

        //2、并且更新当前流程的被子流程列表数据
        updateSubFlowSourceInfo(extActProcess.getId(), extActProcess.getProcessName(), extActProcess.getProcessJson());

        resultMap.put("updateCount", extActProcess.getUpdateCount());
        result.setResult(resultMap);
        return result;
    }

    /**
     * 更新流程节点配置
     */
    @RequestMapping(value = "/saveConfigure")
    @ResponseBody
    public Result saveConfigure(HttpServletRequest request, ExtActProcessNode extActProcessNode) throws Exception {
        Result result = new Result();
        String processId = extActProcessNode.getProcessId();
        String processNodeCode = extActProcessNode.getProcessNodeCode();
        // The node is looked up by process id and node code. A client-supplied id is then replaced
        // with the stored one, so the update always targets the existing row.
        ExtActProcessNode processNode = processUtils.getExtActProcessNode(processId, processNodeCode);
        if(ObjectUtils.isEmpty(processNode)){
            result.setMessage("流程未发布");
            result.setSuccess(false);
        }else {
            result.setMessage("保存成功");
            extActProcessNode.setId(processNode.getId());
            extActProcessNodeMapper.updateById(extActProcessNode);
        }
        return result;
    }

    /**
     * 执行流程
     */
    @RequestMapping(value = "/executeProcess")
    @ResponseBody
    public AjaxJson executeProcess(@RequestParam("dataId") String dataId, @RequestParam("processId") String processId,@RequestParam("desformCode") String desformCode) throws Exception {
        AjaxJson ajaxJson = new AjaxJson();
        // The binding for this process and form decides which data action is performed.
        ExtActProcessForm extActProcessForm = processUtils.selectProcessFormByProcessIdAndFormCode(processId, desformCode);
        if(ObjectUtils.isNotEmpty(extActProcessForm)){
            String action = extActProcessForm.getTriggerAction();
            // Needs an authenticated Shiro subject; without one the principal is null and reading
            // its username throws.
            LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            log.info("获取流程发起人 = {}", loginUser.getUsername());
            // Loaded before branching but used only by the update branch.
            DesignFormData designFormData = minFlowUtils.loadMongoFormData(desformCode, dataId);
            //删除时触发
            if(DataAction.delete.getAction().equals(action)) {
                // A delete trigger removes the record logically and starts no process here.
                designFormDataService.removeLogicallyById(desformCode, dataId);
            }
            if(DataAction.add.getAction().equals(action) || DataAction.add_update.getAction().equals(action)) {
                // Add and add-or-update triggers start the process as the current user, and the
                // start API's message and success flag are passed back.
                Result result = signalProcessStartApi.signalStartProcess(action, dataId, null, desformCode, loginUser.getUsername());
                ajaxJson.setMsg(result.getMessage());
                ajaxJson.setSuccess(result.isSuccess());
            }
            //更新时触发
            if(DataAction.update.getAction().equals(action)) {
                // An update trigger saves the record again with a new update time.
                designFormData.setUpdateTime(DateUtils.getDate());
                designFormDataService.editOne(designFormData);
            }
        }else{
            log.error("extActProcessForm 为空，processId={}，desformCode={}", processId, desformCode);
            ajaxJson.setMsg("启动失败，查不到流程与表单配置！");
        }
        return ajaxJson;
    }

    /**
     * 根据cron生成执行时间
     */
    @RequestMapping(value = "/generateExecTime")
    @ResponseBody
    public AjaxJson generateExecTime(ChildAttr childAttr) throws Exception {
        AjaxJson ajaxJson = new AjaxJson();
        if(ObjectUtils.isNotEmpty(childAttr)){
            // The cron expression is built from the ChildAttr schedule fields. If it comes out
            // empty, no fire times are returned.
            String cron = MinFlowUtils.buildCronExpression(childAttr);
            if(ObjectUtils.isNotEmpty(cron)) {
                // Fire times are computed only within the given begin and end date strings.
                ajaxJson.setObj(MinFlowUtils.computeCronFireTimes(cron, childAttr.getBeginDateStr(), childAttr.getEndDateStr()));
            }
        }
        return ajaxJson;
    }

    /** 更新子流程的来源流程信息
     * @param id 流程id
     * @param processName 流程名称
     * @param jsonStr json
     */
    private void updateSubFlowSourceInfo(String id, String processName, String jsonStr) {
        // A null JSON string or a missing subFlowList leaves every sub-process unchanged.
        if(jsonStr != null) {
            JSONObject processJson = JSONObject.parseObject(jsonStr);
            String subFlowListKey = "subFlowList";
            if (processJson.containsKey(subFlowListKey)) {
                JSONArray subFlowList = processJson.getJSONArray(subFlowListKey);
                if(subFlowList != null && subFlowList.size() > 0){
                    for(int i = 0; i < subFlowList.size(); i++) {
                        JSONObject json = subFlowList.getJSONObject(i);
                        String subProcessId = json.getString("subProcessId");
                        String subNodeName = json.getString("subNodeName");
                        Integer status = json.getInteger("status");  // 1表示删除
                        // A sub-process id with no stored row is skipped.
                        MyExtActProcess subProcess = extActProcessMapper.selectById(subProcessId);
                        if(subProcess != null) {
                            String subProcessJsonText = subProcess.getProcessJson();
                            if (subProcessJsonText != null) {
                                JSONObject subProcessJson = JSONObject.parseObject(subProcessJsonText);
                                String subFlowSourceInfoKey = "subFlowSourceInfo";
                                List<SubFlowSourceInfo> newInfos = new ArrayList<>();
                                if(subProcessJson.containsKey(subFlowSourceInfoKey)) {
                                    String sourceInfoText = subProcessJson.getString(subFlowSourceInfoKey);
                                    if (oConvertUtils.isNotEmpty(sourceInfoText)) {
                                        List<SubFlowSourceInfo> infos = JSON.parseArray(sourceInfoText, SubFlowSourceInfo.class);
                                        // Entries already pointing at this main process are
                                        // dropped first, so each sub-process lists this process at
                                        // most once. If the same sub-process appears twice in the
                                        // list, the last entry's node name wins.
                                        newInfos = infos.stream().filter(item -> !item.getMainProcessId().equals(id))
                                                .collect(Collectors.toList());
                                    }
                                }
                                // Status 1 removes the back reference; any other or missing status
                                // re-adds it. For example, with sources [M1, M2], saving M1 with
                                // status 0 gives [M2, M1], while status 1 gives [M2].
                                if(status == null || !status.equals(1)){
                                    newInfos.add(new SubFlowSourceInfo(
                                            id,
                                            processName,
                                            subNodeName
                                    ));
                                }
                                // The rebuilt list replaces the old one even when it is empty, and
                                // each sub-process row is written separately.
                                subProcessJson.put(subFlowSourceInfoKey, newInfos);
                                subProcess.setProcessJson(subProcessJson.toString(SerializerFeature.WriteMapNullValue));
                                extActProcessMapper.updateById(subProcess);
                            }
                        }
                    }
                }
            }
        }
    }
}
