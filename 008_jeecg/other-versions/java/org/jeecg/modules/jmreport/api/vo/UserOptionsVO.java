/*
 * User option with id, username, realname and avatar, with Lombok-generated accessors.
 */
package org.jeecg.modules.jmreport.api.vo;

import lombok.Data;

@Data
public class UserOptionsVO {

    String id;
    String username;
    String realname;
    String avatar;

}
