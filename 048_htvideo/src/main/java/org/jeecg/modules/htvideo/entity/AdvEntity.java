/*
 * Holds one advertisement record as a serializable bean whose getters, setters, equality and
 * string form Lombok generates. No field is validated, and each object field stays null until set.
 */
package org.jeecg.modules.htvideo.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Setters return this, so new AdvEntity().setAdvId(1).setAdvSort(2) builds an instance in one
 * expression. Equality and hashCode use every field.
 */
@Data
@Accessors(chain = true)
@ToString
public class AdvEntity implements Serializable {
    /**
     * Fixed at 1L: changing it makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 广告ID
     */
    private Integer advId;

    /**
     * 广告名称
     */
    private String advName;

    /**
     * 广告标题
     */
    private String advTitle;

    /**
     * 广告描述
     */
    private String advDesc;

    /**
     * 广告类型
     */
    private Integer advType;

    /**
     * 广告链接
     */
    private String advLink;

    /**
     * 广告图
     */
    private String advImage;

    /**
     * 广告展示时间
     */
    private Integer advShowTime;

    /**
     * 广告排序
     */
    private Integer advSort;

    /**
     * 广告状态
     */
    private Integer advStatus;

    /**
     * 展示终端
     */
    private String showDeviceTypes;

    /**
     * 活动过期时间
     */
    private Date expireTime;

    /**
     * 渠道
     */
    private String channels;

    /**
     * 广告分组
     */
    private Integer groupId;

    /**
     * 扩展数据
     */
    private String extraData;

    /**
     * 编辑时间
     */
    private Date editTime;

    /**
     * 广告监测标记
     */
    private Integer monitorFlag;
}
