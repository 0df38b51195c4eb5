/*
 * Holds one statistics row: submit, success and amount totals for the period named by the statDate
 * string, as Long values that stay null until set.
 */
package org.jeecg.modules.htvideo.entity;

import java.io.Serializable;

import lombok.Data;

@Data
public class AiEntity implements Serializable {
    /**
     * 版本号
     */
    private static final long serialVersionUID = 1L;

    /**
     * 统计时间
     */
    private String statDate;
    /**
     * 总提交数
     */
    private Long totalSubmit;
    /**
     * 总成功数
     */
    private Long totalSuccess;
    /**
     * 总实收
     */
    private Long totalAmount;
}
