/*
 * Pairs a file's original name with its updated name, both plain strings, with Lombok generating
 * accessors, a builder and both constructors.
 */
package org.jeecg.modules.system.vo;

import io.swagger.annotations.ApiModelProperty;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileVo {
    @ApiModelProperty(value = "原文件名称")
    private String originalFileName;
    @ApiModelProperty(value = "更新文件名称")
    private String updateFileName;

}
