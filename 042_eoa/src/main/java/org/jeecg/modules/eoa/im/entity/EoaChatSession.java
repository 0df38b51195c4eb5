/*
 * Maps one row of the eoa_chat_session table through MyBatis-Plus, pairing a msgFrom and msgTo
 * with a type, a send time and an izTop flag; Lombok supplies getters, chainable setters, equals,
 * hashCode and toString.
 */
package org.jeecg.modules.eoa.im.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModel;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.springframework.format.annotation.DateTimeFormat;

@Data
@EqualsAndHashCode
@Accessors(chain = true)
@TableName("eoa_chat_session")
@ToString
@ApiModel(value="eoa_chat_session", description="用户会话列表")
public class EoaChatSession {
    /**
     * ASSIGN_ID lets MyBatis-Plus generate the key on insert when id is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String msgFrom;

    private String msgTo;

    private String type;

    /**
     * sendTime is rendered in JSON as yyyy-MM-dd HH:mm:ss in GMT+8, and form parameters are parsed
     * with the same pattern.
     */
    @JsonFormat(timezone="GMT+8", pattern="yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern="yyyy-MM-dd HH:mm:ss")
    private Date sendTime;

    private Integer izTop;

}
