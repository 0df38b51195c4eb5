package org.jeecg.modules.online.low.vo;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

import org.jeecg.common.aspect.annotation.Dict;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * 应用角色用户查询vo
 *
 */
@Data
public class AppAuthRoleUser implements Serializable {

    /**
     * 角色和用户关联表id
     */
    private String id;

    /**
     * 角色id
     */
    private String authRoleId;

    /**
     * 类型
     */
    private String type;

    /**
     * 关联id
     */
    private String relationId;

    /**
     * 关联表名称
     */
    private String relationName;

    /**
     * 创建用户
     */
    @Dict(dictTable = "sys_user", dicText = "realname", dicCode = "username")
    private String createBy;

    /**
     * 创建时间
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    /**
     * 关联表头像
     */
    private String avatar;

    /**
     * 是否为应用管理员
     */
    private Boolean isOwner;

    // 应用id
    private String appId;

    // 排序字段
    private String orderColumn;
    // 排序方式
    private String orderType;

}
