/*
 * Flat Lombok data holder with every field nullable; endTime is when the membership expires.
 */
package org.jeecg.modules.pay.vo;

import java.util.Date;
import lombok.Data;

/**
 * @Description: 会员到期提醒的对象：会员所属用户与到期时间
 */
@Data
public class SysUserVipVo {
    private String userId;
    private String realname;
    private String phone;
    /**
     * Numeric tenant the user belongs to.
     */
    private Integer tenantId;
    private Date endTime;
}
