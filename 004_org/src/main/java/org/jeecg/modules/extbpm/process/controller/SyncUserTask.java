/*
 * Rebuilds workflow membership data for all system users and notifies the user who asked for it.
 * evaluate clears the existing workflow user data, fetches every system user, loads each user's
 * roles, departments and positions, and saves them as memberships. Start and end are written to
 * the system log, and a template announcement is sent to the given username when done. It returns
 * true only if every step, including the notice, completes; any exception yields false.
 */
package org.jeecg.modules.extbpm.process.controller;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jeecg.common.api.dto.message.TemplateMessageDTO;
import org.jeecg.common.system.api.ISysBaseAPI;
import org.jeecg.common.util.DateUtils;
import org.jeecg.common.util.SpringContextUtils;
import org.jeecg.modules.base.service.BaseCommonService;
import org.jeecg.modules.extbpm.process.pojo.UserInfo;
import org.jeecg.modules.extbpm.process.service.IExtActProcessService;
import org.jeecg.modules.extbpm.process.service.impl.ExtActProcessServiceImpl;

@Slf4j
public class SyncUserTask implements BooleanTask {

    private static final long VERSION = 1L;
    /**
     * Static and shared by all instances; this class only ever sets it to "0", on success and on
     * failure.
     */
    public static String syncUserFlag = "0";
    /**
     * Used as both sender and receiver of the completion notice.
     */
    private String username = "";

    public SyncUserTask(String username) {
        this.username = username;
    }

    @Override
    public Boolean evaluate() {
        try {
            log.info("-----SyncUserThreadTask-----同步开始------");

            BaseCommonService baseCommonService = SpringContextUtils.getBean(BaseCommonService.class);
            ISysBaseAPI sysBaseAPI = SpringContextUtils.getBean(ISysBaseAPI.class);
            // The start is written to the system log as well as to the logger.
            baseCommonService.addLog("SyncUserThreadTask-----同步开始！", 2, null);

            IExtActProcessService extActProcessService = SpringContextUtils.getBean(ExtActProcessServiceImpl.class);
            // The data is cleared before repopulating, so the loop rebuilds it from scratch rather
            // than merging.
            extActProcessService.cleanBpmUser();
             List<UserInfo>  list = extActProcessService.getSysUsers();
             // With a null or empty list nothing is saved, but the end log and the notice still go
             // out.
             if (list!=null && list.size()>0) {
                 for (UserInfo user: list) {

                     log.info("-----SyncUserThreadTask--同步用户---- username:{}, 用户名称：{}-----", user.getId(), user.getFirstName());

                         //初始化用户角色数据
                         List roleList = extActProcessService.getSysRolesByUserId(user.getUuid());
                         log.info("-----SyncUserThreadTask--角色集合---------"+roleList.toString());
                         //初始化用户部门数据
                         List depList = extActProcessService.getSysDepsByUserId(user.getUuid());
                         log.info("-----SyncUserThreadTask--部门集合---------"+depList.toString());
                         //初始化用户职务数据
                         List positionList = extActProcessService.getSysPositionsByUserId(user.getUuid());
                         log.info("-----SyncUserThreadTask--职务集合---------"+positionList.toString());

                         extActProcessService.saveActIdMembership(user,roleList,depList,positionList);
                 }

             }
            // The flag is cleared before the notice is sent; if sending throws, the catch clears
            // it again and the method returns false although the data was saved.
            syncUserFlag = "0";
            log.info("-----SyncUserThreadTask-----同步结束------");
            baseCommonService.addLog("SyncUserThreadTask-----同步结束！", 2, null);

            // 发推送消息通知发起人
            Map mp = new HashMap<>();
            // The keys ts_date and ts_content fill the "sys_ts_note" template with the finish time
            // and a completion text.
            mp.put("ts_date", DateUtils.formatDateTime());
            mp.put("ts_content", "同步用户到工作流完成！");
            TemplateMessageDTO message = new TemplateMessageDTO(username, username, "用户同步提醒", mp, "sys_ts_note");
            sysBaseAPI.sendTemplateAnnouncement(message);
            return true;
        } catch (Exception e) {
            // The exception is swallowed, and the method falls through to return false.
            e.printStackTrace();
            syncUserFlag = "0";
            log.info("-----SyncUserThreadTask-----同步异常------");
        }

        return false;
    }

    @Override
    public Object call() throws Exception {
        // Runs the same work as evaluate and returns its Boolean.
        return evaluate();
    }



}
