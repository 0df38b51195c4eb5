/*
 * Carries one log entry for the external addLog call, gathering the request, the acting user, the
 * time taken and the log's kinds, with accessors generated by Lombok.
 */
package org.jeecg.modules.drag.vo;

import java.util.Date;

import lombok.Data;

/**
 * 日志记录（外部扩展接口 IOnlDragExternalService.addLog 的参数）
 */
@Data
public class DragLogDTO {

    private String ip;

    private String requestUrl;

    private String requestParam;

    private String userid;

    private String username;

    private String requestType;

    private Long costTime;

    private String logContent;

    private Integer logType;

    private Integer operateType;

    private Date createTime;
}
