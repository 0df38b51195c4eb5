package org.jeecg.modules.extbpm.process.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;

import javax.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.runtime.ProcessInstance;
import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.bpm.dto.ProcessHisDTO;
import org.jeecg.modules.extbpm.process.exception.ProcessException;
import org.jeecg.modules.extbpm.process.entity.ExtActFlowData;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessForm;
import org.jeecg.modules.extbpm.process.pojo.DepInfo;
import org.jeecg.modules.extbpm.process.pojo.ExtActProcessDTO;
import org.jeecg.modules.extbpm.process.pojo.PositionInfo;
import org.jeecg.modules.extbpm.process.pojo.ProcessLinkInfoDTO;
import org.jeecg.modules.extbpm.process.pojo.RoleInfo;
import org.jeecg.modules.extbpm.process.pojo.UserInfo;
import org.jeecgframework.designer.vo.AjaxJson;

/**
 * @Description: 业务流程部署服务类
 */
public interface IExtActProcessService extends IService<ExtActProcess> {

    /**
     * 获取ACT使用的Users数据
     * @return
     */
    List<UserInfo> getBpmUsers();

    /**
     * The state, name and proposer filters are passed separately from the wrapper. The wrapper
     * only carries conditions on ExtActProcess columns.
     */
    Page<ExtActProcessDTO> getPageExtActProcess(Page<ExtActProcessDTO> extActProcessDTOPage, String state, String name, String proposer, QueryWrapper<ExtActProcess> extActProcessQueryWrapper);

    /**
     * userIds and orgCodes are each passed as one string, and tenantId is an Integer. Callers must
     * join multiple ids into that single string themselves.
     */
    Page<UserInfo> getPageBpmUsers(String username, String realname, Page<UserInfo> pageList, Integer tenantId, String userIds, String orgCodes);

    /**
     * Same filter shape as getPageBpmUsers: an Integer tenant id plus single-string id and org
     * code lists. It is not paged.
     */
    List<RoleInfo> getBpmRoles(Integer tenantId, String roleIds, String orgCodes);

    /**
     * 流程部署
     * @param extActProcess
     * @throws Exception
     */
    void deployProcess(ExtActProcess extActProcess) throws Exception;

    /**
     * 流程删除
     * @param extActProcess
     * @throws Exception
     */
    void deleteProcess(ExtActProcess extActProcess) throws Exception;

    /**
     * 清理ACT保存的用户数据
     */
    void cleanBpmUser();

    /**
     * 清理ACT保存的用户数据根据租户
     */
    void cleanBpmUserByTenantId(String tenantId);

    /**
     * 获取系统的用户数据
     * @return
     */
    List<UserInfo> getSysUsers();

    /**
     * 获取系统租户下的用户数据
     * @return
     */
    List<UserInfo> getSysUsersByTenantId(String tenantId);

    /**
     * 获取系统主表下通过用户ID获取角色名
     * @param userId
     * @return
     */
    List<RoleInfo> getSysRolesByUserId(String userId);

    /**
     * 获取用户主表下通过用户ID获取部门
     * @param userId
     * @return
     */
    List<DepInfo> getSysDepsByUserId(String userId);

    /**
     * 获取系统用户数据某个用户所有部门关联的岗位列表
     * @param userId
     * @return
     */
    List<DepInfo> getOtherDepPostByUserId(String userId);

    /**
     * 获取系统主表下通过用户ID获取岗位列表
     * @param userId
     * @return
     */
    List<PositionInfo> getSysPositionsByUserId(String userId);

    /**
     * 构建工作流用户数据
     * @param userId 用户ID
     * @param roles 用户角色集合
     * @param deps 用户部门集合
     * @param positions 用户岗位
     */
    void saveActIdMembership(UserInfo userId, List<RoleInfo> roles, List<DepInfo> deps, List<PositionInfo> positions);

    /**
     * 构建工作流租户下用户数据
     * @param userId
     * @param roles
     * @param deps
     * @param positions
     */
    void saveActIdMembershipByTenantId(UserInfo userId, List<RoleInfo> roles, List<DepInfo> deps, List<PositionInfo> positions);

    /**
     * Counterpart of saveActIdMembership, but it takes only the user id and not the roles,
     * departments or positions.
     */
    void deleteActIdMembership(String userId);

    /**
     * 根据主键ID删除流程角色设置数据
     * @param ids
     */
    void deleteFlowRoleSet(String ids);

