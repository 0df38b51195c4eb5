/*
 * Role option pair of id and roleName, with Lombok accessors.
 */
package org.jeecg.modules.jmreport.api.vo;

import lombok.Data;

@Data
public class RoleOptionsVO {

    /**
     * id
     */
    String id;

    /**
     * 名称
     */
    String roleName;

}
