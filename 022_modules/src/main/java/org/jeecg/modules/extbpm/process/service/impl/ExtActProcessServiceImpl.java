package org.jeecg.modules.extbpm.process.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import javax.servlet.http.HttpServletRequest;

import java.sql.Blob;
import java.sql.Clob;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.flowable.engine.IdentityService;
import org.flowable.engine.RepositoryService;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.repository.Deployment;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.idm.api.Group;
import org.flowable.idm.api.User;
import org.jeecg.common.api.vo.Result;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.bpm.dto.ProcessHisDTO;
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
import org.jeecg.modules.extbpm.process.service.IExtActProcessFormService;
import org.jeecg.modules.extbpm.process.service.IExtActProcessNodeDeploymentService;
import org.jeecg.modules.extbpm.process.service.IExtActProcessNodeService;
import org.jeecg.modules.extbpm.process.service.IExtActProcessService;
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

    /** Not yet built: starting processes and their drafts come with the running-process routes. */
    private static final String NOT_BUILT = "流程发起尚未接入";

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private IdentityService identityService;

    @Autowired
    private IExtActProcessNodeService extActProcessNodeService;

    @Autowired
    private IExtActProcessFormService extActProcessFormService;

    @Autowired
    private IExtActProcessNodeDeploymentService extActProcessNodeDeploymentService;

    @Override
    public List<UserInfo> getBpmUsers() {
        return baseMapper.getBpmUsers();
    }

    @Override
    public Page<ExtActProcessDTO> getPageExtActProcess(Page<ExtActProcessDTO> page, String processDesginType, String flowCode, String formTableName, QueryWrapper<ExtActProcess> queryWrapper) {
        page.setRecords(baseMapper.getPageExtActProcess(page, flowCode, processDesginType, formTableName, queryWrapper));
        return page;
    }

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
        if (extActProcess.getProcessXml() == null || extActProcess.getProcessXml().length == 0) {
            throw new ProcessException("流程未设计，不能发布");
        }
        String publisher = null;
        try {
            publisher = JwtUtil.getUserNameByToken(SpringContextUtils.getHttpServletRequest());
        } catch (Exception e) {
            log.debug("发布人未知: {}", e.getMessage());
        }
        Deployment deployment = repositoryService.createDeployment()
                .name(extActProcess.getProcessName())
                .key(extActProcess.getProcessKey())
                .category(publisher)
                .addBytes(extActProcess.getProcessKey() + ".bpmn", extActProcess.getProcessXml())
                .deploy();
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
        if (!nodeDeployments.isEmpty()) {
            extActProcessNodeDeploymentService.saveBatch(nodeDeployments);
        }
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
        if (oConvertUtils.isNotEmpty(extActProcess.getProcessKey())) {
            for (Deployment deployment : repositoryService.createDeploymentQuery().processDefinitionKey(extActProcess.getProcessKey()).list()) {
                repositoryService.deleteDeployment(deployment.getId(), true);
            }
        }
        extActProcessNodeService.remove(new LambdaQueryWrapper<ExtActProcessNode>().eq(ExtActProcessNode::getProcessId, extActProcess.getId()));
        extActProcessFormService.remove(new LambdaQueryWrapper<ExtActProcessForm>().eq(ExtActProcessForm::getProcessId, extActProcess.getId()));
        extActProcessNodeDeploymentService.remove(new LambdaQueryWrapper<ExtActProcessNodeDeployment>().eq(ExtActProcessNodeDeployment::getProcessId, extActProcess.getId()));
        removeById(extActProcess.getId());
    }

    @Override
    public void cleanBpmUser() {
        for (User user : identityService.createUserQuery().list()) {
            identityService.deleteUser(user.getId());
        }
        for (Group group : identityService.createGroupQuery().list()) {
            identityService.deleteGroup(group.getId());
        }
    }

    @Override
    public void cleanBpmUserByTenantId(String tenantId) {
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
        deleteActIdMembership(userInfo.getId());
        User user = identityService.createUserQuery().userId(userInfo.getId()).singleResult();
        if (user == null) {
            user = identityService.newUser(userInfo.getId());
        }
        user.setFirstName(userInfo.getFirstName());
        user.setEmail(userInfo.getEmail());
        identityService.saveUser(user);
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
        saveActIdMembership(userId, roles, deps, positions);
    }

    @Override
    public void deleteActIdMembership(String userId) {
        for (Group group : identityService.createGroupQuery().groupMember(userId).list()) {
            identityService.deleteMembership(userId, group.getId());
        }
    }

    /**
     * Removes the engine's group of a role code, and so every membership in it.
     */
    @Override
    public void deleteFlowRoleSet(String roleCode) {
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
        if (row == null) {
            return null;
        }
        Map<String, Object> data = new HashMap<>(row.size());
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            if (!(entry.getValue() instanceof Clob) && !(entry.getValue() instanceof Blob)) {
                data.put(entry.getKey().toLowerCase(), entry.getValue());
            }
        }
        return data;
    }

    @Override
    public ProcessInstance startMutilProcess(String processKey, String id, Map<String, Object> variables, ExtActProcessForm extActProcessForm) throws ProcessException {
        throw new ProcessException(NOT_BUILT);
    }

    @Override
    public Result<String> startMutilProcessReturnResult(String processKey, String id, String formUrl, String formUrlMobile, String jsonData, String procUserId) throws ProcessException {
        return Result.error(NOT_BUILT);
    }

    @Override
    public void startSignalMutilProcess(String processKey, String id, Map<String, Object> variables, ExtActProcessForm extActProcessForm, DelegateExecution execution) throws ProcessException {
        throw new ProcessException(NOT_BUILT);
    }

    @Override
    public ProcessInstance startMutilProcessApi(String processKey, String id, String formUrl, String formUrlMobile, String procUserId) throws ProcessException {
        throw new ProcessException(NOT_BUILT);
    }

    @Override
    public ExtActFlowData saveMutilProcessDraft(String processKey, String id, ExtActProcessForm extActProcessForm, ProcessLinkInfoDTO runtimeLinkInfo) throws ProcessException {
        throw new ProcessException(NOT_BUILT);
    }

    @Override
    public Result<String> saveMutilProcessDraftReturnResult(String processKey, String id, String formUrl, String formUrlMobile, String sysUserId) throws ProcessException {
        return Result.error(NOT_BUILT);
    }

    @Override
    public void startDesFormMutilProcess(String processKey, String id, Map<String, Object> variables, ExtActProcessForm extActProcessForm) throws ProcessException {
        throw new ProcessException(NOT_BUILT);
    }

    @Override
    public Result<String> startDesFormMutilProcessReturnResult(String processKey, String id, String formUrl, String formUrlMobile, String jsonData, String procUserId) throws ProcessException {
        return Result.error(NOT_BUILT);
    }

    @Override
    public List<String> getProcessKeysByProcessName(String processName) {
        return baseMapper.getProcessKeysByProcessName(processName);
    }

    @Override
    public ExtActProcess getExtActProcessByKey(String processKey) {
        return getOne(new LambdaQueryWrapper<ExtActProcess>().eq(ExtActProcess::getProcessKey, processKey), false);
    }

    @Override
    public AjaxJson saveProcess(HttpServletRequest req) throws Exception {
        throw new ProcessException("流程设计器的保存尚未接入");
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
        ExtActProcess process = getExtActProcessByKey(processKey);
        if (process == null) {
            return null;
        }
        ExtActProcessForm form = extActProcessFormService.getOne(new LambdaQueryWrapper<ExtActProcessForm>().eq(ExtActProcessForm::getProcessId, process.getId()), false);
        return form == null ? null : form.getTitleExp();
    }

    private void joinGroup(String userId, String groupId, String name, String type) {
        if (oConvertUtils.isEmpty(groupId)) {
            return;
        }
        if (identityService.createGroupQuery().groupId(groupId).count() == 0) {
            Group group = identityService.newGroup(groupId);
            group.setName(name);
            group.setType(type);
            identityService.saveGroup(group);
        }
        identityService.createMembership(userId, groupId);
    }
}
