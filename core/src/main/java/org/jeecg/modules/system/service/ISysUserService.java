package org.jeecg.modules.system.service;

import java.util.Map;

import com.baomidou.mybatisplus.extension.service.IService;
import org.jeecg.modules.system.entity.SysUser;

public interface ISysUserService extends IService<SysUser> {

    /** Saves a new user; true when it was stored. */
    Boolean add(SysUser user);

    /** Saves a new user with the roles (ids, comma-separated). */
    void addUserWithRole(SysUser user, String roles);

    /** The code of the position (sys_position) of that name, or null. */
    String getPostName(String postName);

    /** User name to real name of the users whose org code is exactly the given one. */
    Map<String, String> queryUserByOnlyOrgCodeMap(String orgCode);
}
