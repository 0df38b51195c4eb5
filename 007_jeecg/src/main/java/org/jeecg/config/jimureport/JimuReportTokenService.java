package org.jeecg.config.jimureport;

import java.util.HashMap;
import java.util.Map;

import org.jeecg.common.exception.JeecgBootException;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.TokenUtils;
import org.jeecg.modules.jmreport.api.JmReportTokenServiceI;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * The program's side of the report module's tokens (JmReportTokenServiceI, which the module's
 * token client asks): the program's own log-in tokens, users and roles.
 */
@Component
public class JimuReportTokenService implements JmReportTokenServiceI {

    @Lazy
    @Autowired
    private ISysBaseAPI sysBaseApi;

    @Lazy
    @Autowired
    private RedisUtil redisUtil;

    @Override
    public String getUsername(String token) {
        return JwtUtil.getUsername(token);
    }

    @Override
    public Boolean verifyToken(String token) {
        try {
            TokenUtils.checkToken(token, sysBaseApi, redisUtil);
            return true;
        } catch (JeecgBootException e) {
            return false;
        }
    }

    @Override
    public String[] getRoles(String token) {
        String username = getUsername(token);
        return username == null ? new String[0] : sysBaseApi.getRolesByUsername(username).toArray(new String[0]);
    }

    @Override
    public Map<String, Object> getUserInfo(String token) {
        String username = getUsername(token);
        LoginUser user = username == null ? null : sysBaseApi.getUserByName(username);
        Map<String, Object> map = new HashMap<>(4);
        map.put(SYS_USER_CODE, username);
        map.put(SYS_ORG_CODE, user == null || user.getOrgCode() == null ? "" : user.getOrgCode());
        return map;
    }
}
