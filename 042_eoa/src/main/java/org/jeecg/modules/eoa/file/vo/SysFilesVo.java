package org.jeecg.modules.eoa.file.vo;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

import lombok.Data;

/**
 * A file operation's request (files, target folder, users, rights) and a file's details.
 */
@Data
public class SysFilesVo {
    /** the file, or several comma-separated */
    private String fileId;
    private String fileName;
    private String fileType;
    private Double fileSize;
    private String url;
    /** the folder of the file; for copy, move and add-to-my-files the target folder */
    private String parentId;
    private String izFolder;
    private String delFlag;
    private String userId;
    /** the user a folder is handed to */
    private String msgTo;
    private String authority;
    private String createBy;
    private String realname;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;
}
