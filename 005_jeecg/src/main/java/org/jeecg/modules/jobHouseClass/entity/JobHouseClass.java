/*
 * Maps one node of job_house_class. Through its add, update and delete methods,
 * JobHouseClassServiceImpl turns a blank pid into "0". It sets hasChild to "1" while any row names
 * this id as pid, and to "0" otherwise. All four non-id fields are Excel columns.
 */
package org.jeecg.modules.jobHouseClass.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/** 租房分类 (a tree: pid "0" is the root level) */
@Data
@TableName("job_house_class")
public class JobHouseClass implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    @Excel(name = "父级节点", width = 15)
    private String pid;
    @Excel(name = "是否有子节点", width = 15)
    private String hasChild;
    @Excel(name = "分类名称", width = 15)
    private String name;
    @Excel(name = "状态", width = 15)
    private String state;
}
