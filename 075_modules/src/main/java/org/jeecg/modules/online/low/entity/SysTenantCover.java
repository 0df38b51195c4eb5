/*
 * Maps rows of table sys_tenant_cover to MyBatis-Plus. Each row is a cover image with a name, an
 * address, audit fields and a tenant id. Lombok generates the accessors, and chain = true makes
 * each setter return this, so calls such as setFileName(n).setUrl(u) can be chained. Because the
 * id uses ASSIGN_ID, MyBatis-Plus generates it on insert when it is null. Both timestamps use the
 * pattern yyyy-MM-dd HH:mm:ss, in GMT+8 for JSON. Only fileName, url and tenantId have Excel
 * columns.
 */
package org.jeecg.modules.online.low.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * <p>
 * lowApp封面图
 * </p>
 *
 */
@Data
@Accessors(chain = true)
@TableName("sys_tenant_cover")
@Schema(description = "lowApp封面图")
public class SysTenantCover implements Serializable {

    /**
     * A fixed value stops Java serialization from deriving the version from the class shape, which
     * shifts when fields change.
     */
    private static final long serialVersionUID = 1L;

    /**
     * id
     */
    @TableId(type = IdType.ASSIGN_ID)
    @Schema(description = "id")
    private String id;

    /**
     * 名称
     */
    @Excel(name = "名称", width = 15)
    @Schema(description = "名称")
    private String fileName;

    /**
     * 地址
     */
    @Excel(name = "地址", width = 15)
    @Schema(description = "地址")
    private String url;

    /**
     * 创建人
     */
    @Schema(description = "创建人")
    private String createBy;

    /**
     * 创建时间
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @Schema(description = "创建时间")
    private Date createTime;

    /**
     * 更新人
     */
    @Schema(description = "更新人")
    private String updateBy;

    /**
     * 更新时间
     */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @Schema(description = "更新时间")
    private Date updateTime;

    /**
     * 租户ID
     */
    @Excel(name = "租户ID", width = 15)
    @Schema(description = "租户ID")
    private Integer tenantId;


}
