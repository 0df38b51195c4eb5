package org.jeecg.modules.eoa.file.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * What a user did with a file: star (izStar 1 starred), down (downloaded), delete (moved it to the
 * recycle bin).
 */
@Data
@TableName("sys_files_operate")
public class SysFilesOperate implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String fileId;
    private String userId;
    private String operateType;
    private String izStar;
    private Date createTime;
}
