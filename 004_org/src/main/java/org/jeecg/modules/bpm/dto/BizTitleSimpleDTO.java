/*
 * Pairs a process instance id with the title stored for that instance.
 */
package org.jeecg.modules.bpm.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 流程实例的标题（流程变量 bpm_biz_title 的历史值）
 */
@Data
public class BizTitleSimpleDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String procInstId;
    private String bizTitle;
}
