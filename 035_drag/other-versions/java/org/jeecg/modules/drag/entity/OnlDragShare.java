/*
 * Holds the sharing settings of one dashboard design: the design it points to, its preview
 * address, an optional password lock, a validity term, an expiry status and a share token, with
 * all coded values kept as strings. Lombok generates the accessors, equals/hashCode and toString,
 * and Jackson and Spring formatting handle the update time as a full date-time in GMT+8.
 */
package org.jeecg.modules.drag.entity;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.ToString;

import org.jeecgframework.minidao.annotation.id.IdType;
import org.jeecgframework.minidao.annotation.id.TableId;
import org.springframework.format.annotation.DateTimeFormat;

@Data
@ToString
public class OnlDragShare implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The key is assigned by minidao's ID_WORKER generator rather than set by this class.
     */
    @TableId(type = IdType.ID_WORKER)
    private String id;
    /*仪表盘设计器id*/
    @ApiModelProperty(value = "在线仪表盘设计器id")
    private String dragId;
    /*预览地址*/
    @ApiModelProperty(value = "预览地址")
    private String previewUrl;
    /*密码锁*/
    @ApiModelProperty(value = "密码锁")
    private String previewLock;
    /*最后更新时间*/
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern="yyyy-MM-dd HH:mm:ss")
    @ApiModelProperty(value = "最后更新时间")
    private Date lastUpdateTime;
    /*有效期*/
    @ApiModelProperty(value = "有效期(0:永久有效，1:1天，2:7天)")
    private String termOfValidity;
    /*0未过期*/
    @ApiModelProperty(value = "是否过期(0未过期，1已过期)")
    private String status;
    //1是密码锁
    @ApiModelProperty(value = "是否为密码锁(0 否,1是)")
    private String previewLockStatus;
    //分享的token
    private String shareToken;

}
