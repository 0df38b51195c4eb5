package org.jeecg.modules.eoa.file.vo;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

import lombok.Data;

/**
 * A change of a file as the data log holds it, with who made it.
 */
@Data
public class SysFileLogVo {
    private String id;
    private String dataId;
    /** JSON: type of change and its details */
    private String dataContent;
    private String createBy;
    private String realname;
    private String avatar;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
}
