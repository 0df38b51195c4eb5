package org.jeecg.modules.drag.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

import org.jeecgframework.minidao.annotation.id.IdType;
import org.jeecgframework.minidao.annotation.id.TableId;

/**
 * A query parameter of a dashboard data set (table onl_drag_dataset_param): its name, default
 * value and dictionary.
 */
@Data
public class OnlDragDatasetParam implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ID_WORKER)
    private String id;
    /** the data set (onl_drag_dataset_head) it belongs to */
    private String headId;
    private String paramName;
    private String paramValue;
    private String dictCode;
    private String createBy;
    private Date createTime;
}
