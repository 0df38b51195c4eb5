/*
 * Saves users, alone or with role links, and answers two lookups. One finds a position code by
 * name through plain JDBC. The other maps the usernames of an org code's rows with del flag 0 to
 * their real names. Role links need the user's id, so the user is saved before they are inserted.
 */
package org.jeecg.modules.system.service.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import org.jeecg.modules.system.entity.SysUser;
import org.jeecg.modules.system.entity.SysUserRole;
import org.jeecg.modules.system.mapper.SysUserMapper;
import org.jeecg.modules.system.mapper.SysUserRoleMapper;
import org.jeecg.modules.system.service.ISysUserService;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SysUserServiceImpl extends ServiceImpl<SysUserMapper, SysUser> implements ISysUserService {

    private final SysUserRoleMapper userRoleMapper;
    private final JdbcTemplate jdbc;

    public SysUserServiceImpl(SysUserRoleMapper userRoleMapper, JdbcTemplate jdbc) {
        this.userRoleMapper = userRoleMapper;
        this.jdbc = jdbc;
    }

    @Override
    public Boolean add(SysUser user) {
        return save(user);
    }

    /**
     * Any exception rolls back the user row and every role link inserted so far together.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void addUserWithRole(SysUser user, String roles) {
        save(user);
        if (roles != null) {
            // Roles come as comma-separated ids. Blank entries are skipped and the rest are
            // trimmed, so "r1, ,r2" inserts links to r1 and r2. A null string saves the user with
            // no roles.
            for (String roleId : roles.split(",")) {
                if (!roleId.trim().isEmpty()) {
                    userRoleMapper.insert(new SysUserRole(user.getId(), roleId.trim()));
                }
            }
        }
    }

    @Override
    public String getPostName(String postName) {
        // Returns the code of the first row with that name, or null when no position matches.
        return jdbc.queryForList("select code from sys_position where name = ?", String.class, postName).stream().findFirst().orElse(null);
    }

    @Override
    public Map<String, String> queryUserByOnlyOrgCodeMap(String orgCode) {
        // The LinkedHashMap keeps query order; a repeated username keeps the last real name put.
        Map<String, String> map = new LinkedHashMap<>();
        list(Wrappers.lambdaQuery(SysUser.class).eq(SysUser::getOrgCode, orgCode).eq(SysUser::getDelFlag, 0))
                .forEach(u -> map.put(u.getUsername(), u.getRealname()));
        return map;
    }
}
