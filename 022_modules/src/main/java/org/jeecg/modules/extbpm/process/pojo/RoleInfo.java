package org.jeecg.modules.extbpm.process.pojo;

import java.io.Serializable;

import lombok.Data;

/**
 * 角色信息 (a process group of the type role)
 */
@Data
public class RoleInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**id*/
    private String id;
    /**角色编码*/
    private String roleCode;
    /**角色名称*/
    private String roleName;
}
