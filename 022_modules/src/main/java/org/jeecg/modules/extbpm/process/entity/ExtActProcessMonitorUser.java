/*
 * Records one monitor-user row per process-user pair in the MyBatis-Plus table
 * ext_act_process_monitor_user, with audit, low-code app and tenant columns beside it; Lombok's
 * @Data supplies the getters and setters.
 */
package org.jeecg.modules.extbpm.process.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 流程监控人账签
 */
@Data
@TableName(value = "ext_act_process_monitor_user")
public class ExtActProcessMonitorUser implements Serializable {
    private static final long serialVersionUID = 1L;

    /**主键ID*/
    @TableId
    private String id;

    /**流程ID*/
    private String processId;

    /**用户ID*/
    private String userId;
    
    /**创建人*/
    private String createBy;
    /**创建时间*/
    private Date createTime;
    /**修改人*/
    private String updateBy;
    /**修改时间*/
    private Date updateTime;

    /**低代码ID*/
    private String lowAppId;
    /**租户ID*/
    private Integer tenantId;

    /**
     * Fills only the process and user link, so the id, audit, low-code app and tenant fields stay
     * null until their setters are called.
     */
    public ExtActProcessMonitorUser(String processId, String userId) {
        this.processId = processId;
        this.userId = userId;
    }
}
