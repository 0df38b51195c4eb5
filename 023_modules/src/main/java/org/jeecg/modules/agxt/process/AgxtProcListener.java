/*
 * Spring bean whose public methods take a Flowable DelegateExecution. Each of these methods reads
 * the application row id from the process variables, loads the row through the mapper, changes
 * fields and writes the row back. start fills in the applicant, the applicant's department, the
 * reviewing department and the applicant's role. It then links the process instance to the
 * business tables for the application type and copies department codes and levels into process
 * variables. end marks the row approved, sendMessage notifies the applicant, and the three
 * set*Depart methods overwrite the reviewer role. The role helpers compare a comma-separated list
 * of role codes with the roles returned for a user.
 */
package org.jeecg.modules.agxt.process;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.flowable.engine.delegate.DelegateExecution;
import org.jeecg.common.api.dto.message.MessageDTO;
import org.jeecg.common.constant.enums.MessageTypeEnum;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.system.vo.SysDepartModel;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.modules.agxt.entity.TabAgxtSqlcProc;
import org.jeecg.modules.agxt.enums.SqlcTypeEnum;
import org.jeecg.modules.agxt.mapper.TabAgxtSqLcProcMapper;
import org.jeecg.modules.extbpm.process.service.IExtActProcessService;
import org.jeecg.modules.system.entity.SysUser;
import org.jeecg.modules.system.mapper.SysUserMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@RefreshScope
@Service(value = "agxtProcListener")
public class AgxtProcListener {

	private static final Logger log = LoggerFactory.getLogger(AgxtProcListener.class);

	// bpm_type流程类型
	private static final String BPM_TYPE = "bpm_type";
	// 申请人单位编号
	private static final String SQRDWBH = "sqrdwbh";
	// 申请人单位层级
	private static final String SQRDWCJ = "sqrdwcj";
	// 审核单位编号
	private static final String SHDWBH = "shdwbh";
	// 审核单位层级
	private static final String SHDWCJ = "shdwcj";
	// 档案号
	private static final String DJH = "djh";
	// 关联流程号
	private static final String GLLCH = "gllch";
	// 主管领导
	private static final String ZGLD = "zgld";
	// 副主管
	private static final String FZLD = "fzld";
	// 副组长
	private static final String FZMJ = "fzmj";
	// 法警队
	private static final String FJLD = "fjld";
	// 案管领导
	private static final String AGLD = "agld";
	// 申请人
	public static final String APPLY_USER_ID = "applyUserId";

	/**
	 * Written to the row's sq_bpm_status by end.
	 */
	private static final String APPROVED = "4";
	private static final String CJSJ = "cjsj";
	private static final String CJYQQX = "cjyqqx";

	private static final String SQ_BPM_STATUS = "sq_bpm_status";

	@Autowired
	private ISysBaseAPI sysBaseAPI;

	@Autowired
	private TabAgxtSqLcProcMapper agxtSqLcProcMapper;

	@Autowired
	IExtActProcessService extActProcessService;

	@Autowired
	private RedisUtil redisUtil;

	@Autowired
	private SysUserMapper sysUserMapper;

	@Autowired
	private TabAgxtSqLcProcMapper tabAgxtSqLcProcMapper;

	// 拿到ID
	private String getId(DelegateExecution execution) {
		// "id" is checked first and "online_form_id" second. A blank value counts as missing, and
		// null is returned when both are missing. Callers pass the result straight to selectById.
		String id = execution.getVariable("id", String.class);
		if (StringUtils.isNotBlank(id)) {
			log.info("获取online表单ID:{}", id);
			return id;
		}
		id = execution.getVariable("online_form_id", String.class);
		if (StringUtils.isNotBlank(id)) {
			log.info("从表单设计器获取online表单ID:{}", id);
			return id;
		}
		log.warn("获取ID失败。");
		return null;
	}

