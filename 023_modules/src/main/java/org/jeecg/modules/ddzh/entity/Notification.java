package org.jeecg.modules.ddzh.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 实战平台待办通知 (tab_szpt_notification): a to-do notice for a user on a process instance, the
 * columns that SzptTaskCreateGlobalListener writes and NotificationServiceImpl reads
 */
@Data
@Accessors(chain = true)
@TableName("tab_szpt_notification")
public class Notification implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /** 流程实例ID */
    private String procId;
    /** 监所号 */
    private String jsh;
    /** 监区号 */
    private String jqh;
    /** 嫌疑人编号 */
    private String xyrbh;
    /** 姓名 */
    private String xm;
    /** 通知内容 */
    private String conent;
    /** 出所单ID */
    private String csId;
    /** 接收用户ID */
    private String userId;
    /** 是否待办: 1 待办, 0 已办 */
    private String isTransact;
    private Date sendTime;
    private Date createTime;
}
