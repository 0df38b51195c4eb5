package org.jeecg.modules.lehuo.files.version.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;
import org.jeecg.modules.lehuo.entity.CbaFile;

/**
 * 候选版本组VO（用于前端确认）
 */
@Data
@ApiModel(value="候选版本组（用于前端确认）")
public class VersionCandidateVO {

    /**
     * 版本组ID（临时）
     */
    @ApiModelProperty(value = "版本组ID（临时）")
    private String groupId;

    /**
     * 版本组名称
     */
    @ApiModelProperty(value = "版本组名称")
    private String groupName;

    /**
     * 文件类型
     */
    @ApiModelProperty(value = "文件类型")
    private String fileType;

    /**
     * 主文件（建议的最新版）
     */
    @ApiModelProperty(value = "主文件（建议的最新版）")
    private CbaFile mainFile;

    /**
     * 历史版本列表
     */
    @ApiModelProperty(value = "历史版本列表")
    private List<CbaFile> historyFiles;

    /**
     * 用户是否确认使用此版本组
     */
    @ApiModelProperty(value = "用户是否确认使用此版本组")
    private Boolean confirmed = false;

    /**
     * 是否归档
     */
    @ApiModelProperty(value = "用户是否确认使用此版本组")
    private Boolean archived = false;


    /**
     * 版本总数
     */
    private Integer totalVersions;

    /**
     * 归档版本数
     */
    private Integer archivedVersions;

    /**
     * 当前版本数
     */
    private Integer currentVersions;
}
