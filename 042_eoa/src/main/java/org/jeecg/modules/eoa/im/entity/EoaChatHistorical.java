package org.jeecg.modules.eoa.im.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * 用户历史消息表
 * @TableName eoa_chat_on_message_his
 *
 */
@TableName("eoa_chat_on_message_his")
@Data
@Accessors(chain = true)
@ApiModel(value="eoa_chat_historical对象", description="用户历史消息表")
public class EoaChatHistorical {
	/**
     * id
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
     *是否已读
     */
    @Excel(name = "是否已读（1 未读 1已读）", width = 15)
	 @ApiModelProperty(value = "是否已读（1 未读 1已读）")
    private byte[] readed;
    /**
     *类别（friend:朋友,group:群,discussion:讨论组）
     */
    @Excel(name = "类别（friend:朋友,group:群,discussion:讨论组）", width = 15)
	 @ApiModelProperty(value = "类别（friend:朋友,group:群,discussion:讨论组）")
    private String type;
    /**
     * 分组id
     */
    private String groupId;
    /**
     *发送时间
     */
    private java.util.Date sendTime;
    /**
     * 消息类型 对应ws 消息规定的类型
     */
    private String msgType;
    /*
     * 引用的消息ID
     */
    private String referenceMsgId;
    /**
     * 文件id 
     * */
    private String filedId;
}
