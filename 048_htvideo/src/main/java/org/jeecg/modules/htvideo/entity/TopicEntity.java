/*
 * Serializable Lombok data holder for a topic: name, sort, two pictures, description,
 * related-video string, extension string and status, with setters that return the object for
 * chaining.
 */
package org.jeecg.modules.htvideo.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

import java.io.Serializable;

@Data
@EqualsAndHashCode(callSuper = false)
@Accessors(chain = true)
public class TopicEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * ASSIGN_ID makes MyBatis-Plus fill a null id with a generated 64-bit number before insert, so
     * the field is Long.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private Long topicId;

    private String topicName;

    private Integer topicSort;

    private String topicPic;

    private String topicPicHeader;

    private String topicDes;

    private String topicRelVod;

    private String topicExtend;

    private Integer topicStatus;
}
