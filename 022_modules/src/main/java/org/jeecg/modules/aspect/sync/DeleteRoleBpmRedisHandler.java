/*
 * Handles a Redis message that carries comma-separated role IDs. For each ID it looks up the role
 * code through the system API and then removes the matching flow role setting on the workflow
 * side. A temporary token is put into UserTokenContext before the loop and removed after it, so
 * the lookups and deletes in between run under that token. The bean is registered only when the
 * system user controller class is not on the classpath.
 */
package org.jeecg.modules.aspect.sync;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.base.BaseMap;
import org.jeecg.common.config.mqtoken.UserTokenContext;
import org.jeecg.common.modules.redis.listener.JeecgRedisListener;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.modules.extbpm.process.service.IExtActProcessService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingClass;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * 处理redis消息：同步删除流程角色操作
 */
@Slf4j
@Component("delete_role_2_bpm_redis_handler")
// 存在系统用户Controller时不加载
@ConditionalOnMissingClass("org.jeecg.modules.system.controller.SysUserController")
public class DeleteRoleBpmRedisHandler implements JeecgRedisListener {

    /**
     * Lazy injection means the system API bean is not resolved until onMessage first uses it.
     */
    @Lazy
    @Autowired
    private ISysBaseAPI sysBaseAPI;

    @Autowired
    private IExtActProcessService extActProcessService;

    @Override
    public void onMessage(BaseMap baseMap) {
        //设置临时token
        UserTokenContext.setToken(UpdateUserBpmRedisHandler.getTemporaryToken());

        log.info("【同步删除流程角色】redis Listener: {}，参数：{}", "delete_role_2_bpm_redis_handler", baseMap.toString());
        // The value is cast to String, so the message must carry roleIds as one comma-separated
        // string; for example "r1,r2" runs the loop twice, and each ID costs one lookup plus one
        // delete.
        String ids = (String) baseMap.get("roleIds");
        log.info("------------DeleteRole2BpmRedisHandler---Roles---deleteBatch----" + ids);
        String[] idArr = ids.split(",");
        for (String id : idArr) {
            // 根据角色ID查询角色编码
            String roleCode = sysBaseAPI.getRoleCodeById(id);
            // 同步删除角色
            extActProcessService.deleteFlowRoleSet(roleCode);
        }
        //remove token
        UserTokenContext.remove();
    }

}
