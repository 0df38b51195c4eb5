/*
 * Holds a user's own fields beside the id, name and contact fields inherited from UserAccountInfo.
 * Lombok builds the accessors. With callSuper = true, equals, hashCode and toString also cover the
 * inherited fields, so two users who differ only in id are not equal.
 */
package org.jeecg.common.system.vo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The logged-in user (the Shiro principal), a row of sys_user with its current department.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class LoginUser extends UserAccountInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String password;
    private String nickname;
    /**
     * JwtUtil reads orgCode and orgId, with the inherited username and realname, when it builds
     * the current user's SysUserCacheInfo.
     */
    private String orgCode;
    private String orgId;
    private Date birthday;
    private Integer sex;
    private String telephone;
    private Integer status;
    private Integer delFlag;
    private String activitiSync;
    private Date createTime;
    private Integer userIdentity;
    private String departIds;
    private String post;
    private String workNo;
    private String relTenantIds;
    private String clientId;
    private String mainDepPostId;
    private String positionSelect;
    private String pinyin;
    private String pinyinFirst;
    private String pinyinFirstLetter;
    private String roleCode;
    private String workGroup;
    private Integer type;
    private Integer authFlag;
    private Date authTime;
    private BigDecimal money;
    private String companys;
}
