package org.jeecg.modules.drag.entity;

import java.io.Serializable;
import java.util.Date;

import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;
import org.jeecgframework.minidao.annotation.id.IdType;
import org.jeecgframework.minidao.annotation.id.TableId;

/**
 * A component of the dashboards' component library (table onl_drag_comp): a group or a component
 * under its parent ("0" is the root), shown in the designer's component tree.
 */
@Data
public class OnlDragComp implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ID_WORKER)
    private String id;
    private String parentId;
    private String compName;
    private String compType;
    private String compConfig;
    private String icon;
    private Integer orderNum;
    /** "1": shown in the designer's tree. */
    private String status;
    private String createBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
    private String updateBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;
}
