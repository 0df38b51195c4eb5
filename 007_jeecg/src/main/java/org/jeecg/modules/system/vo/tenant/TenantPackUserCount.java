package org.jeecg.modules.system.vo.tenant;

import lombok.Data;

/**
 * 租户有权限的功能包中所属用户数量
 */
@Data
public class TenantPackUserCount {

    /**
     * 功能包code
     */
    private String packCode;
    /**
     * 用户数量
     */
    private String userCount;


}
