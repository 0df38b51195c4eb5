/*
 * Serves the mini flow designer's HTTP endpoints. They read process definitions, save a designed
 * flow together with its form binding and nodes, save node settings, act on form data according to
 * the bound trigger action, and preview timer fire times. saveFlow is the main path. It normalizes
 * the posted process by start type and has ProcessXmlBuilder turn it into XML while filling a form
 * record and a node list. It then inserts or updates the process row, upserts the form binding and
 * the nodes, prunes nodes that are no longer present, and rewrites back-references in any
 * referenced subflows. AdapterBootstrap.initialize runs once, when the class is loaded, before any
 * endpoint can be called.
 */
package org.jeecg.modules.extbpm.process.adapter.reflection;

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

import org.apache.commons.lang.StringUtil;
import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.miniflow.ISignalProcessStartApi;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.adapter.ProcessXmlBuilder;
import org.jeecg.modules.extbpm.process.adapter.bootstrap.AdapterBootstrap;
import org.jeecg.modules.extbpm.process.adapter.template.StartEventType;
import org.jeecg.modules.extbpm.process.adapter.template.FormDataAction;
import org.jeecg.modules.extbpm.process.adapter.template.NodeType;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller("miniDesFlowController")
@RequestMapping("/act/designer/miniDesFlow/api")
public class MiniDesFlowController{
    private static final Logger log = LoggerFactory.getLogger(MiniDesFlowController.class);
    @Autowired
    private MyExtActProcessMapper     extActProcessMapper;
    @Autowired
    private ExtActProcessNodeMapper extActProcessNodeMapper;
    @Autowired
    private IExtActProcessFormService extActProcessFormService;
    @Autowired
    private     IExtActProcessNodeService extActProcessNodeService;
    @Autowired
    private     ISignalProcessStartApi signalProcessStartApi;
    @Autowired
    private     ProcessUtils processUtils;
    @Autowired
    private MinFlowUtils minFlowUtils;
    @Autowired
    public IDesignFormDataService designFormDataService;


    static {
        // Runs once per class loading, so the adapter is initialized before the first request
        // reaches any endpoint.
        AdapterBootstrap.initialize();
    }

    @GetMapping("/getProcess")
    @ResponseBody
    public Result<MyExtActProcess> getProcess(@RequestParam("processId") String processId){
        // selectById gives null for an unknown id, and that null is returned inside a successful
        // Result.
        MyExtActProcess process = extActProcessMapper.selectById(processId);
        return Result.ok(process);
    }

    @GetMapping("/getProcessFormStatus")
    @ResponseBody
    public Result<?> getProcessFormStatus(@RequestParam("processDefinitionId") String processDefinitionId){
        // The definition id must contain a colon, and the key is the text before the first one,
        // e.g. "leave:3:1001" gives "leave". Without a colon indexOf returns -1 and substring
        // throws.
        String processKey = processDefinitionId.substring(0, processDefinitionId.indexOf(":"));
        LambdaQueryWrapper<MyExtActProcess> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(ExtActProcess::getProcessKey, processKey);
        List<MyExtActProcess> list = extActProcessMapper.selectList(queryWrapper);
        Result result = new Result<>();
        result.setSuccess(true);
        // Success stays true when no process has this key or its start type is anything else. Only
        // the first matching row is checked.
        if(list != null && list.size() > 0){
            MyExtActProcess extActProcess = list.get(0);
            String startType = extActProcess.getStartType();
            // Flows started by timer or by user are reported with success false.
            if(StartEventType.timerEvent.name().equals(startType) || StartEventType.userEvent.name().equals(startType)){
                result.setSuccess(false);
            }
        }
        return result;
    }

    @GetMapping("/processList")
    @ResponseBody
    public Result<List<MyExtActProcess>> getProcessList(@RequestParam(value = "startType", required = false) String startType){
        QueryWrapper<MyExtActProcess> queryWrapper = new QueryWrapper<>();
        // Only these three columns are loaded, so every other field of the returned entities is
        // null.
        queryWrapper.select("id", "process_name", "process_key");
        // The start type filter is added only when a start type is given. Otherwise every process
        // is listed.
        queryWrapper.lambda().eq(StringUtil.isNotEmpty(startType), ExtActProcess::getStartType, startType);
        List<MyExtActProcess> list = extActProcessMapper.selectList(queryWrapper);
        return Result.ok(list);
    }

