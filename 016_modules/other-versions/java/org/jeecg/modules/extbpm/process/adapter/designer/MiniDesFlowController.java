/*
 * Backs a form-driven flow designer. Its endpoints read process records, report whether a
 * process's start type is timerEvent or userEvent, list processes by start type, save a designed
 * process, save node settings, run a form's configured trigger action, and preview scheduled run
 * times. saveFlow is the main path. It normalises sub-process JSON, builds BPMN XML through
 * BpmnProcessBuilder, then inserts or updates the process row, its form link and its node rows,
 * and finally calls updateSubFlowSources so that every sub-process referenced by this process
 * records the link back to it. The endpoints share only the injected mappers and services.
 */
package org.jeecg.modules.extbpm.process.adapter.designer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;
import com.baomidou.mybatisplus.core.toolkit.ObjectUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang.StringUtil;
import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.miniflow.ISignalProcessStartApi;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.adapter.BpmnProcessBuilder;
import org.jeecg.modules.extbpm.process.adapter.enums.FormEventType;
import org.jeecg.modules.extbpm.process.adapter.enums.StartEventType;
import org.jeecg.modules.extbpm.process.adapter.enums.FormActionType;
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
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

import static org.jeecg.modules.extbpm.process.adapter.constant.ProcessConstants.ATTR;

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
    @Autowired
    private ISignalProcessStartApi signalProcessStartApi;
    @Autowired
    private ProcessUtils processUtils;
    @Autowired
    private MinFlowUtils minFlowUtils;
    @Autowired
    public IDesignFormDataService designFormDataService;

    @GetMapping("/getProcess")
    @ResponseBody
    public Result<MyExtActProcess> getProcess(@RequestParam("processId") String processId){
        // MyBatis-Plus selectById returns null for an unknown id, so a missing process still comes
        // back as an ok result, with null data.
        return Result.ok(extActProcessMapper.selectById(processId));
    }

    /**
     * 获取流程对应 processDefinitionId 的表单是否为 timerEvent 或 userEvent
     * @param processDefinitionId
     * @return
     */
    @GetMapping("/getProcessFormStatus")
    @ResponseBody
    public Result<?> getProcessFormStatus(@RequestParam("processDefinitionId") String processDefinitionId){
        // Takes the text before the first colon as the process key, e.g. "process123:2:abc" gives
        // "process123". An id with no colon makes indexOf return -1, and substring then throws
        // StringIndexOutOfBoundsException.
        String processKey = processDefinitionId.substring(0, processDefinitionId.indexOf(":"));
        LambdaQueryWrapper<MyExtActProcess> queryWrapper = new LambdaQueryWrapper<MyExtActProcess>().eq(ExtActProcess::getProcessKey, processKey);
        List<MyExtActProcess> formList = extActProcessMapper.selectList(queryWrapper);
        // The result carries no data; callers read only the success flag.
        Result<List<MyExtActProcess>> result = new Result<>();
        result.setSuccess(true);
        // Only the first row with this key is checked. If no row matches, the flag stays true.
        if(formList!=null && formList.size()>0){
            String startType = formList.get(0).getStartType();
            if (StartEventType.timerEvent.name().equals(startType) || StartEventType.userEvent.name().equals(startType)) {
                result.setSuccess(false);
            }
        }
        return result;
    }


    /**
     * 获取某个启动类型流程列表
     * @param startType
     * @return
     */
    @GetMapping("/processList")
    @ResponseBody
    public Result<List<MyExtActProcess>> processList(@RequestParam(value = "startType", required = false) String startType){
        QueryWrapper<MyExtActProcess> wrapper = new QueryWrapper<>();
        // Only three columns are loaded, so every other field of the returned entities is null.
        wrapper.select("id","process_name","process_key");
        // The eq condition applies only when startType is non-empty; otherwise every process is
        // listed.
        wrapper.lambda().eq(StringUtil.isNotEmpty(startType), ExtActProcess::getStartType, startType);
        List<MyExtActProcess> list = extActProcessMapper.selectList(wrapper);
        return Result.ok(list);
    }

    /**
     * 设计流程保存
     * @param request
     * @param extActProcess
     * @return
     * @throws Exception
     */
    @RequestMapping(value="/saveFlow")
    @ResponseBody
    public Result saveFlow(HttpServletRequest request, MyExtActProcess extActProcess) throws Exception{
        Result msg=new Result();
        Map<String, Object> result = new HashMap<>();
        // Holds the id as submitted, before the generated id below. A new buttonEvent process
        // therefore still counts as new and takes the insert branch.
        String id=extActProcess.getId();
        // The custom id doubles as the sub-process key suffix, as the target row to update if that
        // row exists, and as the primary key on insert.
        String newId = extActProcess.getCustomProcessId();
        //流程节点存储
        List<ExtActProcessNode> processNodeList = new ArrayList<>();
        //流表单存储
        ExtActProcessForm processForm = new ExtActProcessForm();
        //流程启动方式
        String startType=extActProcess.getStartType();
        if(ObjectUtils.isNotEmpty(startType)){
            //自定义流程id ，仅用于 按钮启动流程
            if(startType.equals(StartEventType.buttonEvent.name()) && ObjectUtils.isEmpty(newId) && ObjectUtils.isEmpty(extActProcess.getId())){
                extActProcess.setId(IdWorker.getIdStr());
            }

            if(startType.equals(StartEventType.subEvent.name())){
                //自定义子流程id
                if(oConvertUtils.isNotEmpty(newId)){
                    // For example, custom id "123" gives process key "process123".
                    extActProcess.setProcessKey("process" + newId);
                }
                //获取是否获取多条数据
                String processJson = extActProcess.getProcessJson();
                if(processJson!=null){
                    JSONObject jsonObject = JSONObject.parseObject(processJson);
                    // ATTR is "attr". A processJson without an attr object leaves attrObject null,
                    // and the containsKey call below then throws NullPointerException.
                    JSONObject attrObject = jsonObject.getJSONObject(ATTR);
                    if(attrObject.containsKey("subFormTableObject")){
                        JSONObject subFormTableObject = attrObject.getJSONObject("subFormTableObject");
                        String nodeType = subFormTableObject.getString("nodeType");
                        // The first submitted nodeType is kept in nodeTypeMain and never
                        // overwritten later. Example: "getMore" is stored as nodeTypeMain
                        // "getMore", nodeType becomes "search", and a later save still sees
                        // nodeTypeMain "getMore".
                        if(!subFormTableObject.containsKey("nodeTypeMain")){
                            subFormTableObject.put("nodeTypeMain",nodeType);
                        }
                        if(FormEventType.getMore.name().equals(nodeType)){
                            subFormTableObject.put("nodeType", FormEventType.search.name());
                        }
                        // The JSON is written back only when subFormTableObject exists.
                        // WriteMapNullValue keeps keys whose value is null.
                        extActProcess.setProcessJson( jsonObject.toString(SerializerFeature.WriteMapNullValue));
                    }

                    //判断流程内是否存在变量
                    JSONArray variableList = jsonObject.getJSONArray("variableList");
                    // hasVar is only set when variables exist; the response has no key otherwise.
                    if(variableList!=null && variableList.size()>0){
                        result.put(("hasVar"),true);
                    }
                }
            }
        }

        //修改流程判断
        if(ObjectUtils.isNotEmpty(extActProcess.getId())){
            // Reuses the id of the existing form link so that saveOrUpdate further down updates
            // that row instead of adding a second one.
            ExtActProcessForm actProcessFormInfo = processUtils.selectProcessFormByProcessId(extActProcess.getId());
            if(ObjectUtils.isNotEmpty(actProcessFormInfo)){
                processForm.setId(actProcessFormInfo.getId());
            }
        }
        // 主键不存在 生成primary key
        if(ObjectUtils.isEmpty(processForm.getId())){
            processForm.setId(IdWorker.getIdStr());
        }

        //设置低代码应用编号
        String lowAppId = TokenUtils.getLowAppIdByRequest(request);
        String tenantId = TokenUtils.getTenantIdByRequest(request);
        //将ExtActProcess，ExtActProcessForm，List<ExtActProcessNode>属性转换成xml String
        String processXml = BpmnProcessBuilder.toBpmnXml(extActProcess, processForm, processNodeList,tenantId);
        log.info(" lowAppId ："+lowAppId);
        log.info(" tenantId ："+tenantId);

        // A custom id that matches a stored process makes it the update target. If it matches
        // nothing, id becomes null and the request saves a new copy.
        if(StringUtil.isNotEmpty(newId)){
            //判断原流程是否存在
            MyExtActProcess byId = extActProcessMapper.selectById(newId);
            if(ObjectUtils.isNotEmpty(byId)){
                id =newId;
                // id为空，表示 copy 并保存新流程
            }else {
                id = null;
            }
        }

        // Update branch. The row is located by extActProcess's own id.
        if(StringUtil.isNotEmpty(id)){
            extActProcess.setNote(null);
            //流程 XML 文件
            extActProcess.setProcessXml(processXml.getBytes(StandardCharsets.UTF_8));
            int updateCount = extActProcessMapper.updateById(extActProcess);
            result.put("id", extActProcess.getId());
            // Zero affected rows is treated as a stale version. Returning here skips the form
            // link, node and sub-flow steps.
            if(updateCount>0){
                msg.setMessage("流程修改成功");
            }else{
                return Result.error("流程修改失败，不是最新版本，请重新进入设计页面！");
            }
        }else{
            // On insert the custom id, when given, becomes the primary key.
            if(ObjectUtils.isNotEmpty(extActProcess.getCustomProcessId())){
                extActProcess.setId(extActProcess.getCustomProcessId());
            }
            // New processes start undeployed and open. Run mode, back, graphic, urge and
            // trigger-other-process flags fall back to parallel, "1", "1", "1" and "0".
            extActProcess.setProcessStatus(WorkFlowGlobals.Process_Deploy_NO);
            // 运行并发模式 ，串行或并行
            extActProcess.setRunConcurrentMode(oConvertUtils.getString(extActProcess.getRunConcurrentMode(), WorkFlowGlobals.RUN_CONCURRENT_MODE_PARALLEL));
            extActProcess.setOpenStatus(Integer.parseInt("1"));
            extActProcess.setBackStatus(oConvertUtils.getString(extActProcess.getBackStatus(), "1"));
            extActProcess.setGraphicStatus(oConvertUtils.getString(extActProcess.getGraphicStatus(), "1"));
            extActProcess.setUrgeStatus(oConvertUtils.getString(extActProcess.getUrgeStatus(), "1"));
            extActProcess.setTriggerOtherProcess(oConvertUtils.getString(extActProcess.getTriggerOtherProcess(), "0"));
            extActProcess.setUrgeStatus(oConvertUtils.getString(extActProcess.getUrgeStatus(), "1"));

            log.info(processXml);
            // The literal string "undefined" is discarded like an empty value.
            if(oConvertUtils.isNotEmpty(lowAppId) && !"undefined".equals(lowAppId)){
                extActProcess.setLowAppId(lowAppId);
            }
            if(oConvertUtils.isNotEmpty(tenantId)){
                // A non-numeric tenant id throws NumberFormatException here, before the insert.
                extActProcess.setTenantId(Integer.parseInt(tenantId));
            }
            //流程 XML 文件
            extActProcess.setProcessXml(processXml.getBytes(StandardCharsets.UTF_8));

            // New records start at update count 1, and this count is returned to the caller as
            // updateCount.
            extActProcess.setUpdateCount(1);
            extActProcessMapper.insert(extActProcess);
            msg.setMessage("流程创建成功");
            //extActProcess 为新增时 用于获取主键
            result.put("id",extActProcess.getId());
        }

        //保存流程与表单的关联
        if(StringUtil.isNotEmpty(processForm.getFormTableName()) && !StartEventType.subEvent.name().equals(startType)){
            String prefix = "";
            //非 userEvent 流程加 desform_ 前缀
            if (!StartEventType.userEvent.name().equals(startType)) {
                // Example: table "order" and process id "99" give relation code
                // "desform_order_99", or "order_99" for a userEvent process.
                prefix = prefix + "desform_";
            }
            String relationCode = prefix + processForm.getFormTableName()+ "_" + extActProcess.getId();
            processForm.setProcessId(extActProcess.getId());
            processForm.setRelationCode(relationCode);
            extActProcessFormService.saveOrUpdate(processForm);
        }

        //process node 更新或保存
        List<String> nodeIdsUpdate = new ArrayList<>();
        // 从数据库查询现有节点
        List<String> existingNodeIds = processUtils.selectProcessNodeIds(id);
        if(ObjectUtils.isNotEmpty(processNodeList)){
            String processKey = extActProcess.getProcessKey();
            for (ExtActProcessNode extActProcessNode : processNodeList) {
                String nodeCode = extActProcessNode.getProcessNodeCode();
                // Existing nodes are matched by process key and node code, not by process id.
                ExtActProcessNode extActProcessNodeDb = extActProcessNodeMapper.queryByNodeCodeAndProcessKey(processKey, nodeCode);
                if (extActProcessNodeDb == null) {
                    extActProcessNode.setProcessId(extActProcess.getId());
                    extActProcessNodeMapper.insert(extActProcessNode);
                } else {
                    extActProcessNode.setId(extActProcessNodeDb.getId());
                    extActProcessNode.setProcessId(extActProcess.getId());
                    nodeIdsUpdate.add(extActProcessNode.getId()); // 记录已更新的节点ID
                    extActProcessNodeMapper.updateById(extActProcessNode);
                }
            }
        }

        // Only on update: node rows that existed before this save and were not matched by any
        // submitted node code are deleted.
        if(StringUtil.isNotEmpty(id)){
            // 删除数据库中未在本次更新列表中的节点
            List<String> nodeIdsDelete = existingNodeIds.stream()
                    .filter(nodeId -> !nodeIdsUpdate.contains(nodeId))
                    .collect(Collectors.toList());
            if(ObjectUtils.isNotEmpty(nodeIdsDelete)){
                extActProcessNodeService.removeBatchByIds(nodeIdsDelete);
            }
        }

        // Runs for both inserts and updates, using the possibly rewritten processJson.
        updateSubFlowSources(extActProcess.getId(),  extActProcess.getProcessName(),extActProcess.getProcessJson());

        result.put("updateCount",extActProcess.getUpdateCount());
        msg.setResult(result);
        return msg;
    }

    /**
     * 环节配置信息，保存到表ExtActProcessNode
     * @param request
     * @param extActProcessNode
     * @return
     * @throws Exception
     */
    @RequestMapping("/saveConfigure")
    @ResponseBody
    public Result saveConfigure(HttpServletRequest request, ExtActProcessNode extActProcessNode) throws Exception{
        Result msg=new Result();
        String processId= extActProcessNode.getProcessId();
        String processNodeCode=extActProcessNode.getProcessNodeCode();
        // The node must already exist for this process and code; configuration never creates node
        // rows.
        ExtActProcessNode nodeInfo = processUtils.getExtActProcessNode(processId, processNodeCode);
        if(ObjectUtils.isEmpty(nodeInfo)){
            msg.setMessage("流程未发布");
            msg.setSuccess(false);
            return msg;
        }
        msg.setMessage("保存成功");
        // Copies the stored id so that updateById overwrites the existing row.
        extActProcessNode.setId(nodeInfo.getId());
        extActProcessNodeMapper.updateById(extActProcessNode);
        return msg;
    }


    /**
     * 请求表单，触发流程
     * @param dataId
     * @param processId 流程Id
     * @param desformCode 表单code
     */
    @RequestMapping(value="/executeProcess")
    @ResponseBody
    public AjaxJson executeProcess(@RequestParam("dataId") String dataId
            ,@RequestParam("processId") String processId
            ,@RequestParam("desformCode") String desformCode) throws Exception{
        AjaxJson json = new AjaxJson();
        // The form-to-process configuration supplies the trigger action that selects the branch
        // below.
        ExtActProcessForm extActProcessForm = processUtils.selectProcessFormByProcessIdAndFormCode(processId, desformCode);
        if(ObjectUtils.isNotEmpty(extActProcessForm)){
            String action = extActProcessForm.getTriggerAction();
            LoginUser user = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            log.info("获取流程发起人 = {}",user.getUsername());
            //获取当前表单 desform数据
            DesignFormData desformData =  minFlowUtils.getDesignFormData(desformCode, dataId);
            if(FormActionType.delete.getAction().equals(action)){
                designFormDataService.removeLogicallyById(desformCode, dataId);
            }
            // Only add and add_update start a process, passing no form data object. The API's
            // message and success flag are copied into the response. The delete and update
            // branches leave both untouched.
            if(FormActionType.add.getAction().equals(action) || FormActionType.add_update.getAction().equals(action)){
                Result signalResult = signalProcessStartApi.signalStartProcess(action, dataId, null, desformCode, user.getUsername());
                json.setMsg(signalResult.getMessage());
                json.setSuccess(signalResult.isSuccess());
            }
            if(FormActionType.update.getAction().equals(action)){
                // An update action only refreshes the record's update time and saves it again.
                desformData.setUpdateTime(DateUtils.getDate());
                designFormDataService.editOne(desformData);
            }
        }else{
            log.error("extActProcessForm 为空，processId={}，desformCode={}",processId,desformCode);
            // Only the message is set here; the success flag is left at its default.
            json.setMsg("启动失败，查不到流程与表单配置！");
        }
        return json;
    }

    /**
     * 生成页面展示 执行时间
     * @param attr
     * @return
     */
    @RequestMapping(value="/generateExecTime")
    @ResponseBody
    public AjaxJson generateExecTime(ChildAttr attr) throws Exception{
        AjaxJson json = new AjaxJson();
        if(ObjectUtils.isNotEmpty(attr)){
            // When the attributes yield an empty expression, obj stays unset and the response is
            // empty.
            String name = MinFlowUtils.getExecExpression(attr);
            if(ObjectUtils.isNotEmpty(name)){
                json.setObj(MinFlowUtils.generateExecTimes(name, attr.getBeginDateStr(), attr.getEndDateStr()));
            }
        }
        return json;
    }

    /**
     * 更新子流程来源信息
     * @param mainProcessId 主流程ID
     * @param mainProcessName 主流程名称
     * @param mainProcessJson 主流程JSON
     */
    private void updateSubFlowSources(String mainProcessId, String mainProcessName,  String mainProcessJson) {
        // Keeps each referenced sub-process's subFlowSourceInfo list in step with this main
        // process. A null processJson, a missing subFlowList, an unknown subProcessId or a
        // sub-process without JSON is skipped.
        if (mainProcessJson != null) {
            JSONObject mainJsonObject = JSONObject.parseObject(mainProcessJson);
            String subFlowListKey = "subFlowList";

            if (mainJsonObject.containsKey(subFlowListKey)) {
                JSONArray subFlowList = mainJsonObject.getJSONArray(subFlowListKey);
                if (subFlowList != null && subFlowList.size() > 0) {
                    for (int i = 0; i < subFlowList.size(); i++) {
                        // 主流程中的子流程节点
                        JSONObject subFlowObj = subFlowList.getJSONObject(i);
                        String subProcessId = subFlowObj.getString("subProcessId");
                        String subNodeName = subFlowObj.getString("subNodeName");
                        //子节点状态，1表示注销
                        Integer status = subFlowObj.getInteger("status");

                        // The sub-process is re-read on every loop pass. If the same sub-process
                        // appears twice, the second pass sees the first pass's write, and the
                        // filter leaves only one entry for this main process.
                        MyExtActProcess subProcess = extActProcessMapper.selectById(subProcessId);
                        if (subProcess != null) {
                            String subProcessJson = subProcess.getProcessJson();
                            if (subProcessJson != null) {
                                JSONObject subJsonObject = JSONObject.parseObject(subProcessJson);
                                String subFlowSourceInfoKey = "subFlowSourceInfo";

                                List<SubFlowSourceInfo> subFlowSourceInfoList = new ArrayList<>();
                                //子流程 关联其他主流程集合
                                if (subJsonObject.containsKey(subFlowSourceInfoKey)) {
                                    String subFlowSourceInfoJson = subJsonObject.getString(subFlowSourceInfoKey);
                                    if(oConvertUtils.isNotEmpty(subFlowSourceInfoJson)){
                                        List<SubFlowSourceInfo> sourceInfos = JSON.parseArray(subFlowSourceInfoJson, SubFlowSourceInfo.class);
                                        // 过滤掉与当前主流程ID相同的项目
                                        subFlowSourceInfoList = sourceInfos.stream()
                                                .filter(info -> !info.getMainProcessId().equals(mainProcessId))
                                                .collect(Collectors.toList());
                                    }
                                }
                                //状态 不为注销，都加入
                                if(status == null || !status.equals(1)){
                                    subFlowSourceInfoList.add(new SubFlowSourceInfo(mainProcessId, mainProcessName, subNodeName));
                                }
                                // 使用序列化选项，WriteMapNullValue 以包含 null 值
                                subJsonObject.put(subFlowSourceInfoKey, subFlowSourceInfoList);
                                subProcess.setProcessJson(subJsonObject.toString(SerializerFeature.WriteMapNullValue));
                                extActProcessMapper.updateById(subProcess);
                            }
                        }
                    }
                }
            }
        }
    }


}
