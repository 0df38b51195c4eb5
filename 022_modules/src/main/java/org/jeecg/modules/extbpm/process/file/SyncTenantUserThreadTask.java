/*
 * Syncs one tenant's users into the workflow membership store, meant to run on another thread via
 * Callable. For each user returned for the tenant, it loads roles, departments and positions by
 * the user's uuid and hands them to saveActIdMembershipByTenantId. The static syncUserFlag is
 * shared by every instance and is written back to "0" when the run finishes or fails.
 */
package org.jeecg.modules.extbpm.process.file;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.jeecg.common.config.TenantContext;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.extbpm.process.pojo.DepInfo;
import org.jeecg.modules.extbpm.process.pojo.PositionInfo;
import org.jeecg.modules.extbpm.process.pojo.RoleInfo;
import org.jeecg.modules.extbpm.process.pojo.UserInfo;
import org.jeecg.modules.extbpm.process.service.IExtActProcessService;

/**
 * 按租户同步用户组件信息
 *
 */
@Slf4j
public class SyncTenantUserThreadTask implements ThreadTask {

    private static final long VERSION = 1L;

    /**
     * 同步标识
     */
    public static String syncUserFlag = "0";

    /**
     * 用户名
     */
    private String username = "";

    /**
     * 租户ID
     */
    private String tenantId = "";

    /**
     * 实例化
     */
    public SyncTenantUserThreadTask(String username, String tenantId) {
        this.username = username;
        this.tenantId = tenantId;
    }

    /**
     * 运行同步流程
     */
    @Override
    public Boolean runSync() {
        //租户同步流程
        try {
            log.info("-----SyncTenantUserThreadTask -- 同步开始 syncUserFlag---------" + SyncTenantUserThreadTask.syncUserFlag);
            log.info("-----SyncTenantUserThreadTask--username---------" + this.username);
            log.info("-----SyncTenantUserThreadTask--tenantId---------" + this.tenantId);
            //判断租户ID是否有值
            if (StringUtils.isEmpty(this.tenantId) || "0".equals(this.tenantId)) {
                log.info("-----SyncTenantUserThreadTask----租户ID为空，不执行 租户同步流程----");
                return false;
            }
            // The service is fetched from the Spring context by implementation class because this
            // task is constructed with new rather than injected.
            IExtActProcessService extActProcessService = SpringContextUtils.getBean(org.jeecg.modules.extbpm.process.service.impl.ExtActProcessServiceImpl.class);
            // The tenant is set in TenantContext before the service calls so they run for that
            // tenant; this method does not reset it afterwards.
            TenantContext.setTenant(tenantId);

            List<UserInfo> list = extActProcessService.getSysUsersByTenantId(tenantId);
            // A null or empty user list still counts as success: the flag is reset and true is
            // returned.
            if (list != null && list.size() > 0) {
                log.info("-----SyncTenantUserThreadTask-- 待同步用户集合---------" + list.toString());
                for (UserInfo sysUserInfo : list) {
                    log.info("################################## SyncTenantUserThreadTask--同步用户---BEGIN-----id=" +
                            sysUserInfo.getUuid() + " 账号=" + sysUserInfo.getId() + " 昵称=" + sysUserInfo.getFirstName());
                    //角色
                    List<RoleInfo> roleList = extActProcessService.getSysRolesByUserId(sysUserInfo.getUuid());
                    log.info("---SyncTenantUserThreadTask----角色集合---------" + roleList.toString());
                    //部门
                    List<DepInfo> depList = extActProcessService.getSysDepsByUserId(sysUserInfo.getUuid());
                    log.info("---SyncTenantUserThreadTask----部门集合---------" + depList.toString());
                    //岗位
                    List<PositionInfo> positionList = extActProcessService.getSysPositionsByUserId(sysUserInfo.getUuid());
                    log.info("---SyncTenantUserThreadTask----职位集合---------" + positionList.toString());

                    // Called once per user after all three lists are loaded; those lists are
                    // passed straight through after being logged.
                    extActProcessService.saveActIdMembershipByTenantId(sysUserInfo, roleList, depList, positionList);
                    log.info("################################## SyncTenantUserThreadTask--同步用户---END---------");
                }

            }
            SyncTenantUserThreadTask.syncUserFlag = "0";
            log.info("-----SyncTenantUserThreadTask-----同步结束------");
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            // On any exception the flag is still reset to "0" and false is returned, so users
            // synced before the failure keep their saved memberships.
            SyncTenantUserThreadTask.syncUserFlag = "0";
            log.info("-----SyncTenantUserThreadTask-----同步异常------");
            return false;
        }
    }

    @Override
    public Object call() throws Exception {
        // Same as the interface default; Callable callers get the Boolean from runSync as an
        // Object.
        return runSync();
    }
}
