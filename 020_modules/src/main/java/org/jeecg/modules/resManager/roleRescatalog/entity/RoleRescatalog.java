/*
 * Maps one row of table role_rescatalog through MyBatis-Plus, linking a role id to a rescatalog
 * id; RoleRescatalogServiceImpl inserts and deletes these rows by that pair.
 */
package org.jeecg.modules.resManager.roleRescatalog.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/** 角色资源表: a resource catalog a role may see */
@Data
@TableName("role_rescatalog")
public class RoleRescatalog implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    @Excel(name = "角色", width = 15)
    private String roleId;
    @Excel(name = "资源目录", width = 15)
    private String rescatalogId;
}
