package org.jeecg.modules.extbpm.process.pojo;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * A deployed version of a process design (its process definition and its deployment)
 */
@Data
public class ProcessDeploymentInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 流程定义ID */
    private String id;
    /** 部署ID */
    private String deploymentId;
    private String key;
    private String name;
    private String resourceName;
    private String diagramResourceName;
    /** 1 激活, 0 挂起 */
    private String suspensionState;
    private int version;
    /** 发布人 (the deployment's category) */
    private String publisher;
    /** 发布时间 */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date publisherTime;
}
