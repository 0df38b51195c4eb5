package org.jeecg.modules.drag.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

import org.jeecgframework.minidao.annotation.id.IdType;
import org.jeecgframework.minidao.annotation.id.TableId;

/**
 * A field of a dashboard data set (table onl_drag_dataset_item): its name, text, type and
 * dictionary (a dictionary code, or a table with its text column).
 */
@Data
public class OnlDragDatasetItem implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ID_WORKER)
    private String id;
    /** the data set (onl_drag_dataset_head) it belongs to */
    private String headId;
    private String fieldName;
    private String fieldTxt;
    private String fieldType;
    private Integer orderNum;
    private String dictCode;
    private String dictTable;
    private String dictText;
    private String createBy;
    private Date createTime;
}
