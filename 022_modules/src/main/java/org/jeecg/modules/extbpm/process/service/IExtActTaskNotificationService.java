/*
 * Service over task notification rows, extended with one operation that sends a reminder for a
 * given notification record.
 */
package org.jeecg.modules.extbpm.process.service;

import com.baomidou.mybatisplus.extension.service.IService;

import org.jeecg.modules.extbpm.process.entity.ExtActTaskNotification;

public interface IExtActTaskNotificationService extends IService<ExtActTaskNotification> {

    /** 催办：通知流程实例当前每个任务的办理人 */
    void taskNotification(ExtActTaskNotification extActTaskNotification);
}
