/*
 * Manages process designs and their life in the Flowable engine. saveProcess parses the designer's
 * XML into a design row plus one node row per user task; deployProcess sends the XML to the
 * repository and copies the nodes per deployment; deleteProcess removes both. Each start path goes
 * through putStartVariables and then saveFlowData, and the draft path uses saveFlowData alone;
 * together they keep one flow-data row per relation code and record and write its status into the
 * form table. It also copies system users into the engine's identity store, where each role,
 * department and position becomes a group with memberships.
 */
package org.jeecg.modules.extbpm.process.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.alibaba.fastjson.JSONObject;

import javax.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.flowable.bpmn.converter.BpmnXMLConverter;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.UserTask;
import org.flowable.common.engine.impl.util.io.InputStreamSource;
import org.flowable.engine.IdentityService;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.repository.Deployment;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.idm.api.Group;
import org.flowable.idm.api.User;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.bpm.assignee.FlowUtil;
import org.jeecg.modules.bpm.dto.ProcessHisDTO;
import org.jeecg.modules.extbpm.process.common.ProcessConstants;
import org.jeecg.modules.extbpm.process.common.WorkFlowGlobals;
import org.jeecg.modules.extbpm.process.entity.ExtActFlowData;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessForm;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNode;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessNodeDeployment;
import org.jeecg.modules.extbpm.process.exception.ProcessException;
import org.jeecg.modules.extbpm.process.mapper.ExtActProcessMapper;
import org.jeecg.modules.extbpm.process.pojo.DepInfo;
import org.jeecg.modules.extbpm.process.pojo.ExtActProcessDTO;
import org.jeecg.modules.extbpm.process.pojo.PositionInfo;
import org.jeecg.modules.extbpm.process.pojo.ProcessLinkInfoDTO;
import org.jeecg.modules.extbpm.process.pojo.RoleInfo;
import org.jeecg.modules.extbpm.process.pojo.UserInfo;
import org.jeecg.modules.extbpm.process.service.IExtActFlowDataService;
import org.jeecg.modules.extbpm.process.service.IExtActFormDataService;
import org.jeecg.modules.extbpm.process.service.IExtActProcessFormService;
import org.jeecg.modules.extbpm.process.service.IExtActProcessNodeDeploymentService;
import org.jeecg.modules.extbpm.process.service.IExtActProcessNodeService;
import org.jeecg.modules.extbpm.process.service.IExtActProcessService;
import org.jeecg.modules.extbpm.process.service.IProcessDeployXmlRefresher;
import org.jeecgframework.designer.mock.MockProcessData;
import org.jeecgframework.designer.vo.AjaxJson;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 业务流程部署服务: the process designs, their deployment to the engine and the engine's copy of the
 * system's users, roles, departments and positions.
 */
@Slf4j
@Service("extActProcessService")
public class ExtActProcessServiceImpl extends ServiceImpl<ExtActProcessMapper, ExtActProcess> implements IExtActProcessService {

    /** 流程状态：已发布 */
    private static final Integer PROCESS_DEPLOYED = 1;

    /**
     * Engine repository, used to deploy design XML and to delete every deployment of a process
     * key.
     */
    @Autowired
    private RepositoryService repositoryService;

    /** 发布前刷新流程定义 XML 的扩展（简流按流程 JSON 重新生成） */
    @Autowired(required = false)
    private List<IProcessDeployXmlRefresher> deployXmlRefreshers;

    /**
     * Engine identity store for users, groups and memberships; also holds the authenticated user
     * around a process start so the engine records the initiator.
     */
    @Autowired
    private IdentityService identityService;

    /**
     * Node rows of a design: inserted by saveProcess, copied by deployProcess, removed by
     * deleteProcess.
     */
    @Autowired
    private IExtActProcessNodeService extActProcessNodeService;

    /**
     * Form bindings, looked up by relation code or by process id.
     */
    @Autowired
    private IExtActProcessFormService extActProcessFormService;

    /**
     * Per-deployment copies of a design's nodes, written by deployProcess.
     */
    @Autowired
    private IExtActProcessNodeDeploymentService extActProcessNodeDeploymentService;

    /**
     * Starts instances by process key, with the record id as business key.
     */
    @Autowired
    private RuntimeService runtimeService;

