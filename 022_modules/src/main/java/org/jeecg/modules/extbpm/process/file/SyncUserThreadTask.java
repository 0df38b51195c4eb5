/*
 * Rebuilds the workflow user membership data for all system users, meant to run on another thread
 * via Callable. It clears the existing workflow users, then for each system user loads roles,
 * departments and positions by uuid and saves them through saveActIdMembership. On success it logs
 * start and end to the system log, resets the shared static syncUserFlag to "0", and sends a
 * template announcement to the user given to the constructor.
 */
package org.jeecg.modules.extbpm.process.file;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.api.dto.message.TemplateMessageDTO;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.base.service.BaseCommonService;
import org.jeecg.modules.extbpm.process.pojo.DepInfo;
import org.jeecg.modules.extbpm.process.pojo.PositionInfo;
import org.jeecg.modules.extbpm.process.pojo.RoleInfo;
import org.jeecg.modules.extbpm.process.pojo.UserInfo;
import org.jeecg.modules.extbpm.process.service.IExtActProcessService;

/**
 * 同步用户组件信息
 *
 */
@Slf4j
public class SyncUserThreadTask implements ThreadTask {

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
     * 实例化
     */
    public SyncUserThreadTask(String username) {
        this.username = username;
    }

    /**
     * 运行同步流程
     */
    @Override
    public Boolean runSync() {
        try {
            log.info("-----SyncUserThreadTask-----同步开始------");
            BaseCommonService baseCommonService = SpringContextUtils.getBean(BaseCommonService.class);
            ISysBaseAPI sysBaseAPI = SpringContextUtils.getBean(ISysBaseAPI.class);
            // Start and end are recorded through BaseCommonService.addLog with log type 2.
            baseCommonService.addLog("SyncUserThreadTask-----同步开始！", 2, null);
            // Beans are fetched from the Spring context because this task is created with new; the
            // existing workflow users are cleared first, so a failure partway leaves only the
            // users saved before it.
            IExtActProcessService extActProcessService = SpringContextUtils.getBean(org.jeecg.modules.extbpm.process.service.impl.ExtActProcessServiceImpl.class);

            //先清空
            extActProcessService.cleanBpmUser();

            List<UserInfo> list = extActProcessService.getSysUsers();
            if (list != null && list.size() > 0) {
                for (UserInfo sysUserInfo : list) {
                    log.info("-----SyncUserThreadTask--同步用户---- username:{}, 用户名称：{}-----", sysUserInfo.getId(), sysUserInfo.getFirstName());
                    //角色
                    List<RoleInfo> roleList = extActProcessService.getSysRolesByUserId(sysUserInfo.getUuid());
                    log.info("-----SyncUserThreadTask--角色集合---------" + roleList.toString());
                    //部门
                    List<DepInfo> depList = extActProcessService.getSysDepsByUserId(sysUserInfo.getUuid());
                    log.info("-----SyncUserThreadTask--部门集合---------" + depList.toString());
                    //岗位
                    List<PositionInfo> positionList = extActProcessService.getSysPositionsByUserId(sysUserInfo.getUuid());
                    log.info("-----SyncUserThreadTask--职务集合---------" + positionList.toString());
                    extActProcessService.saveActIdMembership(sysUserInfo, roleList, depList, positionList);
                }
            }

            // Reset only after every user is processed, before the announcement is sent.
            SyncUserThreadTask.syncUserFlag = "0";
            log.info("-----SyncUserThreadTask-----同步结束------");
            baseCommonService.addLog("SyncUserThreadTask-----同步结束！", 2, null);
            Map data = new HashMap();
            data.put("ts_date", DateUtils.formatDateTime());
            data.put("ts_content", "同步用户到工作流完成！");
            // this.username is both sender and recipient; ts_date and ts_content fill the
            // template.
            TemplateMessageDTO message = new TemplateMessageDTO(this.username, this.username, "用户同步提醒", data, "sys_ts_note");
            //推送消息
            sysBaseAPI.sendTemplateAnnouncement(message);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            // On failure the flag is reset and false is returned, but no announcement is sent, so
            // the user is only notified of success.
            SyncUserThreadTask.syncUserFlag = "0";
            log.info("-----SyncUserThreadTask-----同步异常------");
            return false;
        }
    }

    @Override
    public Object call() throws Exception {
        return runSync();
    }
}
