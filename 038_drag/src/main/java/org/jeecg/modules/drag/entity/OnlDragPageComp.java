package org.jeecg.modules.drag.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

import org.jeecgframework.minidao.annotation.id.IdType;
import org.jeecgframework.minidao.annotation.id.TableId;

/**
 * The config of one component of a dashboard page (table onl_drag_page_comp).
 */
@Data
public class OnlDragPageComp implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ID_WORKER)
    private String id;
    private String pageId;
    /** the component's kind, e.g. JCustomButton, JCarousel */
    private String component;
    /** the component's config, JSON */
    private String config;
    private String createBy;
    private Date createTime;
    private String updateBy;
    private Date updateTime;
}