    /**
     * Flow-data rows, one per relation code and form record, found through findFlowData.
     */
    @Autowired
    private IExtActFlowDataService extActFlowDataService;

    /**
     * Writes the status column of form tables and reads designer form records.
     */
    @Autowired
    private IExtActFormDataService extActFormDataService;

    @Override
    public List<UserInfo> getBpmUsers() {
        return baseMapper.getBpmUsers();
    }

    /**
     * The mapper takes flowCode before processDesginType, the reverse of this method's parameter
     * order; the page carries the paging in and receives the records.
     */
    @Override
    public Page<ExtActProcessDTO> getPageExtActProcess(Page<ExtActProcessDTO> page, String processDesginType, String flowCode, String formTableName, QueryWrapper<ExtActProcess> queryWrapper) {
        page.setRecords(baseMapper.getPageExtActProcess(page, flowCode, processDesginType, formTableName, queryWrapper));
        return page;
    }

    /**
     * The mapper takes orgCodes before userIds, the reverse of this method's parameter order.
     */
    @Override
    public Page<UserInfo> getPageBpmUsers(String username, String realname, Page<UserInfo> pageList, Integer tenantId, String userIds, String orgCodes) {
        pageList.setRecords(baseMapper.getPageBpmUsers(pageList, username, realname, tenantId, orgCodes, userIds));
        return pageList;
    }

    @Override
    public List<RoleInfo> getBpmRoles(Integer tenantId, String roleIds, String orgCodes) {
        return baseMapper.getBpmRoles(tenantId, roleIds, orgCodes);
    }

