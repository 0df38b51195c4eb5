package org.jeecg.modules.extbpm.process.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.runtime.ProcessInstance;
import org.jeecg.common.api.vo.Result;
import org.jeecg.modules.bpm.dto.ProcessHisDTO;
import org.jeecg.modules.extbpm.process.entity.ExtActFlowData;
import org.jeecg.modules.extbpm.process.entity.ExtActProcess;
import org.jeecg.modules.extbpm.process.entity.ExtActProcessForm;
import org.jeecg.modules.extbpm.process.exception.BpmException;
import org.jeecg.modules.extbpm.process.pojo.DepInfo;
import org.jeecg.modules.extbpm.process.pojo.ExtActProcessDTO;
import org.jeecg.modules.extbpm.process.pojo.PositionInfo;
import org.jeecg.modules.extbpm.process.pojo.ProcessLinkInfoDTO;
import org.jeecg.modules.extbpm.process.pojo.RoleInfo;
import org.jeecg.modules.extbpm.process.pojo.UserInfo;
import org.jeecgframework.designer.vo.AjaxJson;

/**
 * 流程设计器 服务类
 *
 */
public interface IExtActProcessService extends IService<ExtActProcess> {

	/**
	 * 查询流程IDM用户
	 * @return
	 */
	public List<UserInfo> getBpmUsers();

	public Page<ExtActProcessDTO> getPageExtActProcess(Page<ExtActProcessDTO> pageList, String processName, String processKey, String flowCategory, QueryWrapper<ExtActProcess> queryWrapper);

	/**
	 * 分页查询流程IDM用户
	 * @return
	 */
	public Page<UserInfo> getPageBpmUsers(String realname, String username, Page<UserInfo> page, Integer accountStatus, String category, String tenantId);

	/**
	 * 查询流程IDM角色
	 * @return
	 */
	public List<RoleInfo> getBpmRoles(Integer status, String roleName, String categoryCode);

	/**
	 * 发布流程
	 * @param process
	 * @throws Exception
	 */
	public void deployProcess(ExtActProcess process) throws Exception;

	/**
	 * 批量发布流程
	 * @param processIds 流程ID列表
	 * @throws Exception 发布失败时抛出异常
	 */
	public void deployProcesses(List<String> processIds) throws Exception;

	/**
	 * 批量删除流程
	 * @param processIds 流程ID列表
	 * @throws Exception 删除失败时抛出异常
	 */
	void deleteProcesses(List<String> processIds) throws Exception;

	/**
	 * 删除
	 * @param process
	 * @throws Exception
	 */
	public void deleteProcess(ExtActProcess process) throws Exception;

	/**
	 * 清空BPM用户
	 */
	void cleanBpmUser();

	/**
	 * 清空/指定租户下iDM用户
	 *
	 * @param tenantId 租户id
	 */
	void cleanBpmUserByTenantId(String tenantId);

	/**
	 * 查询系统用户
	 * @return
	 */
	public List<UserInfo> getSysUsers();

	/**
	 * 查询系统用户
	 *
	 * @param tenantId
	 * @return
	 */
	List<UserInfo> getSysUsersByTenantId(String tenantId);

	/**
	 * 查询用户角色
	 * @return
	 */
	public List<RoleInfo> getSysRolesByUserId(String userId);

	/**
	 * 查询用户部门
	 * @return
	 */
	public List<DepInfo> getSysDepsByUserId(String userId);

	/**
	 * 查询用户其他部门
	 * @return
	 */
	public List<DepInfo> getOtherDepPostByUserId(String userId);

	/**
	 * 查询用户岗位
	 * @return
	 */
	public List<PositionInfo> getSysPositionsByUserId(String userId);


	/**
	 * 保存用户角色和部门信息[Idm]
	 * @param user
	 * @param roles
	 * @param depts
	 * @param positions
	 */
	public void saveActIdMembership(UserInfo user, List<RoleInfo> roles, List<DepInfo> depts, List<PositionInfo> positions);

