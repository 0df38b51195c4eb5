package org.jeecg.modules.online.desform.datafactory.impl.sql.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

/**
 * A document of the form designer's collections (list views, super queries, settings, default
 * values) kept in one SQL table when the form data lives in SQL: the collection's name, the form,
 * the document's body as JSON, an order and a key a query may filter on.
 */
@Data
@TableName("design_form_mongo_table")
public class DesignFormMongoTable {
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /** the collection this row belongs to */
    private String tableName;
    private String desformCode;
    /** the document's other fields, as JSON */
    private String json;
    private Integer orderNum;
    /** the value of the collection's filter field (SqlTable.filterJsonField) */
    private String filterKey;
    private String createBy;
    private Date createTime;
    private String updateBy;
    private Date updateTime;
}
