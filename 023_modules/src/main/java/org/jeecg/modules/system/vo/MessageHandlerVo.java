/*
 * Lombok generates getters, setters, equals/hashCode, both constructors and a builder for this
 * two-field title-and-content value object.
 */
package org.jeecg.modules.system.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@SuppressWarnings("ALL")
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class MessageHandlerVo {

    @ApiModelProperty(value = "标题")
    private String msgTitle;

    @ApiModelProperty(value = "内容")
    private String msgContent;
}
