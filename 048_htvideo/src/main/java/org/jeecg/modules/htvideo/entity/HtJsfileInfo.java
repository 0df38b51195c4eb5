/*
 * Maps a row of ht_jsfile_info that describes one stored file: its name, a directoryId string, a
 * URL, a size in a Long and a creation time.
 */
package org.jeecg.modules.htvideo.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * Row of table ht_jsfile_info.
 */
@Data
@TableName("ht_jsfile_info")
public class HtJsfileInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * MyBatis-Plus fills this with a UUID string when it is null at insert.
     */
    @TableId(type = IdType.ASSIGN_UUID)
    private String id;
    private String name;
    private String directoryId;
    private String fileUrl;
    private Long size;
    private Date createTime;
}
