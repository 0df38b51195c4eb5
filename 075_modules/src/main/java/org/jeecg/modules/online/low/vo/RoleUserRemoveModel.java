/*
 * Serializable request model naming an application, one of its authorized roles, and the ids and
 * type of related users to take off that role; Lombok generates the accessors, equals and
 * hashCode.
 */
package org.jeecg.modules.online.low.vo;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode
@Data
public class RoleUserRemoveModel implements Serializable {

    /**
     * 应用id
     */
    private String appId;

    /**
     * 应用授权角色id
     */
    private String authRoleId;

    /**
     * 关联用户id列表
     */
    private List<String> relationIdList;

    /**
     * 关联用户类型
     */
    private String type;

    public RoleUserRemoveModel() {
    }

    /**
     * Leaves relationIdList and type null.
     */
    public RoleUserRemoveModel(String appId, String authRoleId) {
        this.appId = appId;
        this.authRoleId = authRoleId;
    }
}
