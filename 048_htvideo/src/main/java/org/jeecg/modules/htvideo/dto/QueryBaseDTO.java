package org.jeecg.modules.htvideo.dto;

import io.swagger.annotations.ApiModel;
import lombok.Data;

import java.io.Serializable;

/**
 * Paging of a query forwarded to the video backend; pages count from 1.
 */
@Data
@ApiModel("QueryBaseDTO")
public class QueryBaseDTO implements Serializable {
    private Integer pageNo = 1;
    private Integer pageSize = 10;
}
