/*
 * Maps one row of table common_query_config through MyBatis-Plus; all sixteen fields but id carry
 * an Excel header, so importing and exporting this configuration covers those columns and never
 * the id.
 */
package org.jeecg.modules.commonQueryConfig.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/** 通用查询配置: a field of a layer table that queries and details show (name, label, unit, decimals, dictionary, order), with the search field and the business table joined to the layer */
@Data
@TableName("common_query_config")
public class CommonQueryConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * With ASSIGN_ID, MyBatis-Plus assigns the id on insert when none is set.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    @Excel(name = "表名", width = 15)
    private String tablename;
    @Excel(name = "表别名", width = 15)
    private String tablealias;
    @Excel(name = "分析表名", width = 15)
    private String analysistablename;
    @Excel(name = "字段名", width = 15)
    private String fldname;
    @Excel(name = "字段别名", width = 15)
    private String fldalias;
    @Excel(name = "字段类型", width = 15)
    private String type;
    @Excel(name = "单位", width = 15)
    private String unit;
    /**
     * pre and showorder are Integer, not int, so an unset value stays null rather than 0.
     */
    @Excel(name = "小数位", width = 15)
    private Integer pre;
    @Excel(name = "字典", width = 15)
    private String dictname;
    @Excel(name = "显示顺序", width = 15)
    private Integer showorder;
    @Excel(name = "查询字段", width = 15)
    private String qfldname;
    @Excel(name = "关联表名", width = 15)
    private String reltablename;
    /**
     * fromfldname and tofldname go as a pair: by their headers the first names the column on the
     * layer's side, the second the matching column in reltablename.
     */
    @Excel(name = "图层关联字段", width = 15)
    private String fromfldname;
    @Excel(name = "关联表字段", width = 15)
    private String tofldname;
    @Excel(name = "附加字段", width = 15)
    private String otherfield;
    @Excel(name = "返回面积", width = 15)
    private String returnarea;
}
