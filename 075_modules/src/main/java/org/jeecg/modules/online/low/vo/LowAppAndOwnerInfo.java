/*
 * Carries one low-code application's listing data together with its developer's name, phone and
 * avatar, its form count, its tenant, a search keyword and its delete state. Lombok's @Data
 * generates the getters, setters, equals, hashCode and toString. Creation time is formatted and
 * parsed as a day-only GMT+8 string, and deletion time to the second. The one method sets a
 * default delete flag.
 */
package org.jeecg.modules.online.low.vo;

import com.fasterxml.jackson.annotation.JsonFormat;

import lombok.Data;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * 低代码应用：包括应用人员信息
 */
@Data
public class LowAppAndOwnerInfo {
    /**
     * 主键id
     */
    private java.lang.String id;
    /**
     * 应用名称
     */
    private java.lang.String appName;
    /**
     * 应用图标类型(1:flat-apps,自定义:https://png地址)
     */
    private java.lang.String iconType;
    /**
     * 应用图标颜色(#6875F5)
     */
    private java.lang.String iconBackColor;
    /**
     * 排序
     */
    private java.lang.Integer orderNum;
    /**
     * 创建时间
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd")
    @DateTimeFormat(pattern="yyyy-MM-dd")
    private java.util.Date createTime;
    /**
     * 应用状态（0不启用 1启用）
     */
    private java.lang.Integer openStatus;
    /**
     * 开发者姓名
     */
    private java.lang.String realname;
    /**
     * 开发者手机号
     */
    private java.lang.String phone;
    /**
     * 开发者头像
     */
    private java.lang.String avatar;
    /**
     * 表单数量
     */
    private java.lang.Long formCount;
    /**
     * 租户id
     */
    private java.lang.String tenantId;
    /**
     * 查询关键字
     */
    private java.lang.String searchKeyWord;
    /**
     * 创建人id
     */
    private java.lang.String ownerId;
    /**
     * 删除状态（0：正常；1：已删除）
     */
    private java.lang.Integer delFlag;
    /**
     * 删除人id
     */
    private java.lang.String deleteBy;
    /**
     * 删除时间
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern="yyyy-MM-dd HH:mm:ss")
    private java.util.Date deleteTime;

    /**
     * Only a null flag becomes 0, the normal state. An existing value, such as 1 for deleted, is
     * kept, so a second call changes nothing.
     */
    public void initDelFlag(){
        if (this.delFlag == null) {
            this.delFlag=0;
        }
    }
}
