/*
 * Holds the sharing settings of one screen, linked by dragId: the preview link, an optional unlock
 * password with its own on/off flag, a validity term, the link's on/off status and the share
 * token. Status flags are kept as strings.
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
 * Lombok generates getters, setters, equals, hashCode and toString over every field, previewLock
 * included.
 */
@Data
public class OnlDragShare implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The key uses minidao's IdType.ID_WORKER generation type.
     */
    @TableId(type = IdType.ID_WORKER)
    private String id;
    /**
     * 大屏ID
      */
    private String dragId;
    /**
     * 分享链接
      */
    private String previewUrl;
    /**
     * 解锁密码
      */
    private String previewLock;
    /**
     * 最后更新时间
      */
    @JsonFormat(timezone = "GMT+8",pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date lastUpdateTime;
    /**
     * 有效期
      */
    private String termOfValidity;
    /**
     * 分享链接是否开启
      */
    private String status;
    /**
     * 是否开启解锁密码
      */
    private String previewLockStatus;
    /**
     * 分享验证token
      */
    private String shareToken;

}
