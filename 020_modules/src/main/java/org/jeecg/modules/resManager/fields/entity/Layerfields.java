/*
 * Maps one row of table layerfields through MyBatis-Plus: the layer is named by the text in
 * layername, not by an id, and every field but id has an Excel header.
 */
package org.jeecg.modules.resManager.fields.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/** 图层查询展示字段: one shown field of a layer */
@Data
@TableName("layerfields")
public class Layerfields implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    @Excel(name = "图层名", width = 15)
    private String layername;
    @Excel(name = "字段名", width = 15)
    private String name;
    @Excel(name = "别名", width = 15)
    private String alias;
    /**
     * xh is an Integer, so an unset value is null rather than 0.
     */
    @Excel(name = "序号", width = 15)
    private Integer xh;
}
