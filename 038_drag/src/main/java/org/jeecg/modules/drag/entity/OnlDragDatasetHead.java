package org.jeecg.modules.drag.entity;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

import org.jeecgframework.minidao.annotation.id.IdType;
import org.jeecgframework.minidao.annotation.id.TableId;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * A data set of the dashboards, or a group of data sets (table onl_drag_dataset_head): a SQL on a
 * data source, an API address or a JSON text, with its fields (OnlDragDatasetItem) and parameters.
 */
@Data
public class OnlDragDatasetHead implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ID_WORKER)
    private String id;
    private String name;
    private String code;
    /** the group (a head without parent) it stands in */
    private String parentId;
    /** the data source (jimu_report_data_source) the SQL runs on */
    private String dbSource;
    /** the SQL, the API address or the JSON text */
    private String querySql;
    /** sql, api or json */
    private String dataType;
    private String izAgent;
    private String content;
    private String apiMethod;
    private Integer tenantId;
    private String createBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
    private String updateBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;
}
