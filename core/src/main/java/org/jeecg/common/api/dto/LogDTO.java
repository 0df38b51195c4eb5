package org.jeecg.common.api.dto;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * One row of the operation log (sys_log).
 */
@Data
public class LogDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    /** 1 log-in, 2 operation. */
    private Integer logType;

    private String logContent;

    /** 1 query, 2 add, 3 edit, 4 delete, 5 import, 6 export. */
    private Integer operateType;

    private String userid;

    private String username;

    private String ip;

    private String method;

    private String requestUrl;

    private String requestParam;

    private String requestType;

    private Long costTime;

    private Date createTime;
}
