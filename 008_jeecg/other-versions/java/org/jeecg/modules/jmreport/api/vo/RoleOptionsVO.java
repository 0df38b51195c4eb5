/*
 * Role option holding id and roleName, with Lombok-generated accessors.
 */
package org.jeecg.modules.jmreport.api.vo;

import lombok.Data;

@Data
public class RoleOptionsVO {

    String id;
    String roleName;

}
