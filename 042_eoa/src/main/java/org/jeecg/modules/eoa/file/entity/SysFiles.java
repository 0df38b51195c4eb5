package org.jeecg.modules.eoa.file.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModel;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * A file or folder of the knowledge base (知识库-文档管理). A root folder (izRootFolder 1) is a
 * user's own or shared space; who may use it is kept in sys_files_auth.
 */
@Data
@TableName("sys_files")
@ApiModel(value = "sys_files对象", description = "知识库-文档管理")
public class SysFiles implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    @Excel(name = "文件名称", width = 20)
    private String fileName;
    /** stored path under the upload folder, or an http(s) address */
    @Excel(name = "文件地址", width = 30)
    private String url;
    /** kind of file (image, doc, excel, pdf, ...); folder for folders */
    @Excel(name = "文件类型", width = 10)
    private String fileType;
    private String parentId;
    /** 1 folder, 0 file */
    private String izFolder;
    /** 1 a root folder (my files or a shared folder) */
    private String izRootFolder;
    @Excel(name = "文件大小(KB)", width = 12)
    private Double fileSize;
    private Integer downCount;
    private Integer readCount;
    /** share state: empty or 1 not shared */
    private String sharePerms;
    private String enableDown;
    private String enableUpdat;
    /** 0 kept, 1 in the recycle bin */
    private String delFlag;
    private Integer tenantId;
    @Excel(name = "创建人", width = 15)
    private String createBy;
    @Excel(name = "创建时间", width = 20, format = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
    private String updateBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;
    /** users to grant when a folder is created: JSON array of {id, authority, realname, avatar} */
    @TableField(exist = false)
    private String userData;
}
