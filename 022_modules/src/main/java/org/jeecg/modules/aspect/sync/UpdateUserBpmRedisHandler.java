/*
 * Handles a Redis message that names one or more users and brings each user's workflow identity
 * into line with the system record. Users flagged for sync get their role, department and position
 * memberships saved again. Unknown users and users without the flag have their memberships
 * deleted. Every path, including the early return on an empty list, sets a freshly signed
 * temporary token in UserTokenContext first and removes it before returning. The static
 * getTemporaryToken is also called by the role-delete handler, so both handlers share the same
 * token signing and Redis caching.
 */
package org.jeecg.modules.aspect.sync;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jeecg.common.base.BaseMap;
import org.jeecg.common.config.mqtoken.UserTokenContext;
import org.jeecg.common.constant.CommonConstant;
import org.jeecg.common.modules.redis.listener.JeecgRedisListener;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.system.util.JwtUtil;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.common.util.RedisUtil;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.common.util.oConvertUtils;
import org.jeecg.modules.extbpm.process.pojo.UserInfo;
import org.jeecg.modules.extbpm.process.service.IExtActProcessService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingClass;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * 处理redis消息：同步系统用户修改操作
 */
@Slf4j
@Component("update_user_2_bpm_redis_handler")
// 存在系统用户Controller时不加载
@ConditionalOnMissingClass("org.jeecg.modules.system.controller.SysUserController")
public class UpdateUserBpmRedisHandler implements JeecgRedisListener {

    /**
     * Resolved lazily, on first use inside syncUserToBpm.
     */
    @Lazy
    @Autowired
    private ISysBaseAPI sysBaseAPI;

    @Autowired
    private IExtActProcessService extActProcessService;

    /**
     * Both values are stored Base64-encoded; getTemporaryToken decodes them before signing.
     */
    private static final String tokenUsername = "X3Jlc2VydmVfdXNlcl9leHRlcm5hbA==";
    private static final String tokenPassword = "amVlY2dAMTIz";

    @Override
    public void onMessage(BaseMap baseMap) {
        //设置临时token
        UserTokenContext.setToken(getTemporaryToken());

        log.info("【同步流程用户】redis Listener: {}，参数：{}", "update_user_2_bpm_redis_handler", baseMap.toString());
        String userNames = (String) baseMap.get("userNames");
        // A null or "" value clears the token and returns, so no sync call runs.
        if (StringUtils.isEmpty(userNames)) {
            UserTokenContext.remove();
            return;
        }
        // For example "u1,,u2" splits into three parts; the empty middle one is skipped, so
        // syncUserToBpm runs twice. Names are not trimmed, so a space stays part of the name.
        if (userNames.contains(",")) {
            String[] userNamesArray = userNames.split(",");
            for (String userName : userNamesArray) {
                if (!StringUtils.isEmpty(userName)) {
                    syncUserToBpm(userName);
                }
            }
        } else {
            // A single name with no comma goes straight through to the sync.
            syncUserToBpm(userNames);
        }
        //remove token
        UserTokenContext.remove();
    }


    /**
     * Looks the user up by username and takes one of three outcomes. If the user exists and
     * ActivitiSync equals ACT_SYNC_1, it builds a UserInfo and saves memberships from fresh role,
     * department and position queries. If the flag is off, or the user is not found, it deletes
     * the memberships under that username, so switching sync off removes the user from the
     * workflow side.
     */
    private void syncUserToBpm(String userName) {
        log.info("------------SysUserAspect------Synch----userName=" + userName);

        LoginUser user = sysBaseAPI.getUserByName(userName);
        if (user != null) { // 只同步已开启流程同步的用户
            if (CommonConstant.ACT_SYNC_1.equals(user.getActivitiSync())) {
                // 组装流程用户信息
                UserInfo userInfo = new UserInfo();
                // The uuid holds the system user ID, which the three membership queries below use.
                // The id holds the username.
                userInfo.setUuid(user.getId());
                userInfo.setFirstName(user.getRealname());
                userInfo.setEmail(user.getEmail());
                userInfo.setId(user.getUsername());
                // 根据用户id查询流程角色信息
                List roleList = extActProcessService.getSysRolesByUserId(userInfo.getUuid());
                // 根据用户id查询流程部门信息
                List depList = extActProcessService.getSysDepsByUserId(userInfo.getUuid());
                // 根据用户id查询流程岗位信息
                List positionList = extActProcessService.getSysPositionsByUserId(userInfo.getUuid());
                // 保存流程用户组关系
                extActProcessService.saveActIdMembership(userInfo, roleList, depList, positionList);
            } else {
                // 删除流程用户信息
                extActProcessService.deleteActIdMembership(userName);
            }
        } else {
            // 删除流程用户信息
            extActProcessService.deleteActIdMembership(userName);
        }
    }

    /**
     * 生成临时token
     *
     * @return
     */
    public static String getTemporaryToken() {
        // The bean is fetched from the Spring context because this static method cannot use field
        // injection.
        RedisUtil redisUtil = SpringContextUtils.getBean(RedisUtil.class);
        //生成token
        String token = JwtUtil.sign(oConvertUtils.decodeBase64Str(tokenUsername), oConvertUtils.decodeBase64Str(tokenPassword));
        //设置token缓存有效时间
        redisUtil.set("prefix_user_token:" + token, token);
        // The cache entry key is "prefix_user_token:" plus the token, and its value is the token
        // itself; the expiry is applied as a separate call after set.
        redisUtil.expire("prefix_user_token:" + token, 300000L);
        return token;
    }
}
