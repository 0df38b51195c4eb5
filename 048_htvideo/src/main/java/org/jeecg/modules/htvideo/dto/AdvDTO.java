/*
 * Advertisement form sent on to the video backend. Only advId and advName carry constraints; every
 * other field is optional and passes through as given.
 */
package org.jeecg.modules.htvideo.dto;

import io.swagger.annotations.ApiModel;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.jeecg.modules.htvideo.groups.UpdateGroup;

/**
 * Advertisement sent to the video backend; advId is required on edit.
 */
@Data
@ApiModel("AdvDTO")
public class AdvDTO implements Serializable {
    /**
     * Belongs only to UpdateGroup, so it is checked only when validation runs with that group, and
     * a create request without an id passes.
     */
    @NotNull(message = "广告id不能为空", groups = UpdateGroup.class)
    private Integer advId;
    /**
     * Declares no group, so it sits in the Default group and is skipped by a validation that names
     * only UpdateGroup.
     */
    @NotBlank(message = "广告名称不能为空")
    private String advName;
    private String advTitle;
    private String advDesc;
    private Integer advType;
    private String advLink;
    private String advImage;
    private Integer advShowTime;
    private Integer advSort;
    private Integer advStatus;
    private String showDeviceTypes;
    private Date expireTime;
    private String channels;
    private Integer groupId;
    private String extraData;
}
