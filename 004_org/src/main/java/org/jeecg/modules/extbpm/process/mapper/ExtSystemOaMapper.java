/*
 * Lookup queries over the system user, department, position and approval-role tables, resolving
 * people by username, id, org code, position or role. None of these methods change data. The
 * interface does not extend BaseMapper, so only the queries declared here are available. The two
 * department lookups carry @InterceptorIgnore(tenantLine = "true"), which turns off MyBatis-Plus
 * tenant-line filtering so they match rows in every tenant.
 */
package org.jeecg.modules.extbpm.process.mapper;

import com.baomidou.mybatisplus.annotation.InterceptorIgnore;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.jeecg.common.system.vo.UserAccountInfo;
import org.jeecg.modules.extbpm.process.pojo.OaDepInfo;

public interface ExtSystemOaMapper {
	
	
	/**
	 * 通过用户登录名查询岗位名称
	 * @param username
	 * @return
	 */
	public Set<String> getUserPositionNamesByUsername(@Param("username") String username);
	
	/**
	 * 通过用户登录名、部门编码查询岗位id
	 * @param username
	 * @param orgCode
	 * @return
	 */
	public Set<String> getUserPositionIdsByUsername(@Param("username") String username,@Param("orgCode") String orgCode);
	

	/**
	 * 通过用户登录名查询用户所在部门和用户岗位,部门id对应岗位
	 * @param username
	 * @return
	 */
	public Set<String> getUserDepartPostIdsByUsername(@Param("username") String username);

	/**
	 * 通过用户登录名查询用户主岗位
	 * @param username
	 * @return
	 */
	public String getUserMainPositionNameByUsername(@Param("username") String username);
	
	/**
	 * 根据岗位编码id获取岗位名称
	 * @param positionId
	 * @return
	 */
	public String getPositionNameById(@Param("positionId") String positionId);
		
	/**
	 * 通过部门编码、岗位名称查询用户登录名
	 * @param orgCode
	 * @param positionNames
	 * @return
	 */
	public Set<String> getUsernamesByOrgCodeAndPosition(@Param("orgCode") String orgCode,@Param("positionNames") List<String> positionNames);
	
	/**
	 * 通过父部门id、部门编码、岗位名称查询用户登录名
	 * @param parentDepartId
	 * @param orgCode
	 * @param positionNames
	 * @return
	 */
	public Set<String> getUsernamesByParentOrgCodeAndPosition(@Param("parentDepartId") String parentDepartId,@Param("orgCode") String orgCode,@Param("positionNames") List<String> positionNames);
	
	/**
	 * 通过部门编码、岗位编码id查询用户登录名
	 * @param orgCode
	 * @param positionIds
	 * @return
	 */
	public List<String> getUsernamesByOrgCodeAndPositionIds(@Param("orgCode") String orgCode,@Param("positionIds") List<String> positionIds);

	/**
	 * 通过部门id查询用户登录名
	 * @param departIds
	 * @return
	 */
	public List<String> getUsernamesByDepIds(@Param("departIds") List<String> departIds);
	
	/**
	 * 通过用户id查询用户登录名
	 * @param userIds
	 * @return
	 */
	public List<String> getUsernamesByUserIds(@Param("userIds") List<String> userIds);
	
	/**
	 * 通过角色编码查询用户id
	 * @param userRoles
	 * @return
	 */
	public List<String> getUserIdsByRoleCodes(@Param("roleCodes") List<String> userRoles);

	/**
	 * Takes the applicant's user id plus an org code, as do the Level2 and Level3 variants below.
	 * The ByMainPost variant takes only the user id.
	 */
	List<String> getApplyUserSuperPositionLevel1Users(@Param("applyUserId")String applyUserId,@Param("orgCode") String orgCode);
	
	List<String> getApplyUserSuperPositionLevel1UsersByMainPost(@Param("applyUserId")String applyUserId);
	
	List<String> getApplyUserSuperPositionLevel2Users(@Param("applyUserId")String applyUserId,@Param("orgCode") String orgCode);
	
	List<String> getApplyUserSuperPositionLevel3Users(@Param("applyUserId")String applyUserId,@Param("orgCode") String orgCode);

	/**
	 * Takes a list of role ids together with an org code. Its result is a plain list, so
	 * duplicates are not removed here.
	 */
	public List<String> getUsersByApplyRoleIds(@Param("roleIds") List<String> roleIds,@Param("orgCode") String orgCode);
	
	/**
	 * Counts non-deleted users with this username whose user_identity is 2. COUNT never returns
	 * null, so no match yields 0 and callers can test for a value above zero.
	 */
	@Select("SELECT COUNT(1) FROM sys_user WHERE username = #{username} AND user_identity = 2 AND del_flag = 0")
	Integer isDepartmentManager(@Param("username") String username);
	
	/**
	 * Uses the same user_identity = 2 and del_flag = 0 filter as the count above, limited to one
	 * org_code. The list is empty when the department has no such users.
	 */
	@Select("SELECT u.username FROM sys_user u WHERE u.user_identity = 2 AND u.del_flag = 0 AND u.org_code = #{orgCode}")
	List<String> getDepartmentManagers(@Param("orgCode")String orgCode);

	
	/**
	 * Returns null when no department has this id. Because tenant filtering is off, a department
	 * from any tenant can be returned.
	 */
	@InterceptorIgnore(tenantLine = "true")
	@Select("SELECT id, depart_name, org_code,org_category,parent_id FROM sys_depart WHERE id = #{id}")
	OaDepInfo getDepInfoById(@Param("id") String id);
	
	
	/**
	 * Returns a single id, so MyBatis raises TooManyResultsException if more than one department
	 * shares this org_code. It returns null when none does.
	 */
	@InterceptorIgnore(tenantLine = "true")
	@Select("SELECT id FROM sys_depart WHERE org_code = #{sysOrgCode}")
	String getDepId(@Param("sysOrgCode") String sysOrgCode);

	/**
	 * 查询用户所属审批角色id
	 * @param username
	 * @return
	 */
	@Select("SELECT DISTINCT sar.id FROM sys_approval_role sar INNER JOIN sys_approval_role_user saru ON sar.id = saru.approval_role_id INNER JOIN sys_user su ON su.id = saru.user_id WHERE su.username = #{username} AND sar.del_flag = 0 AND su.del_flag = 0")
	List<String> getUserApprovalRoles(@Param("username") String username);

	/**
	 * 通过用户登录名查询用户，返填用户
	 * @param usernames
	 * @return
	 */
	List<UserAccountInfo> getUsersByUsernames(@Param("usernames") List<String>  usernames);
	
	/**
	 * 通过用户id查询用户
	 * @param userIds
	 * @return
	 */
	List<UserAccountInfo> getUsersByIds(@Param("userIds") List<String>  userIds);
	
	/**
	 * 获取指定表中某个id的某个字段值
	 * @param tableName
	 * @param id
	 * @param fieldName
	 * @return
	 */
	@Select("SELECT ${fieldName} FROM ${tableName} WHERE id = #{id}")
	@InterceptorIgnore(tenantLine = "true")
	Map<String, Object> getTableFieldValueById(
			@Param("tableName") String tableName, 
			@Param("id") String id,
			@Param("fieldName")String fieldName);
	
}