	/**
	 * 保存用户角色和部门信息[Idm]
	 *
	 * @param user
	 * @param roles
	 * @param depts
	 * @param positions
	 */
	void saveActIdMembershipByTenantId(UserInfo user, List<RoleInfo> roles, List<DepInfo> depts,List<PositionInfo> positions);

	/**
	 * 删除用户在personlinks表的数据
	 * @param id
	 */
	public void deleteActIdMembership(String id);


	/**
	 * 删除角色用户的关系
	 */
	public void deleteFlowRoleSet(String code);

	/**
	 * 根据ID，查询业务表数据
	 * @param id
	 * @param formTableName
	 * @return
	 */
	public Map<String, Object> getDataById(String id, String formTableName);


	/**
	 * 查询Json类型数据
	 * @param formTableName
	 * @param tableData
	 * @return
	 */
	public Map<String, Object> getJsonDataById(String formTableName, String tableData);


	/**
	 * 启动流程实例并带自定义参数
	 * @param processKey
	 * @param userId
	 * @param variables
	 * @param form
	 * @throws BpmException
	 */
	ProcessInstance startMutilProcess(String processKey, String userId, Map<String, Object> variables, ExtActProcessForm form) throws BpmException;


	/**
	 * 启动流程
	 * @param processKey
	 * @param userId
	 * @param bizId
	 * @param formTableName
	 * @param formJsonData
	 * @param loginTenantId
	 * @return
	 * @throws BpmException
	 */
	public Result<String> startMutilProcessReturnResult(String processKey, String userId, String bizId, String formTableName, String formJsonData, String loginTenantId)  throws BpmException;


	/**
	 * 发起子流程[信号节点]
	 * @param processKey
	 * @param userId
	 * @param variables
	 * @param form
	 * @param execution
	 * @throws BpmException
	 */
	public void startSignalMutilProcess(String processKey, String userId, Map<String, Object> variables, ExtActProcessForm form, DelegateExecution execution) throws BpmException;

	/**
	 * 启动实例提供接口
	 * @param processKey
	 * @param userId
	 * @param bizId
	 * @param formTableName
	 * @param formJsonData
	 * @return
	 * @throws BpmException
	 */
	public ProcessInstance startMutilProcessApi(String processKey, String userId, String bizId, String formTableName, String formJsonData) throws BpmException;

	public ExtActFlowData saveMutilProcessDraft(String processKey, String userId, ExtActProcessForm form, ProcessLinkInfoDTO processLinkInfo) throws BpmException;

	public Result<String> saveMutilProcessDraftReturnResult(String processKey, String userId, String bizId, String formTableName, String formJsonData) throws BpmException;


	/**
	 * 启动DesForm表单的流程
	 * @param processKey
	 * @param userId
	 * @param variables
	 * @param form
	 * @throws BpmException
	 */
	public void startDesFormMutilProcess(String processKey, String userId, Map<String, Object> variables, ExtActProcessForm form) throws BpmException;

	/**
	 * 启动DesForm表单的流程
	 * @param processKey
	 * @param userId
	 * @param bizId
	 * @param formTableName
	 * @param formJsonData
	 * @param loginTenantId
	 * @return
	 * @throws BpmException
	 */
	public Result<String> startDesFormMutilProcessReturnResult(String processKey, String userId, String bizId, String formTableName, String formJsonData, String loginTenantId) throws BpmException;


	/**
	 * 根据流程名称获取流程key
	 * @param processName
	 * @return
	 */
	List<String> getProcessKeysByProcessName(String processName);


	public ExtActProcess getExtActProcessByKey(String processKey);

	/**
	 * 保存流程
	 * @param request
	 * @return
	 */
	public AjaxJson saveProcess(HttpServletRequest request) throws Exception;


	public IPage<ProcessHisDTO> queryHisProcInstByOrgCodes(Page<ProcessHisDTO> page,
														   Set<String> orgCodes,
														   String procInstId,
														   String startUserId,
														   String status,
														   Integer category);


	/**
	 * 通过流程定义ID获取流程标题表达式
	 * @param processDefId
	 * @return
	 */
	String getTitleExpByProcessDefId(String processDefId);
}
