/*
 * Lombok-generated data holder for three request strings, a directory path, a base file name and a
 * file type, documented for Swagger.
 */
package org.jeecg.modules.lehuo.files.writer.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@ApiModel("建议文件名请求参数")
@Data
public class SuggestFileNameVO {
    @ApiModelProperty("目录路径")
    private String directoryPath;
    
    @ApiModelProperty("基础文件名")
    private String baseName;
    
    @ApiModelProperty("文件类型")
    private String fileType;
}
