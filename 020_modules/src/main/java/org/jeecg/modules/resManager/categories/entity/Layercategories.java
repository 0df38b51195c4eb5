/*
 * Maps one row of table layercategories through MyBatis-Plus; name and code carry Excel headers
 * for import and export, while the id, assigned on insert by ASSIGN_ID, does not.
 */
package org.jeecg.modules.resManager.categories.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/** 图层分类 */
@Data
@TableName("layercategories")
public class Layercategories implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    @Excel(name = "分类名称", width = 15)
    private String name;
    @Excel(name = "分类编码", width = 15)
    private String code;
}
