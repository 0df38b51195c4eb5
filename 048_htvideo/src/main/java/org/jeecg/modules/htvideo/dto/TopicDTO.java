/*
 * Topic form sent on to the video backend. Only topicId and topicName are constrained, each in a
 * different validation group.
 */
package org.jeecg.modules.htvideo.dto;

import io.swagger.annotations.ApiModel;
import lombok.Data;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.jeecg.modules.htvideo.groups.UpdateGroup;

/**
 * Topic sent to the video backend; topicId is required on edit.
 */
@Data
@ApiModel("TopicDTO")
public class TopicDTO implements Serializable {
    /**
     * Checked only under UpdateGroup. The id here is a Long, unlike AdvDTO's Integer advId.
     */
    @NotNull(message = "话题id不能为空", groups = UpdateGroup.class)
    private Long topicId;
    /**
     * In the Default group, so a validation that names only UpdateGroup does not check it.
     */
    @NotBlank(message = "话题名称不能为空")
    private String topicName;
    private Integer topicSort;
    private String topicPic;
    private String topicPicHeader;
    private String topicDes;
    private String topicRelVod;
    private String topicExtend;
    private Integer topicStatus;
}
