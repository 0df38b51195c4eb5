/*
 * Serializable request model for changing role membership: an application id, a role id, related
 * users that each carry their own id and type, and a list of role ids to remove. Lombok supplies
 * the accessors, toString, equals and hashCode.
 */
package org.jeecg.modules.online.low.vo;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@Data
public class RoleUserUpdateModel implements Serializable {

    /**
     * 应用id
     */
    private String appId;

    /**
     * 应用授权的角色id
     */
    private String authRoleId;

    /**
     * 关联用户id列表
     */
    private List<RelationUser> relationUserList;

    /**
     * 需移除角色的id列表
     */
    private List<String> authRoleIdList;

    /**
     * The nested entry gets only getters and setters and no equals, so the outer equals compares
     * relationUserList entries by identity, not by id and type.
     */
    @Getter
    @Setter
    public static class RelationUser implements Serializable {

        public RelationUser() {
        }

        /**
         * 关联用户id
         */
        private String id;

        /**
         * 关联用户类型
         */
        private String type;

    }
}
