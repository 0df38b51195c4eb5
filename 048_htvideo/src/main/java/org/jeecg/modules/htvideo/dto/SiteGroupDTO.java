package org.jeecg.modules.htvideo.dto;

import io.swagger.annotations.ApiModel;
import lombok.Data;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.jeecg.modules.htvideo.groups.UpdateGroup;

/**
 * Site group as the form sends it; domain lists come one per line. id is required on edit.
 */
@Data
@ApiModel("SiteGroupDTO")
public class SiteGroupDTO implements Serializable {
    @NotNull(message = "id不能为空", groups = UpdateGroup.class)
    private Integer id;
    private String channelName;
    @NotBlank(message = "站点名称不能为空")
    private String siteName;
    private String domainName;
    private String jumpDomains;
    private Integer cloudFlare;
    private String statisticsCode;
    private String statisticsScript;
    private Integer status;
}