    @RequestMapping(value = "/saveFlow")
    @ResponseBody
    public Result saveFlow(HttpServletRequest request, MyExtActProcess extActProcess) throws Exception {
        Result result = new Result<>();
        Map<String, Object> resultMap = new HashMap<>();
        // Holds the id as posted, before any id is generated below. An empty value here sends the
        // save down the insert branch.
        String processId = extActProcess.getId();//流程id
        String customProcessId = extActProcess.getCustomProcessId();
        List<ExtActProcessNode> extActProcessNodes = new ArrayList<>();//需要插入的流程节点
        ExtActProcessForm extActProcessForm = new ExtActProcessForm();

        String startType = extActProcess.getStartType();
        if(ObjectUtils.isNotEmpty(startType)){
            // A new button-started flow gets a generated id, but processId stays empty, so it is
            // still inserted. Example: no id and no custom id means IdWorker supplies the id and
            // the insert branch stores the row under it.
            if(StartEventType.buttonEvent.name().equals(startType) && ObjectUtils.isEmpty(customProcessId) && ObjectUtils.isEmpty(extActProcess.getId())){
                //按钮启动后台生成processId
                extActProcess.setId(IdWorker.getIdStr());
            }
            if(StartEventType.subEvent.name().equals(startType)){
                //子流程 如果传的 自定义的 key 一定要给他赋值
                if(oConvertUtils.isNotEmpty(customProcessId)){
                    // A custom id "abc" gives the process key "processabc".
                    extActProcess.setProcessKey("process" + customProcessId);
                }
                String processJson = extActProcess.getProcessJson();
                if(processJson != null){
                    JSONObject jStr = JSONObject.parseObject(processJson);
                    JSONObject attrObject = jStr.getJSONObject("attr");
                    // The posted JSON is expected to carry an attr object. The subform settings
                    // are adjusted only when it has subFormTableObject.
                    if(attrObject.containsKey("subFormTableObject")){
                        JSONObject subFormTableObject = attrObject.getJSONObject("subFormTableObject");
                        String nodeType = subFormTableObject.getString("nodeType");
                        // nodeTypeMain is written only once. Later saves therefore keep the
                        // original type instead of the "search" value that replaces getMore below.
                        if(!subFormTableObject.containsKey("nodeTypeMain")){
                            subFormTableObject.put("nodeTypeMain", nodeType);
                        }
                        if(NodeType.getMore.name().equals(nodeType)){
                            subFormTableObject.put("nodeType", NodeType.search.name());
                        }

                        // The JSON is written back with null values kept. This happens only when
                        // subFormTableObject was present.
                        extActProcess.setProcessJson(jStr.toString(SerializerFeature.WriteMapNullValue));
                    }
                    JSONArray variableList = jStr.getJSONArray("variableList");
                    // A non-empty variableList tells the caller, through hasVar, that this subflow
                    // passes variables.
                    if(variableList != null && variableList.size() > 0){
                        //子流程有变量传递
                        resultMap.put("hasVar", true);
                    }
                }

            }
        }

        // The id is looked up after any generated id has been set. A process that already has a
        // form binding keeps that binding's id, so saveOrUpdate below replaces the binding instead
        // of adding a second one.
        if(ObjectUtils.isNotEmpty(extActProcess.getId())){
            ExtActProcessForm existProcessForm = processUtils.selectProcessFormByProcessId(extActProcess.getId());
            if(ObjectUtils.isNotEmpty(existProcessForm)){
                //已有流程表单则沿用其id
                extActProcessForm.setId(existProcessForm.getId());
            }
        }
        // There is no earlier binding, so a new id is assigned before the XML is built.
        if(ObjectUtils.isEmpty(extActProcessForm.getId())){
            extActProcessForm.setId(IdWorker.getIdStr());
        }

        String lowAppId = TokenUtils.getLowAppIdByRequest(request);
        String tenantId = TokenUtils.getTenantIdByRequest(request);
        // The form record and the node list are read after this call. Whatever the builder puts
        // into them is what gets stored below.
        String xml = ProcessXmlBuilder.buildProcessXml(extActProcess, extActProcessForm, extActProcessNodes, tenantId);
        log.info(" lowAppId ：" + lowAppId);
        log.info(" tenantId ：" + tenantId);

        // A custom id takes the update branch only if a row with that id exists. Otherwise
        // processId is cleared, which forces the insert branch, and that branch then uses the
        // custom id as the row id.
        if(StringUtil.isNotEmpty(customProcessId)){
            //自定义流程id
            MyExtActProcess process = extActProcessMapper.selectById(customProcessId);
            if(ObjectUtils.isNotEmpty(process)){
                //自定义流程id存在，则更新
                processId = customProcessId;
            } else{
                processId = null;
            }
        }
        if(StringUtil.isNotEmpty(processId)){
            //修改
            extActProcess.setNote(null);
            // The XML is stored as UTF-8 bytes, and the note is cleared before the update.
            extActProcess.setProcessXml(xml.getBytes(StandardCharsets.UTF_8));
            int update = extActProcessMapper.updateById(extActProcess);
            resultMap.put("id", extActProcess.getId());
            // When no row is updated, the method returns at once with this error. The form
            // binding, the nodes and the subflow references are then left untouched.
            if(update <= 0){
                return Result.error("流程修改失败，不是最新版本，请重新进入设计页面！");
            }
            result.setMessage("流程修改成功");
        } else{
            //新增
            if(ObjectUtils.isNotEmpty(extActProcess.getCustomProcessId())){
                extActProcess.setId(extActProcess.getCustomProcessId());
            }
            // A new process starts unpublished. The empty-only defaults below use getString's
            // fallback, so values that were posted are kept.
            extActProcess.setProcessStatus(WorkFlowGlobals.Process_Deploy_NO);//未发布
            extActProcess.setRunConcurrentMode(oConvertUtils.getString(extActProcess.getRunConcurrentMode(), WorkFlowGlobals.RUN_CONCURRENT_MODE_PARALLEL));
            extActProcess.setOpenStatus(Integer.parseInt("1"));//默认允许打开
            extActProcess.setBackStatus(oConvertUtils.getString(extActProcess.getBackStatus(), "1"));//默认允许驳回
            extActProcess.setGraphicStatus(oConvertUtils.getString(extActProcess.getGraphicStatus(), "1"));//默认允许流程跟踪显示
            extActProcess.setUrgeStatus(oConvertUtils.getString(extActProcess.getUrgeStatus(), "1"));//默认允许催办
            extActProcess.setTriggerOtherProcess(oConvertUtils.getString(extActProcess.getTriggerOtherProcess(), "0"));//是否触发其他流程 0否，1是 默认为否
            extActProcess.setUrgeStatus(oConvertUtils.getString(extActProcess.getUrgeStatus(), "1"));//默认允许催办
            log.info(xml);
            // The literal string "undefined" from the request is treated like a missing app id.
            if(oConvertUtils.isNotEmpty(lowAppId) && !"undefined".equals(lowAppId)){
                extActProcess.setLowAppId(lowAppId);
            }
            if(oConvertUtils.isNotEmpty(tenantId)){
                // A tenant id that is not numeric makes parseInt throw, and the process is then
                // not inserted.
                extActProcess.setTenantId(Integer.parseInt(tenantId));
            }
            extActProcess.setProcessXml(xml.getBytes(StandardCharsets.UTF_8));
            // A new process starts with update count 1, and that value is returned to the caller.
            extActProcess.setUpdateCount(1);
            extActProcessMapper.insert(extActProcess);
            result.setMessage("流程创建成功");
            resultMap.put("id", extActProcess.getId());
        }
        // 保存流程表单
        if(StringUtil.isNotEmpty(extActProcessForm.getFormTableName()) && !(StartEventType.subEvent.name().equals(startType))){
            String relationCode = "";
            if(!StartEventType.userEvent.name().equals(startType)){
                //在线表单
                relationCode += "desform_";
            }
            // Example: table "t_leave", process "123" and a button start give
            // "desform_t_leave_123". A user start gives "t_leave_123".
            relationCode = relationCode + extActProcessForm.getFormTableName() + "_" + extActProcess.getId();// 关联编码：表名_流程ID
            extActProcessForm.setProcessId(extActProcess.getId());
            extActProcessForm.setRelationCode(relationCode);
            extActProcessFormService.saveOrUpdate(extActProcessForm);
        }
        // 保存流程节点
        List<String> savedId = new ArrayList<>();
        // The ids of the nodes stored before this save. They are used only on the update branch
        // below.
        List<String> allId = processUtils.selectProcessNodeIds(processId);//修改之前有的节点id
        if(ObjectUtils.isNotEmpty(extActProcessNodes)){
            String processKey = extActProcess.getProcessKey();
            for(ExtActProcessNode extActProcessNode : extActProcessNodes){
                String processNodeCode = extActProcessNode.getProcessNodeCode();
                // Nodes are matched by process key and node code. A node whose code already exists
                // under the key is updated in place and keeps its row id.
                ExtActProcessNode byNodeCodeAndProcessKey = extActProcessNodeMapper.queryByNodeCodeAndProcessKey(processKey, processNodeCode);
                if(byNodeCodeAndProcessKey == null){
                    //没有  则插入数据库
                    extActProcessNode.setProcessId(extActProcess.getId());
                    extActProcessNodeMapper.insert(extActProcessNode);
                } else{
                    //有  则修改数据库
                    extActProcessNode.setId(byNodeCodeAndProcessKey.getId());
                    extActProcessNode.setProcessId(extActProcess.getId());
                    // Only updated nodes are recorded. Newly inserted nodes cannot be in allId, so
                    // they are never pruned.
                    savedId.add(extActProcessNode.getId());
                    extActProcessNodeMapper.updateById(extActProcessNode);
                }
            }

        }
        if(StringUtil.isNotEmpty(processId)){
            //修改时删除本次未保存的原有节点
            List<String> collect = allId.stream().filter(id -> !savedId.contains(id)).collect(Collectors.toList());
            if(ObjectUtils.isNotEmpty(collect)){
                extActProcessNodeService.removeBatchByIds(collect);
            }
        }

        // 处理子流程引用的数据
        saveSubFlowSources(extActProcess.getId(), extActProcess.getProcessName(), extActProcess.getProcessJson());

        // On the update branch this is whatever update count the entity holds after updateById.
        resultMap.put("updateCount", extActProcess.getUpdateCount());
        result.setResult(resultMap);
        return result;
    }

