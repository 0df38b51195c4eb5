/*
 * Holds one share record for a dashboard, linked to it by dragId, with its preview address,
 * preview password and that password's state, validity, status and a share token. Lombok @Data
 * generates accessors, equals, hashCode and toString, and MiniDao assigns id through the ID_WORKER
 * strategy.
 */
package org.jeecg.modules.drag.entity;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

import org.jeecgframework.minidao.annotation.id.IdType;
import org.jeecgframework.minidao.annotation.id.TableId;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * @Description: 无码仪表盘分享
 */
@Data
public class OnlDragShare implements Serializable {
    /**
     * A fixed serialization version keeps serialized instances readable as long as the fields are
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    /** 主键 */
    @TableId(type= IdType.ID_WORKER)
    private java.lang.String id;
    /**父id*/
    private java.lang.String dragId;
    /**分享预览地址*/
    private java.lang.String previewUrl;
    /**分享预览密码*/
    private java.lang.String previewLock;
    /**上一次更新时间*/
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date lastUpdateTime;
    /**有效期*/
    private java.lang.String termOfValidity;
    /**状态*/
    private java.lang.String status;
    /**预览密码状态*/
    private java.lang.String previewLockStatus;
    /** 无码分享预览的token */
    private java.lang.String shareToken;

}
