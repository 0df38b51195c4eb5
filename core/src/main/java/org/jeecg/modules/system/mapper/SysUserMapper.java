package org.jeecg.modules.system.mapper;

import java.util.List;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.jeecg.modules.system.entity.SysUser;

public interface SysUserMapper extends BaseMapper<SysUser> {

    /** The user once for each of its roles, with the role's code. */
    @Select("select u.*, r.role_code from sys_user u join sys_user_role ur on ur.user_id = u.id join sys_role r on r.id = ur.role_id where u.username = #{username}")
    List<SysUser> getRoleByUsername(@Param("username") String username);
}
