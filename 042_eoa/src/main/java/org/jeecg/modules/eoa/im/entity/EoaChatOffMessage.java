/*
 * Maps one row of the eoa_chat_off_message table for MyBatis-Plus, with Lombok generating
 * accessors whose setters return this, so calls can be chained. The Excel annotations name the
 * export columns, and sendTime is bound from request parameters and written to JSON as yyyy-MM-dd
 * HH:mm:ss, with the JSON side fixed to GMT+8. Unlike the other message entities, type here holds
 * a numeric code from 1 to 3 rather than a word.
 */
package org.jeecg.modules.eoa.im.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

/** 
 * 离线消息对象
 * @TableName eoa_chat_off_message
 */
@TableName("eoa_chat_off_message")
@Data
@Accessors(chain = true)
@ApiModel(value="eoa_chat_off_message对象", description="离线消息表")
public class EoaChatOffMessage {
  
	/**
	 * When id is left null on insert, MyBatis-Plus fills it with a generated ID, so callers need
	 * not set it.
	 */
	@TableId(type = IdType.ASSIGN_ID)
	@ApiModelProperty(value = "id")
	private String id;
	/**
     *消息来源
     */
    @Excel(name = "消息来源", width = 15)
	 @ApiModelProperty(value = "消息来源")
    private String msgFrom;
    /**
     *消息发送至
     */
    @Excel(name = "消息发送至", width = 15)
	 @ApiModelProperty(value = "消息发送至")
    private String msgTo;
    /**
     *消息内容
     */
    @Excel(name = "消息内容", width = 15)
	 @ApiModelProperty(value = "消息内容")
    private String msgData;
    /**
     *类别（1普通 2 讨论组 3 群）
     */
    @Excel(name = "类别（1普通 2 讨论组 3 群）", width = 15)
	 @ApiModelProperty(value = "类别（1普通 2 讨论组 3 群）")
    private String type;
    /**
     *发送时间
     */
    @Excel(name = "发送时间", width = 20, format = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern="yyyy-MM-dd HH:mm:ss")
    @JsonFormat(timezone="GMT+8", pattern="yyyy-MM-dd HH:mm:ss")
	 @ApiModelProperty(value = "发送时间")
    private java.util.Date sendTime;
    /**
     *消息类型
     */
    private String msgType;
    /**
     * 对应的群id
     */
    private String groupId;
    /**
     * 用户应接收到的通知信息
     */
    private String sendMsg;
    
    
}
