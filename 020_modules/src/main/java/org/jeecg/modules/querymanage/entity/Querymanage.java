/*
 * Maps one row of table querymanage through MyBatis-Plus; name, tablename and fields carry Excel
 * headers for import and export, the id does not.
 */
package org.jeecg.modules.querymanage.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/** 查询管理 */
@Data
@TableName("querymanage")
public class Querymanage implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * With ASSIGN_ID, MyBatis-Plus fills a null id on insert.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    @Excel(name = "查询名称", width = 15)
    private String name;
    @Excel(name = "表名", width = 15)
    private String tablename;
    @Excel(name = "查询字段", width = 15)
    private String fields;
}
