package org.jeecg.modules.extbpm.process.pojo;

import java.io.Serializable;

import lombok.Data;

/**
 * A user as the process engine keeps it: id is the user name, uuid the system user's id.
 */
@Data
public class UserInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**流程用户ID（系统用户名）*/
    private String id;
    /**系统用户ID*/
    private String uuid;
    /**姓名*/
    private String firstName;
    /**邮箱*/
    private String email;
}