	@Transactional
	public void start(DelegateExecution execution,String cirCode) {
        // Under @Transactional, a runtime exception rolls back the row update and the GLLC updates
        // together. This holds only when start is invoked through the Spring proxy.
        String id = getId(execution);

		// 流程类型
		String bpmType = execution.getVariable(BPM_TYPE, String.class);
		String applyUserId = execution.getVariable(APPLY_USER_ID, String.class);
		// 档案号
		String djh = execution.getVariable(DJH, String.class);

		String processInstanceId = execution.getProcessInstanceId();

		log.info("案管系统申请流程启动监听器:{}, ID:{}, variables:{}", execution.getEventName(), id, execution.getVariables());

        // The row must already exist, because its setters are called without a null check.
        TabAgxtSqlcProc tabAgxtSqlcProc = agxtSqLcProcMapper.selectById(id);
        tabAgxtSqlcProc.setProcessInstId(processInstanceId);
        tabAgxtSqlcProc.setBpmType(bpmType);
        tabAgxtSqlcProc.setUpdateTime(new Date());
		LoginUser userByName = sysBaseAPI.getUserByName(applyUserId);
		// 发起人未分配单位时，申请单位和审核单位留空
		SysDepartModel sqdw = ObjectUtils.defaultIfNull(this.getSqdwByApplyUserId(applyUserId), new SysDepartModel());
		// The reviewing department is looked up by the applicant's department code and falls back
		// to the applicant's own department when the lookup returns null. If the applicant has no
		// department, sqdw is an empty model, and if the lookup of its null code also returns
		// null, the reviewer fields are left null as well.
		SysDepartModel zrdw = ObjectUtils.defaultIfNull(sysBaseAPI.selectAllByDepartCode(sqdw.getDepartCode()), sqdw);

		tabAgxtSqlcProc.setSqrbh(applyUserId);
		tabAgxtSqlcProc.setSqrmc(userByName.getRealname());
		tabAgxtSqlcProc.setSqdwbh(sqdw.getDepartCode());
		tabAgxtSqlcProc.setSqdwmc(sqdw.getDepartName());
		tabAgxtSqlcProc.setSqdwcj(sqdw.getLevel());
		tabAgxtSqlcProc.setShdwmc(zrdw.getDepartName());
		tabAgxtSqlcProc.setShdwbh(zrdw.getDepartCode());
		// The reviewer role starts as ZGLD. setFzmjDepart, setFjldDepart and setAgldDepart
		// overwrite it later.
		tabAgxtSqlcProc.setShrjs(ZGLD);
		tabAgxtSqlcProc.setShdwcj(zrdw.getLevel());

		// The role is "" unless every role of the applicant appears in cirCode (see
		// roleByConditions).
		String role = this.roleByConditions(cirCode, applyUserId);
		tabAgxtSqlcProc.setSqRole(role);


		agxtSqLcProcMapper.updateById(tabAgxtSqlcProc);

		// 添加关联流程
		switch (SqlcTypeEnum.searchEnumByType(bpmType)) {
			case CJSQ: // 存卷申请
			case YQCJSQ: // 延期存卷申请
				agxtSqLcProcMapper.setGllcForDjxx(djh, processInstanceId);
				break;
			case JYSQ: // 借阅申请
				agxtSqLcProcMapper.setGllcForDjxx(djh, processInstanceId);
				agxtSqLcProcMapper.setGllcForJysq(djh, processInstanceId);
				break;
			case GHSQ: // 归还申请
			case YQGHSQ: // 延期归还申请
				agxtSqLcProcMapper.setGllcForDjxx(djh, processInstanceId);
				agxtSqLcProcMapper.setGllcForGhdj(djh, processInstanceId);
				agxtSqLcProcMapper.setGllcForGhsq(djh, processInstanceId);
				break;
			case YJSQ: // 移交申请
				agxtSqLcProcMapper.setGllcForDjxx(djh, processInstanceId);
				agxtSqLcProcMapper.setGllcForYjdj(djh, processInstanceId);
				agxtSqLcProcMapper.setGllcForYjsq(djh, processInstanceId);
				break;
			default:
				break;
		}

		// 把申请人单位和审核单位的编号、层级设为流程变量
		execution.setVariable(SQRDWBH, sqdw.getDepartCode());
		execution.setVariable(SQRDWCJ, sqdw.getLevel());
		execution.setVariable(SHDWBH, zrdw.getDepartCode());
		execution.setVariable(SHDWCJ, zrdw.getLevel());
	}