    /**
     * 流程节点配置
     */
    @RequestMapping(value = "/saveConfigure")
    @ResponseBody
    public Result saveConfigure(HttpServletRequest request, ExtActProcessNode extActProcessNode) throws Exception {
        Result result = new Result<>();
        String processId = extActProcessNode.getProcessId();
        String nodeId = extActProcessNode.getProcessNodeCode();
        // The node row is found by process id and node code. It only exists once saveFlow has
        // stored the nodes.
        ExtActProcessNode processNode = processUtils.getExtActProcessNode(processId, nodeId);
        if(ObjectUtils.isEmpty(processNode)){
            result.setMessage("流程未发布");
            result.setSuccess(false);
            return result;
        }
        result.setMessage("保存成功");
        // The stored row id is copied onto the posted node, so updateById overwrites that row with
        // the posted fields.
        extActProcessNode.setId(processNode.getId());
        extActProcessNodeMapper.updateById(extActProcessNode);
        return result;
    }

    /**
     * 流程启动或执行
     */
    @RequestMapping(value = "/executeProcess")
    @ResponseBody
    public AjaxJson executeProcess(@RequestParam("dataId") String dataId, @RequestParam("processId") String processId, @RequestParam("desformCode") String desformCode) throws Exception {
        AjaxJson ajaxJson = new AjaxJson();
        // Finds the form binding for this process and form code. Without a binding nothing is done
        // and an error message is returned.
        ExtActProcessForm extActProcessForm = processUtils.selectProcessFormByProcessIdAndFormCode(processId, desformCode);
        if(ObjectUtils.isNotEmpty(extActProcessForm)){
            String triggerAction = extActProcessForm.getTriggerAction();
            // The current principal is cast to LoginUser, so this endpoint needs an authenticated
            // Shiro subject.
            LoginUser loginUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            log.info("获取流程发起人 = {}", loginUser.getUsername());
            // 查询表单数据
            DesignFormData minFlowFormData = minFlowUtils.queryMongoFormData(desformCode, dataId);
            // 删除
            if(FormDataAction.delete.getAction().equals(triggerAction)){
                // Delete is a logical removal of the form data row.
                designFormDataService.removeLogicallyById(desformCode, dataId);
            }
            // 启动
            if(FormDataAction.add.getAction().equals(triggerAction) || FormDataAction.add_update.getAction().equals(triggerAction)){
                // Add and add_update start the process through the signal API, and its message and
                // success flag are passed on. The other actions leave the AjaxJson flags at their
                // defaults.
                Result result = signalProcessStartApi.signalStartProcess(triggerAction, dataId, null, desformCode, loginUser.getUsername());
                ajaxJson.setMsg(result.getMessage());
                ajaxJson.setSuccess(result.isSuccess());
            }
            //修改
            if(FormDataAction.update.getAction().equals(triggerAction)){
                // Update stamps the current date on the queried form data and saves it back.
                minFlowFormData.setUpdateTime(DateUtils.getDate());
                designFormDataService.editOne(minFlowFormData);
            }
        } else{
            log.error("extActProcessForm 为空，processId={}，desformCode={}", processId, desformCode);
            ajaxJson.setMsg("启动失败，查不到流程与表单配置！");
        }
        return ajaxJson;

    }

