package org.jeecg.modules.drag.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

import org.jeecgframework.minidao.annotation.id.IdType;
import org.jeecgframework.minidao.annotation.id.TableId;

/**
 * A dashboard page (table onl_drag_page): its template holds the components' layout, each
 * component's config stands in onl_drag_page_comp under the template's pageCompId.
 */
@Data
public class OnlDragPage implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ID_WORKER)
    private String id;
    private String name;
    /** the page's view path, /drag/page/view/{id} */
    private String path;
    /** JSON array of the page's components */
    private String template;
    private String style;
    private String designType;
    private String type;
    /** "1" for a template page */
    private String izTemplate;
    private String protectionCode;
    private Integer visitsNum;
    /** the low-code app the page belongs to */
    private String lowAppId;
    private Integer tenantId;
    /** optimistic lock: an update with a count only changes the row that still has it */
    private Integer updateCount;
    /** 0 in use, 1 in the recycle bin */
    private Integer delFlag;
    private String createBy;
    private Date createTime;
    private String updateBy;
    private Date updateTime;
    /** not a column: the app's menu group that the new page's menu goes in (read by the low-code apps' aspect) */
    private String appMenuGroupId;
}
