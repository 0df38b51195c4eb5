package org.jeecg.modules.drag.entity;

import java.io.Serializable;
import java.util.Date;

import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Data;
import org.jeecgframework.minidao.annotation.id.IdType;
import org.jeecgframework.minidao.annotation.id.TableId;

/**
 * An icon of the big screens' icon library (table jimu_report_icon_lib): its name, type and image
 * address, with who uploaded it and the tenant it belongs to.
 */
@Data
public class JimuReportIconLib implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ID_WORKER)
    private String id;
    private String name;
    private String type;
    private String imgUrl;
    private String createBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
    private Integer tenantId;
}
