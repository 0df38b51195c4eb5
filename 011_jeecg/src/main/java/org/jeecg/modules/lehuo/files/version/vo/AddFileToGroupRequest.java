/*
 * Request payload made of three plain strings: the file to add, the main file whose version group
 * receives it, and a directory path. Lombok generates the accessors, and the Swagger annotations
 * describe each field in the API docs.
 */
package org.jeecg.modules.lehuo.files.version.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@ApiModel("添加文件到版本组请求")
@Data
public class AddFileToGroupRequest {
    
    @ApiModelProperty("要添加的文件ID")
    private String fileId;
    
    @ApiModelProperty("主文件ID（版本组的目标文件）")
    private String parentId;
    
    @ApiModelProperty("目录路径")
    private String directoryPath;
}
