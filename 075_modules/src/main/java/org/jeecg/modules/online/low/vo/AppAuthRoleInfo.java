/*
 * Holds one application role with its record, operation, form and field permissions and its menus
 * as a serializable value object, with Lombok generating the accessors. The role-entity
 * constructor fills only the scalar role fields from a LowAppAuthRole, and the permission and menu
 * lists are set separately through their setters.
 */
package org.jeecg.modules.online.low.vo;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.jeecg.modules.online.low.entity.LowAppAuthField;
import org.jeecg.modules.online.low.entity.LowAppAuthForm;
import org.jeecg.modules.online.low.entity.LowAppAuthOperation;
import org.jeecg.modules.online.low.entity.LowAppAuthRecord;
import org.jeecg.modules.online.low.entity.LowAppAuthRole;
import org.jeecg.modules.online.low.entity.LowAppMenu;

/**
 * 应用中角色权限信息
 * 在应用下角色：记录权限、操作、字段、表单
 *
 */
@Data
public class AppAuthRoleInfo implements Serializable {

    /**
     * id
     */
    private String id;

    /**
     * 名称
     */
    private String name;

    /**
     * 描述
     */
    private String description;

    /**
     * 授权方式
     */
    private String authMode;

    /**
     * 应用id
     */
    private String appId;

    /**
     * 前端code
     */
    private String code;

    /**
     * 排序字段
     */
    private Integer orderNum;

    /**
     * 记录权限
     */
    List<LowAppAuthRecord> recordAuthList;

    /**
     * 操作权限
     */
    List<LowAppAuthOperation> operationAuthList;

    /**
     * 表单权限
     */
    List<LowAppAuthForm> formAuthList;

    /**
     * 字段权限
     */
    List<LowAppAuthField> fieldAuthList;

    /**
     * 菜单对象
     */
    List<LowAppMenu> menuList;


    /**
     * Leaves every field null.
     */
    public AppAuthRoleInfo() {

    }

    /**
     * Copies id, name, description, authMode, appId and code from the role entity; orderNum and
     * all five lists stay null until set.
     */
    public AppAuthRoleInfo(LowAppAuthRole appAuthRole) {
        this.id = appAuthRole.getId();
        this.name = appAuthRole.getName();
        this.description = appAuthRole.getDescription();
        this.authMode = appAuthRole.getAuthMode();
        this.appId = appAuthRole.getAppId();
        this.code = appAuthRole.getCode();
    }

}