    /**
     * 数据流程发起-抽取存储表中数据
     * @param tableName
     * @param primaryKey
     * @return
     */
    Map<String, Object> getDataById(String tableName, String primaryKey);

    /**
     * Takes the same table name and primary key as getDataById, so both lookups can be made for
     * one row.
     */
    Map<String, Object> getJsonDataById(String tableName, String primaryKey);

    /**
     * 多流程启动
     * @param processKey
     * @param id
     * @param variables
     * @param extActProcessForm
     * @return
     * @throws ProcessException
     */
    ProcessInstance startMutilProcess(String processKey, String id, Map<String, Object> variables, ExtActProcessForm extActProcessForm) throws ProcessException;

    /**
     * 基于RESULT返回的多流程启动
     * @param processKey
     * @param id
     * @param formUrl
     * @param formUrlMobile
     * @param jsonData
     * @param procUserId
     * @return
     * @throws ProcessException
     */
    Result<String> startMutilProcessReturnResult(String processKey, String id, String formUrl, String formUrlMobile, String jsonData, String procUserId) throws ProcessException;

    /**
     * 信号触发的流程的启动
     * @param processKey
     * @param id
     * @param variables
     * @param extActProcessForm
     * @param execution
     * @throws ProcessException
     */
    void startSignalMutilProcess(String processKey, String id, Map<String, Object> variables, ExtActProcessForm extActProcessForm, DelegateExecution execution) throws ProcessException;

    /**
     * 多流程启动的服务接口（只是抽取PC端表单使用）
     * @param processKey
     * @param id
     * @param formUrl
     * @param formUrlMobile
     * @param procUserId
     * @return
     */
    public ProcessInstance startMutilProcessApi(String processKey, String id, String formUrl, String formUrlMobile, String procUserId) throws ProcessException;

    /**
     * 保存工作流草稿数据
     * @param processKey
     * @param id
     * @param extActProcessForm
     * @param runtimeLinkInfo
     * @return
     */
    public ExtActFlowData saveMutilProcessDraft(String processKey, String id, ExtActProcessForm extActProcessForm, ProcessLinkInfoDTO runtimeLinkInfo) throws ProcessException;

    /**
     * 保存草稿数据的服务（只是抽取PC端表单使用）
     * @param processKey
     * @param id
     * @param formUrl
     * @param formUrlMobile
     * @param sysUserId
     * @return
     */
    public Result<String> saveMutilProcessDraftReturnResult(String processKey, String id, String formUrl, String formUrlMobile, String sysUserId) throws ProcessException;


    /**
     * 流程启动-数据存储表单模板启动
     * @param processKey
     * @param id
     * @param variables
     * @param extActProcessForm
     * @throws ProcessException
     */
    public void startDesFormMutilProcess(String processKey, String id, Map<String, Object> variables, ExtActProcessForm extActProcessForm) throws ProcessException;

    /**
     * 基于RESULT返回的数据存储表单流程启动
     * @param processKey
     * @param id
     * @param formUrl
     * @param formUrlMobile
     * @param jsonData
     * @param procUserId
     * @return
     * @throws ProcessException
     */
    public Result<String> startDesFormMutilProcessReturnResult(String processKey, String id, String formUrl, String formUrlMobile, String jsonData, String procUserId) throws ProcessException;


    /**
     * A name can match several processes, so a list of keys is returned.
     */
    List<String> getProcessKeysByProcessName(String processName);

    /**
     * Looks up one process by its key, the same key that the batch methods in BpmBaseExtApiImpl
     * match on.
     */
    ExtActProcess getExtActProcessByKey(String processKey);

    /**
     * 流程部署
     * @param req
     * @return
     * @throws Exception
     */
    AjaxJson saveProcess(HttpServletRequest req) throws Exception;

    /**
     * 已办任务审批通过列表查询
     * @param page
     * @param orgCodes
     * @param userId
     * @param processKey
     * @param status
     * @param tenantId
     * @return
     */
    IPage<ProcessHisDTO> queryHisProcInstByOrgCodes(Page<ProcessHisDTO> page, Set<String> orgCodes, String userId, String processKey, String status, Integer tenantId);

    /**
     * 通过流程定义获取表达式
     * @param processDefId
     * @return
     */
    String getTitleExpByProcessDefId(String processDefId);
}
