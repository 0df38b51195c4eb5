/*
 * Serves the designer's JSON endpoints for reading, saving and starting processes. getProcess
 * returns one process row. saveFlow hands the submitted model to ProcessModelBuilder.toBpmnXml
 * together with an empty form-link object and an empty node list, then reads the form table name
 * and the nodes back from those two objects. It then inserts or updates the process, its form link
 * and its nodes, and on an update deletes stored nodes that were not matched again. executeProcess
 * finds the form link for a process and form code and starts the process through the signal-start
 * API with the link's trigger action and the current user's name.
 */
package org.jeecg.modules.extbpm.process.adapter.controller;

import com.baomidou.mybatisplus.core.toolkit.ObjectUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.miniflow.ISignalProcessStartApi;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.adapter.ProcessModelBuilder;
import org.jeecg.modules.extbpm.process.adapter.mapper.MyExtActProcessMapper;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessForm;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNode;
import org.jeecg.modules.extbpm.process.mapper.ExtActProcessFormMapper;
import org.jeecg.modules.extbpm.process.mapper.ExtActProcessNodeMapper;
import org.jeecg.modules.extbpm.process.service.IExtActProcessNodeService;
import org.jeecg.modules.joa.util.ProcessUtils;
import org.jeecgframework.designer.vo.AjaxJson;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 流程设计-保存流程设计
 */
@Controller("miniDesFlowController")
@RequestMapping("/act/designer/miniDesFlow/api")
public class ProcessFlowController  {

    /**
     * LOGGER
     */
    private static final Logger logger = LoggerFactory.getLogger(ProcessFlowController.class);

    /**
     * Typed to MyExtActProcess, so reads and writes include processJson.
     */
    @Autowired
    private MyExtActProcessMapper extActProcessMapper;
    @Autowired
    private ExtActProcessNodeMapper extActProcessNodeMapper;
    @Autowired
    private ExtActProcessFormMapper extActProcessFormMapper;
    @Autowired
    private IExtActProcessNodeService  extActProcessNodeService;
    @Autowired
    private ISignalProcessStartApi signalProcessStartApi;
    @Autowired
    private ProcessUtils processUtils;

    /**
     * 查询流程设计
     * @param processId   流程表id
     * @return
     */
    @GetMapping("/getProcess")
    @ResponseBody
    public Result<MyExtActProcess> queryProcess( @RequestParam("processId")String processId) {
        // selectById yields null for an unknown id, which is then wrapped as a successful Result.
        MyExtActProcess extActProcess = extActProcessMapper.selectById(processId);
        return Result.ok(extActProcess);
    }

