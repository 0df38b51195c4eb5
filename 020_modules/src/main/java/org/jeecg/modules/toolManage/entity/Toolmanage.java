/*
 * Maps one row of table toolmanage through MyBatis-Plus, the tree held in the text fields pid and
 * hasChild.
 */
package org.jeecg.modules.toolManage.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/** 工具管理: a tree of map tools */
@Data
@TableName("toolmanage")
public class Toolmanage implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    @Excel(name = "父级节点", width = 15)
    private String pid;
    @Excel(name = "是否有子节点", width = 15)
    private String hasChild;
    @Excel(name = "工具名称", width = 15)
    private String name;
    @Excel(name = "地址", width = 15)
    private String url;
    /**
     * createBy has no Excel header, so sheets neither export nor import it, just like the id.
     */
    private String createBy;
}