	public void end(DelegateExecution execution) {
		String id = getId(execution);

        TabAgxtSqlcProc tabAgxtSqlcProc = agxtSqLcProcMapper.selectById(id);
        // Only the status is changed. The other fields set by start stay as they are.
        tabAgxtSqlcProc.setSqBpmStatus(APPROVED);
        agxtSqLcProcMapper.updateById(tabAgxtSqlcProc);
	}

	public void sendMessage(DelegateExecution execution) {
		String id = getId(execution);
        TabAgxtSqlcProc tabAgxtSqlcProc = agxtSqLcProcMapper.selectById(id);
		String bpmType = tabAgxtSqlcProc.getBpmType();
		// The name comes from joining tab_agxt_djlc on the process instance id that start stored.
		// If the lookup gives null, the concatenated title contains the text "null".
		String sqrmc = tabAgxtSqLcProcMapper.selectSqrByProId(tabAgxtSqlcProc.getProcessInstId());
		String value = SqlcTypeEnum.getValue(bpmType);
		String  context = "";
		// The four messages collapse to two texts: storage and return applications ask for the
		// file to be delivered into storage, and borrowing and transfer applications ask for it to
		// be checked out.
		switch (SqlcTypeEnum.searchEnumByType(bpmType)) {
			case CJSQ: // 存卷申请
			case YQCJSQ: // 延期存卷申请
				context = "已审批通过，请及时将案卷交送保管中心办理入库。";
				break;
			case JYSQ: // 借阅申请
				context = "已审批通过，请及时去保管中心办理出库。";
				break;
			case GHSQ: // 归还申请
			case YQGHSQ: // 延期归还申请
				context = "已审批通过，请及时将案卷交送保管中心办理入库。";
				break;
			case YJSQ: // 移交申请
				context = "已审批通过，请及时去保管中心办理出库。";
				break;
			default:
				break;
		}
		// For type "03" the title reads 【<applicant name>的借阅申请】.
		String msgTitle = "【" + sqrmc + "的" + value + "】";

		// 发送通知
		MessageDTO messageDTO = new MessageDTO();
		messageDTO.setToAll(false);
		// The recipient is the applicant account that start saved in sqrbh.
		messageDTO.setToUser(tabAgxtSqlcProc.getSqrbh());
		messageDTO.setTitle(msgTitle);
		messageDTO.setType(MessageTypeEnum.XT.getType());
		messageDTO.setIsMarkdown(false);
		messageDTO.setFromUser("system");
		messageDTO.setContent(context);
		messageDTO.setAgType("task");
		messageDTO.setSource("agxt");
		messageDTO.setProcInsId(tabAgxtSqlcProc.getProcessInstId());
		sysBaseAPI.sendTemplateMessage(messageDTO);
	}

	/**
	 * 校验用户的所有角色是否都包含在报表配置的流程角色中
	 * @param cirCode
	 * @param username
	 * @return
	 */
	public Boolean checkRoleInApprovalFlow(String cirCode, String username) {
		// The codes are not trimmed, so "r1, r2" yields " r2" and will not match r2. For cirCode
		// "r1,r2", a user holding [r1] gets true and a user holding [r1,r3] gets false. A user
		// with no roles gets true, because allMatch on an empty stream is true.
		List<String> cirCodeList = Arrays.asList(cirCode.split(","));
		List<SysUser> roleByUsername = sysUserMapper.getRoleByUsername(username);
		List<String> roleCodes = roleByUsername.stream()
				.map(SysUser::getRoleCode)
				.collect(Collectors.toList());
		boolean allUsernamesExist = roleCodes.stream().allMatch(cirCodeList::contains);

		return allUsernamesExist;
	}

