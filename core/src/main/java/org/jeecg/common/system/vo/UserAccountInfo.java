package org.jeecg.common.system.vo;

import java.io.Serializable;
import lombok.Data;

/**
 * A user's account data as the system API hands it out (lists of users by id, name or department).
 */
@Data
public class UserAccountInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String username;
    private String realname;
    private String email;
    private String phone;
    private String avatar;
}
