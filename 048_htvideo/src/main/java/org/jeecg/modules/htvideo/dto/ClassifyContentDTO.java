package org.jeecg.modules.htvideo.dto;

import io.swagger.annotations.ApiModel;
import lombok.Data;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

/**
 * Videos set as the content of a recommend classify.
 */
@Data
@ApiModel("ClassifyContentDTO")
public class ClassifyContentDTO implements Serializable {
    @NotNull(message = "分类id不能为空")
    private Integer classifyId;
    private String content;
}
