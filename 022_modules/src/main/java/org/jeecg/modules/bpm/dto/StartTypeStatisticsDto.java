package org.jeecg.modules.bpm.dto;

import lombok.Data;

/**
 * 流程发起类型统计
 */
@Data
public class StartTypeStatisticsDto {
    /**
     * 流程发起类型
     */
    private String startType;
    /**
     * 数量
     */
    private Integer count;
}
