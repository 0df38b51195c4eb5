/*
 * Maps one row of table rescatalog through MyBatis-Plus; RescatalogServiceImpl keeps pid and
 * hasChild consistent, turning an empty pid into the root value and setting a parent's hasChild to
 * "1" or "0" as children are added, moved or deleted. Every field but id has an Excel header.
 */
package org.jeecg.modules.resManager.catalog.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/** 资源目录: a tree of map layers (pid "0" is the root level); sublayerid numbers the layers of one map service */
@Data
@TableName("rescatalog")
public class Rescatalog implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    @Excel(name = "父级节点", width = 15)
    private String pid;
    /**
     * hasChild holds the text "1" or "0" (HASCHILD and NOCHILD of the service), not a boolean; a
     * newly added node always starts at "0".
     */
    @Excel(name = "是否有子节点", width = 15)
    private String hasChild;
    @Excel(name = "图层名", width = 15)
    private String name;
    @Excel(name = "别名", width = 15)
    private String alias;
    @Excel(name = "中文名", width = 15)
    private String chinesename;
    @Excel(name = "服务类型", width = 15)
    private String servicetype;
    @Excel(name = "服务地址", width = 15)
    private String url;
    @Excel(name = "数据源", width = 15)
    private String sourcename;
    @Excel(name = "表名", width = 15)
    private String tablename;
    /**
     * RescatalogMapper's subLayerIdAdditive and subLayerIdDecrement shift these numbers by one to
     * open or close a slot.
     */
    @Excel(name = "子图层号", width = 15)
    private Integer sublayerid;
    @Excel(name = "数据端口", width = 15)
    private String dataport;
    @Excel(name = "图例", width = 15)
    private String legend;
    @Excel(name = "图层提示", width = 15)
    private String lyrhint;
    @Excel(name = "查询名", width = 15)
    private String queryname;
    @Excel(name = "关联字段", width = 15)
    private String relfield;
    @Excel(name = "返回树", width = 15)
    private String returntree;
    @Excel(name = "可见", width = 15)
    private String visible;
    @Excel(name = "标注可见", width = 15)
    private String labelsvisible;
    @Excel(name = "可分析", width = 15)
    private String analyzable;
    @Excel(name = "可查询", width = 15)
    private String queryable;
    /**
     * zindex and displayorder are Integer, so an unset value is null rather than 0.
     */
    @Excel(name = "层级", width = 15)
    private Integer zindex;
    @Excel(name = "显示顺序", width = 15)
    private Integer displayorder;
}
