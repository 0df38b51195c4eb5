/*
 * Serves the platform's to-do notifications. szptPageList pages the rows for the user taken from
 * the current Shiro subject, and updateStatus marks every notification of one process instance as
 * handled. The task listener inserts rows with IsTransact "1", and this service sets them to "0".
 */
package org.jeecg.modules.ddzh.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;

import java.util.List;

import javax.annotation.Resource;

import org.apache.shiro.SecurityUtils;
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.ddzh.entity.Notification;
import org.jeecg.modules.ddzh.mapper.NotificationMapper;
import org.jeecg.modules.ddzh.service.NotificationService;
import org.jeecg.modules.message.controller.req.SzptPageReq;
import org.jeecg.modules.message.controller.req.UpdateStatusReq;
import org.springframework.stereotype.Service;

/**
 * <p>
 * 通知服务实现类
 * </p>
 *
 */
@Service
public class NotificationServiceImpl extends ServiceImpl<NotificationMapper, Notification> implements NotificationService {

    @Resource
    private NotificationMapper notificationMapper;

    /**
     * 实战平台待办列表
     */
    @Override
    public IPage<Notification> szptPageList(Page<Notification> page, SzptPageReq szptPageReq) {
        // 获取当前登录用户
        LoginUser sysUser = (LoginUser)SecurityUtils.getSubject().getPrincipal();
        // The caller supplies no user id; it comes from the Shiro principal. This needs an
        // authenticated subject whose principal is a LoginUser.
        return notificationMapper.szptPageList(page, szptPageReq, sysUser.getId());
    }

    /**
     * 将同一流程实例下的所有通知置为已办
     * @param updateStatusReq updateStatusReq
     */
    @Override
    public void updateStatus(UpdateStatusReq updateStatusReq) {
        // The given id only serves to find the process instance. It must match an existing row,
        // since that row's procId drives the next query.
        Notification notification = notificationMapper.selectOne(new LambdaQueryWrapper<Notification>().
                eq(Notification::getId, updateStatusReq.getId()));
        List<Notification> notifications = notificationMapper.selectList(new LambdaQueryWrapper<Notification>().
                eq(Notification::getProcId, notification.getProcId()));
        // One UPDATE runs per notification, keyed on its id. The row passed in is included,
        // because it shares the procId.
        for (Notification procNotification : notifications) {
            notificationMapper.update(null, new LambdaUpdateWrapper<Notification>().
                    eq(Notification::getId, procNotification.getId()).
                    set(Notification::getIsTransact, "0")
            );
        }
    }
}