    /**
     * 保存流程设计
     * @param request
     * @param process       流程对象
     * @return
     * @throws Exception
     */
    @RequestMapping("/saveFlow")
    @ResponseBody
    public Result saveFlow(HttpServletRequest request, MyExtActProcess process) throws Exception {
        // Raw Result; both branches below set its message and put the process id in it.
        Result result = new Result();
        // 流程对象id
        String id = process.getId();
        // 流程节点
        List<ExtActProcessNode> list = new ArrayList<ExtActProcessNode>();
        // After toBpmnXml, a blank form table name here means no form link is written, and an
        // empty list means no nodes are saved.
        ExtActProcessForm  extActProcessForm = new ExtActProcessForm();
        // 生成bpmn标准的xml
        String processXml = ProcessModelBuilder.toBpmnXml(process, extActProcessForm,list);
        //是否是多租户
        String lowAppId = oConvertUtils.getString(request.getParameter("lowAppId"));
        String tenantId = oConvertUtils.getString(request.getParameter("tenantId"));

        logger.info(" lowAppId ："+lowAppId);
        logger.info(" tenantId ："+tenantId);

        //获取对象的所有节点id
        List<String> processNodeIds = processUtils.selectProcessNodeIds(id);
        // 已存在的节点id，需要保留
        List<String> data =new ArrayList<String>();
        // 修改流程
        if(StringUtils.isNotEmpty(id)) {
            // 流程xml赋值
            process.setNote(null);
            // Stored as bytes in the platform default charset.
            process.setProcessXml(processXml.getBytes());

            // 重新更新流程对象
            extActProcessMapper.updateById(process);

            // 已有的关联表单修改，没有则新增
            if(StringUtils.isNotEmpty(extActProcessForm.getFormTableName())){
                // Looks for an existing link by process id and form table name; if one is found
                // its id is reused so updateById overwrites that row, otherwise a new row is
                // inserted.
                ExtActProcessForm extProcessForm =processUtils.selectProcessFormByProcessIdAndFormCode(process.getId(),extActProcessForm.getFormTableName());
                extActProcessForm.setProcessId(process.getId());
                if(ObjectUtils.isNotEmpty(extProcessForm)){
                    extActProcessForm.setId(extProcessForm.getId());
                    extActProcessFormMapper.updateById(extActProcessForm);
                }else{
                    // E.g. form table "demo" and process "123" give relation code
                    // "desform_demo_123".
                    extActProcessForm.setRelationCode("desform_"+extActProcessForm.getFormTableName()+"_"+ process.getId());
                    extActProcessFormMapper.insert(extActProcessForm);
                }
            }
            result.setResult(process.getId());
            result.setMessage("流程修改成功");
        }else {
            // 新增流程对象
            process.setProcessStatus(0);
            System.out.println(processXml);
            //设置应用id与租户id
            if(oConvertUtils.isNotEmpty(lowAppId)) {
                // App and tenant ids are only set on create; an update leaves the stored values.
                process.setLowAppId(lowAppId);
            }
            if(oConvertUtils.isNotEmpty(tenantId)){
                // A non-numeric tenantId throws NumberFormatException here, before anything is
                // inserted.
                process.setTenantId(Integer.parseInt(tenantId));
            }
            process.setProcessXml(processXml.getBytes());
            // 插入流程对象
            extActProcessMapper.insert(process);

            // 保存与表单的关联关系
            if(StringUtils.isNotEmpty(extActProcessForm.getFormTableName())){
                // Uses the id read after the insert, so it depends on the insert having set it on
                // the object.
                extActProcessForm.setProcessId(process.getId());
                extActProcessForm.setRelationCode("desform_"+extActProcessForm.getFormTableName()+"_"+ process.getId());
                extActProcessFormMapper.insert(extActProcessForm);
            }
            result.setMessage("流程创建成功");
            result.setResult(process.getId());
        }

        //保存或更新流程节点配置信息
        if(ObjectUtils.isNotEmpty(list)) {

            // Nodes are matched by process key plus node code, so a node whose code is unchanged
            // keeps its row id across saves.
            String processKey = process.getProcessKey();
            for (ExtActProcessNode node : list) {
                //判定节点是否已经存在
                String processNodeCode = node.getProcessNodeCode();
                ExtActProcessNode processNode = extActProcessNodeMapper.queryByNodeCodeAndProcessKey(processKey, processNodeCode);
                // 节点不存在
                if (processNode == null) {
                    node.setProcessId(process.getId());
                    extActProcessNodeMapper.insert(node);
                } else {
                    //更新节点配置信息
                    node.setId(processNode.getId());
                    node.setProcessId(process.getId());
                    // Only updated nodes are recorded as kept; newly inserted ones cannot be in
                    // the earlier id list anyway.
                    data.add(node.getId());
                    extActProcessNodeMapper.updateById(node);
                }
            }
        }

        if(StringUtils.isNotEmpty(id)){
            // Only on an update: if stored ids are [n1, n2, n3] and n1 and n3 were updated, n2 is
            // removed.
            processNodeIds = processNodeIds.stream().filter(item -> !data.contains(item)).collect(Collectors.toList());
            if(ObjectUtils.isNotEmpty(processNodeIds)){
                extActProcessNodeService.removeBatchByIds(processNodeIds);
            }
        }
        return result;
    }

    @RequestMapping("/executeProcess")
    @ResponseBody
    public AjaxJson executeProcess(@RequestParam("dataId") String dataId,@RequestParam("processId") String processId,
                                   @RequestParam("desformCode") String desformCode) throws Exception {
        AjaxJson j = new AjaxJson();
        // The link's trigger action names the signal used to start the process.
        ExtActProcessForm extActProcessForm = processUtils.selectProcessFormByProcessIdAndFormCode(processId, desformCode);
        if (ObjectUtils.isNotEmpty(extActProcessForm)) {
            String triggerAction = extActProcessForm.getTriggerAction();
            // The current Shiro user's name is passed as the starter of the process.
            LoginUser sysUser = (LoginUser) SecurityUtils.getSubject().getPrincipal();
            signalProcessStartApi.signalStartProcess(triggerAction, dataId, desformCode,sysUser.getUsername());
            j.setMsg("启动完成");
        } else {
            // No exception is raised; the failure shows only in the message.
            logger.error("extActProcessForm 为空，processId={}，desformCode={}", processId, desformCode);
            j.setMsg("启动失败，查不到流程与表单配置！");
        }
        return j;
    }

}