    /**
     * Deploys the design's XML as a new version in the engine (the deployment's category names the
     * publisher), keeps the design's nodes as deployed and marks the design deployed.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deployProcess(ExtActProcess extActProcess) throws Exception {
        // Refreshers run first because they may regenerate processXml, and the emptiness check
        // below must see their result. The list is null when no refresher bean exists, because
        // injection is optional.
        if (deployXmlRefreshers != null) {
            for (IProcessDeployXmlRefresher refresher : deployXmlRefreshers) {
                refresher.refreshProcessXml(extActProcess);
            }
        }
        // A null or zero-length XML means nothing was designed; this throws before anything has
        // been written.
        if (extActProcess.getProcessXml() == null || extActProcess.getProcessXml().length == 0) {
            throw new ProcessException("流程未设计，不能发布");
        }
        // If no request is bound or the token can't be read, the failure is only logged at debug
        // and the deployment goes ahead with a null category.
        String publisher = null;
        try {
            publisher = JwtUtil.getUserNameByToken(SpringContextUtils.getHttpServletRequest());
        } catch (Exception e) {
            log.debug("发布人未知: {}", e.getMessage());
        }
        // Each call creates a new deployment, so the engine adds a new definition version for this
        // key. The .bpmn suffix on the resource name is what makes the engine parse it as a
        // process definition.
        Deployment deployment = repositoryService.createDeployment()
                .name(extActProcess.getProcessName())
                .key(extActProcess.getProcessKey())
                .category(publisher)
                .addBytes(extActProcess.getProcessKey() + ".bpmn", extActProcess.getProcessXml())
                .deploy();
        // Every current node, with its config JSON, is copied into rows tied to the new deployment
        // id, so the settings at deploy time stay recorded for that deployment.
        LambdaQueryWrapper<ExtActProcessNode> nodeQuery = new LambdaQueryWrapper<>();
        nodeQuery.eq(ExtActProcessNode::getProcessId, extActProcess.getId());
        List<ExtActProcessNodeDeployment> nodeDeployments = new ArrayList<>();
        for (ExtActProcessNode node : extActProcessNodeService.list(nodeQuery)) {
            ExtActProcessNodeDeployment nodeDeployment = new ExtActProcessNodeDeployment();
            nodeDeployment.setProcessId(extActProcess.getId());
            nodeDeployment.setDeploymentId(deployment.getId());
            nodeDeployment.setProcessNodeCode(node.getProcessNodeCode());
            nodeDeployment.setProcessNodeName(node.getProcessNodeName());
            nodeDeployment.setNodeConfigJson(node.getNodeConfigJson());
            nodeDeployments.add(nodeDeployment);
        }
        // A design with no nodes skips the batch insert.
        if (!nodeDeployments.isEmpty()) {
            extActProcessNodeDeploymentService.saveBatch(nodeDeployments);
        }
        // Status 1 is the value checkStartable requires before a start is allowed. An exception
        // thrown earlier means this update never runs.
        extActProcess.setProcessStatus(PROCESS_DEPLOYED);
        extActProcess.setProcessDeployTime(new Date());
        updateById(extActProcess);
    }

    /**
     * Removes the design with its nodes, forms, deployed nodes and every engine deployment of its key.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteProcess(ExtActProcess extActProcess) throws Exception {
        // Skipped for an empty key, so a design never saved with XML only loses its rows.
        // Otherwise each deployment holding a definition of this key is deleted with cascade true,
        // which in Flowable also removes its instances and history.
        if (oConvertUtils.isNotEmpty(extActProcess.getProcessKey())) {
            for (Deployment deployment : repositoryService.createDeploymentQuery().processDefinitionKey(extActProcess.getProcessKey()).list()) {
                repositoryService.deleteDeployment(deployment.getId(), true);
            }
        }
        // The nodes, form bindings and node deployments are removed by design id, in the same
        // transaction as the design row.
        extActProcessNodeService.remove(new LambdaQueryWrapper<ExtActProcessNode>().eq(ExtActProcessNode::getProcessId, extActProcess.getId()));
        extActProcessFormService.remove(new LambdaQueryWrapper<ExtActProcessForm>().eq(ExtActProcessForm::getProcessId, extActProcess.getId()));
        extActProcessNodeDeploymentService.remove(new LambdaQueryWrapper<ExtActProcessNodeDeployment>().eq(ExtActProcessNodeDeployment::getProcessId, extActProcess.getId()));
        removeById(extActProcess.getId());
    }

    @Override
    public void cleanBpmUser() {
        // Empties the whole engine identity store, every user and then every group, with no filter
        // by tenant.
        for (User user : identityService.createUserQuery().list()) {
            identityService.deleteUser(user.getId());
        }
        for (Group group : identityService.createGroupQuery().list()) {
            identityService.deleteGroup(group.getId());
        }
    }

    @Override
    public void cleanBpmUserByTenantId(String tenantId) {
        // Deletes only users that belong to the tenant in the system tables and also exist in the
        // engine; no groups are deleted here.
        for (UserInfo info : getSysUsersByTenantId(tenantId)) {
            if (identityService.createUserQuery().userId(info.getId()).count() > 0) {
                identityService.deleteUser(info.getId());
            }
        }
    }

    @Override
    public List<UserInfo> getSysUsers() {
        return baseMapper.getSysUsers();
    }

    @Override
    public List<UserInfo> getSysUsersByTenantId(String tenantId) {
        return baseMapper.getSysUsersByTenantId(tenantId);
    }

    @Override
    public List<RoleInfo> getSysRolesByUserId(String userId) {
        return baseMapper.getSysRolesByUserId(userId);
    }

    @Override
    public List<DepInfo> getSysDepsByUserId(String userId) {
        return baseMapper.getSysDepsByUserId(userId);
    }

    @Override
    public List<DepInfo> getOtherDepPostByUserId(String userId) {
        return baseMapper.getOtherDepPostByUserId(userId);
    }

    @Override
    public List<PositionInfo> getSysPositionsByUserId(String userId) {
        return baseMapper.getSysPositionsByUserId(userId);
    }

    /**
     * Writes the user into the engine's identity store and makes it a member of one group per role
     * code, department org code and position code.
     */
    @Override
    public void saveActIdMembership(UserInfo userInfo, List<RoleInfo> roles, List<DepInfo> deps, List<PositionInfo> positions) {
        // Clearing all memberships first makes this a full replace, so a role, department or
        // position the user no longer has drops out.
        deleteActIdMembership(userInfo.getId());
        // An existing engine user is reused, so a repeat call updates first name and email instead
        // of inserting a duplicate id.
        User user = identityService.createUserQuery().userId(userInfo.getId()).singleResult();
        if (user == null) {
            user = identityService.newUser(userInfo.getId());
        }
        user.setFirstName(userInfo.getFirstName());
        user.setEmail(userInfo.getEmail());
        identityService.saveUser(user);
        // Null lists are skipped. For example, roles admin and hr plus department A01 give
        // memberships in groups admin and hr (type role) and A01 (type depart).
        if (roles != null) {
            for (RoleInfo role : roles) {
                joinGroup(userInfo.getId(), role.getRoleCode(), role.getRoleName(), "role");
            }
        }
        if (deps != null) {
            for (DepInfo dep : deps) {
                joinGroup(userInfo.getId(), dep.getOrgCode(), dep.getDepartName(), "depart");
            }
        }
        if (positions != null) {
            for (PositionInfo position : positions) {
                joinGroup(userInfo.getId(), position.getCode(), position.getName(), "position");
            }
        }
    }

