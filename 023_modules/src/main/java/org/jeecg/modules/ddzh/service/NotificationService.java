package org.jeecg.modules.ddzh.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.ddzh.entity.Notification;
import org.jeecg.modules.message.controller.req.SzptPageReq;
import org.jeecg.modules.message.controller.req.UpdateStatusReq;

/**
 * <p>
 * 通知服务类
 * </p>
 *
 */
public interface NotificationService extends IService<Notification> {

    /**
     * 实战平台待办列表
     */
    IPage<Notification> szptPageList(Page<Notification> page, SzptPageReq szptPageReq);

    /**
     * 更新待办状态
     */
    void updateStatus(UpdateStatusReq updateStatusReq);

}
