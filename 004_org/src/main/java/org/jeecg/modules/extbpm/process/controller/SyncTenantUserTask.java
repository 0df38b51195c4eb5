/*
 * Copies the users of one tenant into workflow membership data, guarded by a process-wide flag.
 * tryStart and reset are static synchronized methods on syncUserFlag, so a caller can claim the
 * flag before running a task and a second claim fails until it is cleared. evaluate sets the
 * tenant context, fetches that tenant's users, then loads each user's roles, departments and
 * positions and saves them together per tenant. Its finally block calls reset on every exit path,
 * including the early return and exceptions, so a run that ends always frees the flag.
 */
package org.jeecg.modules.extbpm.process.controller;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.jeecg.common.config.TenantContext;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.extbpm.process.pojo.UserInfo;
import org.jeecg.modules.extbpm.process.service.IExtActProcessService;
import org.jeecg.modules.extbpm.process.service.impl.ExtActProcessServiceImpl;

@Slf4j
public class SyncTenantUserTask implements BooleanTask {

    private static final long VERSION = 1L;
    /**
     * Shared by all instances: "1" while a sync holds it, "0" otherwise; volatile so reads outside
     * the synchronized methods, such as the log line in evaluate, see the latest value.
     */
    public volatile static String syncUserFlag = "0";
    /**
     * Only written to the log here.
     */
    private String username = "";
    private String tenantId = "";

    /**
     * 锁
     * @return true表示能够进入进行, false表示已有同步操作在进行
     */
    public static synchronized boolean tryStart() {
        // Check and set happen under the class lock, so two callers can never both see "0" and
        // both start.
        if("1".equals(syncUserFlag)) {
            return false;
        } else {
            syncUserFlag = "1";
            return true;
        }
    }

    /**
     * 解锁
     */
    public static synchronized void reset() {
        syncUserFlag = "0";
    }

    public SyncTenantUserTask(String username, String tenantId) {
        this.username = username;
        this.tenantId = tenantId;
    }

    @Override
    public Boolean evaluate() {
        try {
            log.info("-----SyncTenantUserThreadTask -- 同步开始 syncUserFlag---------" + syncUserFlag);
            log.info("-----SyncTenantUserThreadTask--username---------" + username);
            log.info("-----SyncTenantUserThreadTask--tenantId---------" + tenantId);

            // An empty tenant id or "0" skips the sync and returns false; the finally block still
            // clears the flag.
            if(StringUtils.isEmpty(tenantId) || "0".equals(tenantId)) {
                log.info("-----SyncTenantUserThreadTask----租户ID为空，不执行 租户同步流程----");
                return false;
            }

            // The service is fetched from the Spring context at run time rather than injected.
            IExtActProcessService extActProcessService = SpringContextUtils.getBean(ExtActProcessServiceImpl.class);

            //设置租户ID
            TenantContext.setTenant(tenantId);

            // 初始化当前租户用户数据
            List<UserInfo> userList = extActProcessService.getSysUsersByTenantId(tenantId);

             // A null or empty user list saves nothing but still returns true.
             if (userList!=null && userList.size()>0) {
                 log.info("-----SyncTenantUserThreadTask-- 待同步用户集合---------"+userList.toString());
                 for (UserInfo user: userList) {

                     log.info("################################## SyncTenantUserThreadTask--同步用户---BEGIN-----id="+ user.getUuid() + " 账号="+ user.getId() + " 昵称="+user.getFirstName());
                         //初始化用户角色数据
                         List roleList = extActProcessService.getSysRolesByUserId(user.getUuid());
                         log.info("---SyncTenantUserThreadTask----角色集合---------"+roleList.toString());
                         //初始化用户部门数据
                         List depList = extActProcessService.getSysDepsByUserId(user.getUuid());
                         log.info("---SyncTenantUserThreadTask----部门集合---------"+depList.toString());
                         //初始化用户职位数据
                         List positionList = extActProcessService.getSysPositionsByUserId(user.getUuid());
                         log.info("---SyncTenantUserThreadTask----职位集合---------"+positionList.toString());

                         // Each user's three lists are saved in one call scoped by tenant.
                         extActProcessService.saveActIdMembershipByTenantId(user,roleList,depList,positionList);

                     log.info("################################## SyncTenantUserThreadTask--同步用户---END---------");

                 }

             }
            log.info("-----SyncTenantUserThreadTask-----同步结束------");
            return true;
        } catch (Exception e) {
            // The exception is swallowed, and control falls through to return false after the flag
            // is reset.
            e.printStackTrace();
            log.info("-----SyncTenantUserThreadTask-----同步异常------");
        } finally {
            // 解锁
            reset();
        }

        return false;
    }

    @Override
    public Object call() throws Exception {
        // Runs the same work as evaluate and returns its Boolean.
        return evaluate();
    }



}
