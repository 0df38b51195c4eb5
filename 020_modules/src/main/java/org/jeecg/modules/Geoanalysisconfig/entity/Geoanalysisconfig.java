/*
 * Maps one row of table zyfxpzb through MyBatis-Plus; every field but id carries an Excel header,
 * so importing and exporting these rows moves those eight columns and leaves the id out.
 */
package org.jeecg.modules.Geoanalysisconfig.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/** 空间分析配置: a layer table that a drawn shape is overlaid with (the rows geo analysis reads) */
@Data
@TableName("zyfxpzb")
public class Geoanalysisconfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * ASSIGN_ID lets MyBatis-Plus fill the id itself on insert while it is still null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**
     * Each width of 15 sets that column's width in the exported sheet.
     */
    @Excel(name = "序号", width = 15)
    private Integer xh;
    @Excel(name = "主序号", width = 15)
    private Integer zxh;
    @Excel(name = "主表名", width = 15)
    private String mtablename;
    @Excel(name = "主表字段名", width = 15)
    private String mfieldname;
    @Excel(name = "参与分析表名", width = 15)
    private String atableename;
    @Excel(name = "参与分析表中文名", width = 15)
    private String atablecname;
    @Excel(name = "参与分析字段名", width = 15)
    private String afieldename;
    @Excel(name = "参与分析字段中文名", width = 15)
    private String afieldcname;
}
