/*
 * MyBatis-Plus mapper for user-role link rows: the stock CRUD queries plus two selects joining
 * sys_user_role to sys_role, one keyed by user id and one by username through sys_user.
 * getRoleByUserId returns raw maps, so callers read them by sys_role column names.
 */
package org.jeecg.modules.system.mapper;

import java.util.List;
import java.util.Map;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.jeecg.modules.system.entity.SysUserRole;

public interface SysUserRoleMapper extends BaseMapper<SysUserRole> {

    /** The rows of the user's roles (columns of sys_role). */
    @Select("select r.* from sys_role r join sys_user_role ur on ur.role_id = r.id where ur.user_id = #{userId}")
    List<Map> getRoleByUserId(@Param("userId") String userId);

    /** The codes of the user's roles. */
    @Select("select r.role_code from sys_role r join sys_user_role ur on ur.role_id = r.id join sys_user u on u.id = ur.user_id where u.username = #{username}")
    List<String> getRolesByUserName(@Param("username") String username);
}