    @Override
    public void saveActIdMembershipByTenantId(UserInfo userId, List<RoleInfo> roles, List<DepInfo> deps, List<PositionInfo> positions) {
        // No tenant value is passed on, so this acts exactly like saveActIdMembership.
        saveActIdMembership(userId, roles, deps, positions);
    }

    @Override
    public void deleteActIdMembership(String userId) {
        // Removes only the memberships; groups stay even when left empty.
        for (Group group : identityService.createGroupQuery().groupMember(userId).list()) {
            identityService.deleteMembership(userId, group.getId());
        }
    }

    /**
     * Removes the engine's group of a role code, and so every membership in it.
     */
    @Override
    public void deleteFlowRoleSet(String roleCode) {
        // The count check means an unknown role code is a no-op instead of a delete on a missing
        // group.
        if (identityService.createGroupQuery().groupId(roleCode).count() > 0) {
            identityService.deleteGroup(roleCode);
        }
    }

    @Override
    public Map<String, Object> getDataById(String tableName, String primaryKey) {
        return baseMapper.getDataById(tableName, primaryKey);
    }

    /**
     * The row of getDataById with its keys in lower case and its Clob and Blob values dropped.
     */
    @Override
    public Map<String, Object> getJsonDataById(String tableName, String primaryKey) {
        Map<String, Object> row = getDataById(tableName, primaryKey);
        // Null when the mapper finds no row; startMutilProcessApi turns that into an error.
        if (row == null) {
            return null;
        }
        // Keys are lower-cased so the same names come out whatever case the database reports, for
        // example NAME and name both become name. If two columns differ only by case, the later
        // one in iteration wins.
        Map<String, Object> data = new HashMap<>(row.size());
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            // The result becomes process variables in startMutilProcessApi, so large-object values
            // are left out and only plain values reach the engine.
            if (!(entry.getValue() instanceof Clob) && !(entry.getValue() instanceof Blob)) {
                data.put(entry.getKey().toLowerCase(), entry.getValue());
            }
        }
        return data;
    }

    /**
     * Starts the process of the form's design for a form record: the variables are the record's
     * data and the system keys; the design must be deployed and open, and a record runs one process
     * at a time. The starter's user is the initiator (applyUserId), the title the form's title
     * expression (else the process name), and the record is marked processing (flow data and its
     * status column).
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ProcessInstance startMutilProcess(String username, String id, Map<String, Object> variables, ExtActProcessForm extActProcessForm) throws ProcessException {
        // checkStartable throws before any write, so a refused start leaves no rows behind.
        ExtActProcess process = checkStartable(extActProcessForm, id);
        // Mutates the caller's map in place, so the caller sees the added keys afterwards.
        putStartVariables(username, variables, extActProcessForm, process);
        ProcessInstance processInstance;
        // The engine keeps the authenticated user per thread and reads it at start as the
        // initiator. The finally resets it, even when the start throws, so a later call on the
        // same pooled thread doesn't inherit this user.
        identityService.setAuthenticatedUserId(username);
        try {
            // The record id is the business key that ties the instance to the form record.
            processInstance = runtimeService.startProcessInstanceByKey(process.getProcessKey(), id, variables);
        } finally {
            identityService.setAuthenticatedUserId(null);
        }
        // Runs only once the engine has returned an instance; a failure here rolls back with the
        // transaction.
        saveFlowData(process, processInstance.getProcessInstanceId(), extActProcessForm, id, ProcessConstants.BPM_STATUS_PROCESSING);
        return processInstance;
    }

    @Override
    public Result<String> startMutilProcessReturnResult(String flowCode, String id, String formUrl, String formUrlMobile, String jsonData, String procUserId) throws ProcessException {
        // A ProcessException becomes an error result carrying its message, while other exceptions
        // propagate. On success the result data is the new instance id.
        try {
            ProcessInstance processInstance = startMutilProcessApi(flowCode, id, formUrl, formUrlMobile, procUserId);
            return Result.OK("流程发起成功", processInstance.getProcessInstanceId());
        } catch (ProcessException e) {
            return Result.error(e.getMessage());
        }
    }

    /**
     * Started by a signal: the engine has already started the instance, so its execution gets the
     * variables and the record its flow data.
     */
    @Override
    public void startSignalMutilProcess(String username, String id, Map<String, Object> variables, ExtActProcessForm extActProcessForm, DelegateExecution execution) throws ProcessException {
        if (extActProcessForm == null) {
            throw new ProcessException("未找到流程关联的表单");
        }
        // No deployed, open or duplicate check is made here because the engine has already started
        // the instance. process may be null, and both putStartVariables and saveFlowData accept
        // that.
        ExtActProcess process = getById(extActProcessForm.getProcessId());
        putStartVariables(username, variables, extActProcessForm, process);
        // The variables go onto the running execution because the start has already happened.
        execution.setVariables(variables);
        saveFlowData(process, execution.getProcessInstanceId(), extActProcessForm, id, ProcessConstants.BPM_STATUS_PROCESSING);
    }

    /** Starts the process for a form record of an online or custom form (flowCode: the form's relation code). */
    @Override
    public ProcessInstance startMutilProcessApi(String flowCode, String id, String formUrl, String formUrlMobile, String procUserId) throws ProcessException {
        // Checks flowCode, id and formUrl, then resolves the binding by relation code.
        ExtActProcessForm form = getProcessForm(flowCode, id, formUrl);
        // Reads the record from the binding's table, with lower-cased keys and no large objects.
        Map<String, Object> data = getJsonDataById(form.getFormTableName(), id);
        if (data == null) {
            throw new ProcessException("未找到业务数据: " + id);
        }
        putFormKeys(data, form.getFormTableName(), id, formUrl, formUrlMobile);
        return startMutilProcess(procUserId, id, data, form);
    }

    /** Keeps the record as a draft of the form's process (status 1), once per record. */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ExtActFlowData saveMutilProcessDraft(String username, String id, ExtActProcessForm extActProcessForm, ProcessLinkInfoDTO runtimeLinkInfo) throws ProcessException {
        if (extActProcessForm == null) {
            throw new ProcessException("未找到流程关联的表单");
        }
        ExtActFlowData flowData = findFlowData(extActProcessForm.getRelationCode(), id);
        // An existing flow-data row of any status is returned unchanged, so a draft never
        // overwrites a started record.
        if (flowData != null) {
            return flowData;
        }
        ExtActProcess process = getById(extActProcessForm.getProcessId());
        // A draft has no instance id; the status column in the form table is set to draft when the
        // binding names one.
        return saveFlowData(process, null, extActProcessForm, id, ProcessConstants.BPM_STATUS_DRAFT);
    }

    @Override
    public Result<String> saveMutilProcessDraftReturnResult(String flowCode, String id, String formUrl, String formUrlMobile, String sysUserId) throws ProcessException {
        try {
            ExtActProcessForm form = getProcessForm(flowCode, id, formUrl);
            // The result data is the flow-data row's id, not a process instance id.
            return Result.OK("草稿保存成功", saveMutilProcessDraft(sysUserId, id, form, null).getId());
        } catch (ProcessException e) {
            return Result.error(e.getMessage());
        }
    }

    /** Starts a form designer record's process; the record's designer code and id go with it. */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void startDesFormMutilProcess(String username, String id, Map<String, Object> variables, ExtActProcessForm extActProcessForm) throws ProcessException {
        if (extActProcessForm == null) {
            throw new ProcessException("未找到流程关联的表单");
        }
        // putIfAbsent keeps a designer code or data id the caller already set. The form type is
        // set with put so that putStartVariables, which only uses putIfAbsent, leaves it as
        // designer.
        variables.putIfAbsent(ProcessConstants.BPM_DES_FORM_CODE, extActProcessForm.getFormTableName());
        variables.putIfAbsent(ProcessConstants.BPM_DES_DATA_ID, id);
        variables.put(ProcessConstants.BPM_FORM_TYPE, ProcessConstants.FORM_TYPE_DESFORM);
        startMutilProcess(username, id, variables, extActProcessForm);
    }

    @Override
    public Result<String> startDesFormMutilProcessReturnResult(String flowCode, String id, String formUrl, String formUrlMobile, String jsonData, String procUserId) throws ProcessException {
        try {
            ExtActProcessForm form = getProcessForm(flowCode, id, formUrl);
            // A non-empty jsonData is used as the variables as given; otherwise the stored
            // designer record is loaded. On success the result data is the record id.
            Map<String, Object> data = oConvertUtils.isNotEmpty(jsonData) ? JSONObject.parseObject(jsonData)
                    : getDesformData(form.getFormTableName(), id);
            putFormKeys(data, form.getFormTableName(), id, formUrl, formUrlMobile);
            startDesFormMutilProcess(procUserId, id, data, form);
            return Result.OK("流程发起成功", id);
        } catch (ProcessException e) {
            return Result.error(e.getMessage());
        }
    }

    private Map<String, Object> getDesformData(String desformCode, String id) {
        Map<String, Object> data = extActFormDataService.getJsonDataById(desformCode, id);
        // An empty map from the designer service means the record wasn't found.
        if (data.isEmpty()) {
            throw new ProcessException("未找到表单数据: " + id);
        }
        return data;
    }

    /** The form bound to the flow code, the request's required values checked. */
    private ExtActProcessForm getProcessForm(String flowCode, String id, String formUrl) {
        // Checks run in the order flowCode, id, formUrl, so the first missing value names the
        // error.
        if (oConvertUtils.isEmpty(flowCode)) {
            throw new ProcessException("flowCode参数不能为空");
        }
        if (oConvertUtils.isEmpty(id)) {
            throw new ProcessException("id参数不能为空");
        }
        if (oConvertUtils.isEmpty(formUrl)) {
            throw new ProcessException("formUrl参数不能为空");
        }
        // getOne with false returns the first match instead of throwing when several bindings
        // share the relation code.
        ExtActProcessForm form = extActProcessFormService.getOne(new LambdaQueryWrapper<ExtActProcessForm>().eq(ExtActProcessForm::getRelationCode, flowCode), false);
        if (form == null) {
            throw new ProcessException("未找到流程编码对应的表单: " + flowCode);
        }
        return form;
    }

    private static void putFormKeys(Map<String, Object> data, String tableName, String id, String formUrl, String formUrlMobile) {
        // put overwrites any record columns with the same names. An empty formUrlMobile falls back
        // to formUrl, so formUrl /a gives /a under both URL keys.
        data.put(ProcessConstants.BPM_TABLE_NAME, tableName);
        data.put(ProcessConstants.BPM_DATA_ID, id);
        data.put(ProcessConstants.BPM_FORM_URL, formUrl);
        data.put(ProcessConstants.BPM_FORM_URL_MOBILE, oConvertUtils.isNotEmpty(formUrlMobile) ? formUrlMobile : formUrl);
    }

    private ExtActProcess checkStartable(ExtActProcessForm form, String id) {
        if (form == null) {
            throw new ProcessException("未找到流程关联的表单");
        }
        ExtActProcess process = getById(form.getProcessId());
        // Only status 1, set by deployProcess, passes; saveProcess gives new designs status 0.
        if (process == null || !PROCESS_DEPLOYED.equals(process.getProcessStatus())) {
            throw new ProcessException("流程未发布，不能发起");
        }
        // Only an explicit 0 counts as closed; a null open status is allowed.
        if (Integer.valueOf(0).equals(process.getOpenStatus())) {
            throw new ProcessException("流程已关闭，不能发起");
        }
        // Only a latest flow-data row in the processing status blocks the start. A draft or any
        // other status lets the record start again, and saveFlowData then reuses that row.
        ExtActFlowData flowData = findFlowData(form.getRelationCode(), id);
        if (flowData != null && ProcessConstants.BPM_STATUS_PROCESSING.equals(flowData.getBpmStatus())) {
            throw new ProcessException("该数据已发起流程，不能重复发起");
        }
        return process;
    }

    private void putStartVariables(String username, Map<String, Object> variables, ExtActProcessForm form, ExtActProcess process) {
        // Initiator and status are always overwritten. Form type and table name use putIfAbsent,
        // so a designer start keeps its forced type.
        variables.put(WorkFlowGlobals.APPLY_USER_ID, username);
        variables.putIfAbsent(ProcessConstants.BPM_FORM_TYPE, form.getFormType());
        variables.putIfAbsent(ProcessConstants.BPM_TABLE_NAME, form.getFormTableName());
        variables.put(WorkFlowGlobals.BPM_STATUS, ProcessConstants.BPM_STATUS_PROCESSING);
        // The title is the form's title expression resolved over the variables. An empty result
        // falls back to the process name, or null when the process is unknown.
        String title = FlowUtil.resolveExpression(variables, form.getTitleExp());
        variables.put(WorkFlowGlobals.BPM_BIZ_TITLE, oConvertUtils.isNotEmpty(title) ? title : process == null ? null : process.getProcessName());
    }

    private ExtActFlowData findFlowData(String relationCode, String formDataId) {
        // Ordered by id descending and read with getOne(…, false), so the row sorting first by id
        // is returned instead of an exception when duplicates exist.
        return extActFlowDataService.getOne(new LambdaQueryWrapper<ExtActFlowData>().eq(ExtActFlowData::getRelationCode, relationCode)
                .eq(ExtActFlowData::getFormDataId, formDataId).orderByDesc(ExtActFlowData::getId), false);
    }

    /** The record's flow data (one per form and record) and its status column in the form's table. */
    private ExtActFlowData saveFlowData(ExtActProcess process, String processInstId, ExtActProcessForm form, String id, String bpmStatus) {
        // Reusing the found row keeps one row per relation code and record; each start or draft
        // overwrites its instance id, key and status.
        ExtActFlowData flowData = findFlowData(form.getRelationCode(), id);
        if (flowData == null) {
            flowData = new ExtActFlowData();
        }
        flowData.setProcessKey(process == null ? null : process.getProcessKey());
        flowData.setProcessInstId(processInstId);
        flowData.setRelationCode(form.getRelationCode());
        flowData.setFormTableName(form.getFormTableName());
        flowData.setFormDataId(id);
        flowData.setBpmStatusField(form.getFlowStatusCol());
        flowData.setBpmStatus(bpmStatus);
        extActFlowDataService.saveOrUpdate(flowData);
        // The form table is written only when the binding names a status column; the form type,
        // table, record id and column are handed on to locate the row.
        if (oConvertUtils.isNotEmpty(form.getFlowStatusCol())) {
            extActFormDataService.updateBpmStatusByFormType(form.getFormType(), form.getFormTableName(), id, form.getFlowStatusCol(), bpmStatus);
        }
        return flowData;
    }

    @Override
    public List<String> getProcessKeysByProcessName(String processName) {
        return baseMapper.getProcessKeysByProcessName(processName);
    }

    @Override
    public ExtActProcess getExtActProcessByKey(String processKey) {
        // getOne with false gives the first design of that key instead of throwing; null when none
        // exists.
        return getOne(new LambdaQueryWrapper<ExtActProcess>().eq(ExtActProcess::getProcessKey, processKey), false);
    }

    /**
     * The designer's save: the design's XML ({@code processXml}), its node list ({@code nodes}, the
     * form {@code MockProcessData.checkNodeIds} reads), its type ({@code typeid}) and, for a saved
     * design, its {@code id}, as the designer's page is given them; an app's design carries
     * {@code lowAppId}. The key and name come from the XML's process; each user task becomes a node
     * of the design. A new design is unpublished; a key that another design holds is refused.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public AjaxJson saveProcess(HttpServletRequest req) throws Exception {
        AjaxJson json = new AjaxJson();
        // Every exception below is caught and returned as success false with its message, so
        // callers must read the result rather than expect a throw.
        String xml = req.getParameter("processXml");
        try {
            // The node list is checked before the XML, so a bad node list is reported even when
            // the XML is empty.
            MockProcessData.checkNodeIds(req.getParameter("nodes"));
            if (oConvertUtils.isEmpty(xml)) {
                throw new ProcessException("流程XML不能为空");
            }
            // Parsed as UTF-8 with schema validation off (the first false); only the model's main
            // process is used below.
            BpmnModel model = new BpmnXMLConverter().convertToBpmnModel(
                    new InputStreamSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))), false, false, "UTF-8");
            org.flowable.bpmn.model.Process main = model.getMainProcess();
            // The main process id becomes the design key, so a process without an id can't be
            // saved.
            if (main == null || oConvertUtils.isEmpty(main.getId())) {
                throw new ProcessException("流程XML中没有流程");
            }
            String id = req.getParameter("id");
            // With an id the stored design is loaded; an unknown id gives null, which is refused
            // below.
            ExtActProcess process = oConvertUtils.isEmpty(id) ? new ExtActProcess() : getById(id);
            ExtActProcess sameKey = getExtActProcessByKey(main.getId());
            // A key held by another design is refused, while a design re-saving its own key
            // passes. For a new design getId() is null, so any existing holder of the key counts
            // as another design.
            if (process == null || (sameKey != null && !sameKey.getId().equals(process.getId()))) {
                throw new ProcessException(process == null ? "流程不存在" : "流程编码已存在: " + main.getId());
            }
            process.setProcessKey(main.getId());
            process.setProcessName(oConvertUtils.getString(main.getName(), main.getId()));
            process.setProcessXml(xml.getBytes(StandardCharsets.UTF_8));
            process.setProcessType(oConvertUtils.getString(req.getParameter("typeid"), process.getProcessType()));
            if (oConvertUtils.isNotEmpty(req.getParameter("lowAppId"))) {
                process.setLowAppId(req.getParameter("lowAppId"));
            }
            // Only a design without a status gets 0, so re-saving a deployed design keeps status 1
            // and it stays startable.
            if (process.getProcessStatus() == null) {
                process.setProcessStatus(0);
            }
            // Saved before the nodes so that a new design has its generated id for the node rows.
            saveOrUpdate(process);
            for (UserTask task : main.findFlowElementsOfType(UserTask.class)) {
                // Nodes are only added. With tasks t1 and t2 and an existing row for t1, only t2
                // is inserted; t1 keeps its row and name, and rows of tasks removed from the XML
                // stay.
                if (extActProcessNodeService.count(new LambdaQueryWrapper<ExtActProcessNode>().eq(ExtActProcessNode::getProcessId, process.getId())
                        .eq(ExtActProcessNode::getProcessNodeCode, task.getId())) == 0) {
                    ExtActProcessNode node = new ExtActProcessNode();
                    node.setProcessId(process.getId());
                    node.setProcessNodeCode(task.getId());
                    node.setProcessNodeName(task.getName());
                    extActProcessNodeService.save(node);
                }
            }
            // On success obj holds the design id, which the designer needs for a new design's
            // later saves.
            json.setObj(process.getId());
        } catch (Exception e) {
            log.error("流程保存失败", e);
            json.setSuccess(false);
            json.setMsg(e.getMessage());
        }
        return json;
    }

    @Override
    public IPage<ProcessHisDTO> queryHisProcInstByOrgCodes(Page<ProcessHisDTO> page, Set<String> orgCodes, String userId, String processKey, String status, Integer tenantId) {
        page.setRecords(baseMapper.queryHisProcInstByOrgCodes(page, orgCodes, null, null, processKey, null));
        return page;
    }

    /**
     * The title expression of the form bound to the process of that key (the callers hand the key).
     */
    @Override
    public String getTitleExpByProcessDefId(String processKey) {
        // Null when no design has the key or the design has no form binding; with several bindings
        // the first is used.
        ExtActProcess process = getExtActProcessByKey(processKey);
        if (process == null) {
            return null;
        }
        ExtActProcessForm form = extActProcessFormService.getOne(new LambdaQueryWrapper<ExtActProcessForm>().eq(ExtActProcessForm::getProcessId, process.getId()), false);
        return form == null ? null : form.getTitleExp();
    }

    private void joinGroup(String userId, String groupId, String name, String type) {
        // Empty codes are skipped, so no group with an empty id is created.
        if (oConvertUtils.isEmpty(groupId)) {
            return;
        }
        // A group is created on first use with this name and type; an existing group keeps its
        // stored name and type.
        if (identityService.createGroupQuery().groupId(groupId).count() == 0) {
            Group group = identityService.newGroup(groupId);
            group.setName(name);
            group.setType(type);
            identityService.saveGroup(group);
        }
        // saveActIdMembership clears the user's memberships before these calls, so repeat syncs of
        // the same user don't pile up memberships.
        identityService.createMembership(userId, groupId);
    }
}