    /**
     * 计算执行时间
     */
    @RequestMapping(value = "/generateExecTime")
    @ResponseBody
    public AjaxJson generateExecTime(ChildAttr childAttr) throws Exception {
        AjaxJson ajaxJson = new AjaxJson();
        if(ObjectUtils.isNotEmpty(childAttr)){
            // The cron expression is built from the child attributes. When it comes back empty, no
            // fire times are returned.
            String cron = MinFlowUtils.buildCronExpression(childAttr);
            if(ObjectUtils.isNotEmpty(cron)){
                // The fire times are limited to the window between the begin and end date strings.
                ajaxJson.setObj(MinFlowUtils.computeNextFireTimes(cron, childAttr.getBeginDateStr(), childAttr.getEndDateStr()));
            }
        }
        return ajaxJson;
    }

    /**
     * 保存子流程引用的数据
     * 更换子流程的时候
     * 1.找到原来子流程data
     * 2.删除掉 mainProcessId == mainProcessId 的所有数据，并保存新的数据，通过status判断引用还是没有引用
     *
     * @param mainProcessId   主流程id
     * @param mainProcessName 主流程name
     * @param processJson     主流程json
     */
    private void saveSubFlowSources(String mainProcessId, String mainProcessName, String processJson){
        // 处理子流程引用的数据
        if(processJson != null){
            // For each entry in the main flow's subFlowList, the referenced subflow's
            // subFlowSourceInfo list is rewritten to point back at this main flow.
            JSONObject jStr = JSONObject.parseObject(processJson);
            String subFlowList = "subFlowList";
            if(jStr.containsKey(subFlowList)){
                JSONArray subFlowListArray = jStr.getJSONArray(subFlowList);
                if(subFlowListArray != null && subFlowListArray.size() > 0){
                    for(int j = 0; j < subFlowListArray.size(); j++){
                        JSONObject jsonObject = subFlowListArray.getJSONObject(j);
                        String subProcessId = jsonObject.getString("subProcessId");
                        String subNodeName = jsonObject.getString("subNodeName");
                        Integer status = jsonObject.getInteger("status");
                        // 查询子流程，更新子流程引用的数据
                        MyExtActProcess subExtActProcess = extActProcessMapper.selectById(subProcessId);
                        // Subflows that cannot be found, or that have no process JSON, are
                        // skipped.
                        if(subExtActProcess != null){
                            String subProcessJson = subExtActProcess.getProcessJson();
                            if(subProcessJson != null){
                                JSONObject subJStr = JSONObject.parseObject(subProcessJson);
                                String subFlowSourceInfo = "subFlowSourceInfo";
                                List<SubFlowSourceInfo> subFlowSourceInfoList = new ArrayList<>();
                                if(subJStr.containsKey(subFlowSourceInfo)){
                                    String subFlowSourceInfoJsonStr = subJStr.getString(subFlowSourceInfo);
                                    if(oConvertUtils.isNotEmpty(subFlowSourceInfoJsonStr)){
                                        // Every back-reference from this main process is dropped
                                        // first. The entry re-added below therefore carries the
                                        // current process and node names.
                                        subFlowSourceInfoList = JSON.parseArray(subFlowSourceInfoJsonStr, SubFlowSourceInfo.class);
                                        // 删除掉原来的数据
                                        subFlowSourceInfoList = subFlowSourceInfoList.stream()
                                                .filter(subFlowSourceInfo1 -> !subFlowSourceInfo1.getMainProcessId().equals(mainProcessId))
                                                .collect(Collectors.toList());
                                    }
                                }
                                // 保存新的数据
                                if(status == null || !status.equals(1)){
                                    subFlowSourceInfoList.add(new SubFlowSourceInfo(mainProcessId, mainProcessName, subNodeName));
                                }

                                // The list is stored under the same key with nulls kept, and the
                                // subflow row is updated.
                                subJStr.put(subFlowSourceInfo, subFlowSourceInfoList);
                                subExtActProcess.setProcessJson(subJStr.toString(SerializerFeature.WriteMapNullValue));
                                extActProcessMapper.updateById(subExtActProcess);
                            }
                        }
                    }
                }
            }
        }
    }
}
