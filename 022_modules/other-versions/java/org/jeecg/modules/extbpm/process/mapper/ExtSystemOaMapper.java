/*
 * Lookups that turn users, org codes, positions, roles and departments into user names, ids and
 * department rows. Each method is an independent query with no shared state, and parameters reach
 * the SQL through their @Param names. The inline SQL shows which filters apply. Deleted rows are
 * excluded by del_flag = 0. The department and table-field lookups skip the MyBatis-Plus
 * tenant-line condition, so they read across all tenants.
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

/**
 * Plain MyBatis interface that does not extend BaseMapper, so it offers only the queries declared
 * here and no generic CRUD.
 */
public interface ExtSystemOaMapper {

    /**
     * 用户岗位集合
     *
     * @param userName
     * @return
     */
    Set<String> getUserPositionNamesByUsername(@Param("username") String userName);

    /**
     * Unlike the username-only position lookup above, this one also takes orgCode. The Set result
     * holds each id once.
     */
    Set<String> getUserPositionIdsByUsername(@Param("username") String username, @Param("orgCode")String orgCode);

    /**
     * Keyed only by username; repeated ids collapse in the returned Set.
     */
    Set<String> getUserDepartPostIdsByUsername(@Param("username") String userName);

    /**
     * 用户主岗位名称
     * @param username
     * @return
     */
    String getUserMainPositionNameByUsername(@Param("username") String username);

    /**
     * 获取岗位名称
     * @return
     */
    String getPositionNameById(@Param("positionId") String positionId);

    /**
     * 根据机构code和岗位名称获取用户名
     *
     * @param orgCode       机构code
     * @param positionNames 岗位名称集合
     * @return
     */
    Set<String> getUsernamesByOrgCodeAndPosition(@Param("orgCode") String orgCode, @Param("positionNames") List<String> positionNames);

    /**
     * 根据父机构、机构code和岗位名称获取用户名
     *
     * @param parentDepartId 父机构ID
     * @param orgCode        机构code
     * @param positionNames  岗位名称集合
     * @return
     */
    Set<String> getUsernamesByParentOrgCodeAndPosition(@Param("parentDepartId") String parentDepartId,
                                                       @Param("orgCode") String orgCode,
                                                       @Param("positionNames") List<String> positionNames);

    /**
     * 根据机构code和岗位ID获取用户名
     *
     * @param orgCode 机构code
     * @param positionIds  岗位ID集合
     * @return
     */
    List<String> getUsernamesByOrgCodeAndPositionIds(@Param("orgCode") String orgCode, @Param("positionIds") List<String> positionIds);

    /**
     * oa部门下用户集合
     * @param departIds
     * @return
     */
    List<String> getUsernamesByDepIds(@Param("departIds") List<String> departIds);

    /**
     * 判断是否是部门负责人
     *
     * @param userName
     * @return
     */
    @Select("SELECT COUNT(1) FROM sys_user WHERE username = #{username} AND user_identity = 2 AND del_flag = 0")
    Integer isDepartmentManager(@Param("username") String userName);

    /**
     * 部门经理
     *
     * @return
     */
    @Select("SELECT u.username FROM sys_user u WHERE u.user_identity = 2 AND u.del_flag = 0 AND u.org_code = #{orgCode}")
    List<String> getDepartmentManagers(@Param("orgCode") String orgCode);

    /**
     * The level 1, 2 and 3 lookups share the applicant id and orgCode parameters. Each returns a
     * List, so duplicates are kept, unlike the Set-returning lookups above.
     */
    List<String> getApplyUserSuperPositionLevel1Users(@Param("applyUserId") String applyUserId,
                                                      @Param("orgCode") String orgCode);

    /**
     * Takes only the applicant id, with no orgCode filter.
     */
    List<String> getApplyUserSuperPositionLevel1UsersByMainPost(@Param("applyUserId") String applyUserId);

    List<String> getApplyUserSuperPositionLevel2Users(@Param("applyUserId") String applyUserId,
                                                      @Param("orgCode") String orgCode);

    List<String> getApplyUserSuperPositionLevel3Users(@Param("applyUserId") String applyUserId,
                                                      @Param("orgCode") String orgCode);

    /**
     * Combines a list of role ids with a single org code.
     */
    List<String> getUsersByApplyRoleIds(@Param("roleIds") List<String> roleIds,
                                        @Param("orgCode") String orgCode);

    /**
     * Skipping the tenant line lets a department from any tenant be read. parent_id is selected on
     * top of the fields in ExtActProcessMapper.getDepInfoById. Returns null when no row has this
     * id.
     */
    @InterceptorIgnore(tenantLine = "true")
    @Select("SELECT id, depart_name, org_code,org_category,parent_id FROM sys_depart WHERE id = #{id}")
    OaDepInfo getDepInfoById(@Param("id") String id);

    /**
     * Maps an org code back to its department id across all tenants. Returns null when nothing
     * matches, and MyBatis throws TooManyResultsException if several departments share the code.
     */
    @InterceptorIgnore(tenantLine = "true")
    @Select("SELECT id FROM sys_depart WHERE org_code = #{sysOrgCode}")
    String getDepId(@Param("sysOrgCode") String sysOrgCode);

    List<String> getUsernamesByUserIds(@Param("userIds") List<String> userIds);

    List<String> getUserIdsByRoleCodes(@Param("roleCodes") List<String> roleCodes);

    /**
     * Joins role to the role-user link table to the user and keeps only undeleted roles and users.
     * DISTINCT returns each role id once, even if the user is linked to it more than once.
     */
    @Select("SELECT DISTINCT sar.id FROM sys_approval_role sar INNER JOIN sys_approval_role_user saru ON sar.id = saru.approval_role_id INNER JOIN sys_user su ON su.id = saru.user_id WHERE su.username = #{username} AND sar.del_flag = 0 AND su.del_flag = 0")
    List<String> getUserApprovalRoles(@Param("username") String username);

    List<UserAccountInfo> getUsersByUsernames(@Param("usernames") List<String> usernames);

    /**
     * tableName and fieldName are pasted into the SQL text through ${}, and only id is a bound
     * parameter, so both names must be valid identifiers. fieldName may list several columns, each
     * becoming a key in the returned map. Null comes back when no row matches, and the tenant line
     * is skipped.
     */
    @InterceptorIgnore(tenantLine = "true")
    @Select("SELECT ${fieldName} FROM ${tableName} WHERE id = #{id}")
    Map<String, Object> getTableFieldValueById(@Param("tableName") String tableName, @Param("id") String id, @Param("fieldName") String fieldName);
}