	/**
	 * 传入角色、角色条件、申请人账号
	 * 判断sp_line配置的角色和用户角色在报表配置的条件里是否符合预期
	 * @param cirCode
	 * @param spLine
	 * @param username
	 * @return
	 */
	public Boolean cirConditions(String cirCode, String spLine, String username) {
		List<String> cirCodeList = Arrays.asList(cirCode.split(","));
		List<SysUser> roleByUsername = sysUserMapper.getRoleByUsername(username);
		List<String> roleCodes = roleByUsername.stream()
				.map(SysUser::getRoleCode)
				.collect(Collectors.toList());
		String role = "";
		// Takes the first code in cirCode order that the user holds. For cirCode "r2,r1" and roles
		// [r1,r2], the chosen role is r2.
		for (String code : cirCodeList) {
			if (roleCodes.contains(code)) {
				role = code;
				break;
			}
		}

        // If the user holds none of the codes, role stays "", so the result is true only when
        // spLine is "". A null spLine gives false.
        return role.equals(spLine);
	}

	/**
	 * 根据配置的流程去判断人处于哪个流程的权限
	 * @param cirCode
	 * @param username
	 * @return
	 */
	public String roleByConditions(String cirCode, String username) {
		List<String> cirCodeList = Arrays.asList(cirCode.split(","));
		List<SysUser> roleByUsername = sysUserMapper.getRoleByUsername(username);
		List<String> roleCodes = roleByUsername.stream()
				.map(SysUser::getRoleCode)
				.collect(Collectors.toList());
		String role = "";
		// This combines the two checks above: a role is chosen only when every role the user holds
		// is in the list. A user with no roles passes this check, but the loop then finds nothing,
		// so the result is "".
		boolean allUsernamesExist = roleCodes.stream().allMatch(cirCodeList::contains);
		if (allUsernamesExist) {
			for (String code : cirCodeList) {
				if (roleCodes.contains(code)) {
					role = code;
					break;
				}
			}
		}
		return role;
	}

	/**
	 * 根据发起人账号获取所在单位，存在多个时取第一个
	 *
	 * @param applyUserId
	 */
	private SysDepartModel getSqdwByApplyUserId(String applyUserId) {
		log.info("根据发起人所在单位自动获取下发单位。发起人账号:{}", applyUserId);
		List<String> depIds = sysBaseAPI.getDepartIdsByUsername(applyUserId);
		// An empty or null list of departments returns null. start replaces that null with an
		// empty model.
		if (CollectionUtils.isEmpty(depIds)) {
			return null;
		}

		// The first id in the list is used, so which department is picked follows the order the
		// API returns.
		String depId = depIds.get(0);
		if (depIds.size() > 1) {
			log.warn("发起人所在单位不唯一:{}, 取第一个:{}, 候选部门:{}", applyUserId, depId, depIds);
		}
		return this.sysBaseAPI.selectAllById(depId);
	}


	/**
	 * 根据单位编号和角色编码匹配用户
	 *
	 * @param departCode
	 * @param roleCode
	 * @return
	 */
	public List<String> getUsersByDepartRole(String departCode, String roleCode) {
		// Returns the names exactly as the API returns them, with no filtering.
		List<String> users = sysBaseAPI.getUserNamesByDepartCodeAndRoleCode(departCode, roleCode);
		log.info("整改督办流程节点表达式。单位编号:{}, 角色编号:{}, users:{}", departCode, roleCode, users);
		return users;
	}

	public void setFzmjDepart(DelegateExecution execution) {
		String id = getId(execution);
        TabAgxtSqlcProc tabAgxtSqlcProc = agxtSqLcProcMapper.selectById(id);
        // Each of the three set*Depart methods reloads the row and changes only its reviewer role.
        tabAgxtSqlcProc.setShrjs(FZMJ);
        agxtSqLcProcMapper.updateById(tabAgxtSqlcProc);
	}

	public void setFjldDepart(DelegateExecution execution) {
		String id = getId(execution);
        TabAgxtSqlcProc tabAgxtSqlcProc = agxtSqLcProcMapper.selectById(id);
        tabAgxtSqlcProc.setShrjs(FJLD);
        agxtSqLcProcMapper.updateById(tabAgxtSqlcProc);
	}

	public void setAgldDepart(DelegateExecution execution) {
		String id = getId(execution);
        TabAgxtSqlcProc tabAgxtSqlcProc = agxtSqLcProcMapper.selectById(id);
        tabAgxtSqlcProc.setShrjs(AGLD);
        agxtSqLcProcMapper.updateById(tabAgxtSqlcProc);
	}

}
