/*
 * User option record with id, username, realname and avatar, accessors generated by Lombok @Data.
 */
package org.jeecg.modules.jmreport.api.vo;

import lombok.Data;

@Data
public class UserOptionsVO {

    /**
     * id
     */
    String id;

    /**
     * 用户名
     */
    String username;

    /**
     * 姓名
     */
    String realname;

    /**
     * 头像
     */
    String avatar;

}
