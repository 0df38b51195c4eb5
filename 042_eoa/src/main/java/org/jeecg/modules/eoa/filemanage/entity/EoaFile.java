package org.jeecg.modules.eoa.filemanage.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModel;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * A document or folder of the file manager (文档管理), with the users, roles and departments it
 * is shared with (comma-separated ids) and its tree code (postCode).
 */
@Data
@TableName("eoa_file")
@ApiModel(value = "eoa_file对象", description = "文档管理")
public class EoaFile implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String title;
    private String parentId;
    /** 1 folder */
    private String isFolder;
    /** folder, image, doc, excel, pdf, ... or file */
    private String docType;
    private Long docSize;
    private String docExtension;
    /** stored path under the upload folder, or an http(s) address */
    private String docUrl;
    private String postCode;
    private String authUserIds;
    private String authRoleIds;
    private String authDepartIds;
    private Integer downCount;
    private Integer readCount;
    private String createBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime = new Date();
    private String updateBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;
}
