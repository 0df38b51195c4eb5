/*
 * Coin-record query that adds userId and type filters to the inherited paging, and its equals and
 * hashCode also compare pageNo and pageSize.
 */
package org.jeecg.modules.htvideo.dto;

import io.swagger.annotations.ApiModel;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Query of coin records.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel("JinBiRecordDTO")
public class JinBiRecordDTO extends QueryBaseDTO {
    private String userId;
    private Integer type;
}
