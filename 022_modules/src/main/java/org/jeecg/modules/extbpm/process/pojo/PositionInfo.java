package org.jeecg.modules.extbpm.process.pojo;

import java.io.Serializable;

import lombok.Data;

/**
 * 岗位信息 (a process group of the type position)
 */
@Data
public class PositionInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**id*/
    private String id;
    /**岗位编码*/
    private String code;
    /**岗位名称*/
    private String name;
}
