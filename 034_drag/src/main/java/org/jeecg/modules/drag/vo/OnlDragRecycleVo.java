package org.jeecg.modules.drag.vo;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * One row of the dashboards' recycle bin: a category (type "category") or a page (type "page")
 * with the given delete flag. As a filter, createBy and tenantId narrow it to a user or tenant.
 */
@Data
public class OnlDragRecycleVo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String type;
    private String createBy;
    private Date updateTime;
    private Integer tenantId;
    private Integer delFlag;
}
