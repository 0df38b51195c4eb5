/*
 * Holds one message record as a plain data object: Lombok adds getters, setters that return the
 * instance so calls can be chained, equals, hashCode, toString, and no-argument and all-argument
 * constructors; the two date fields carry Jackson and Spring formats for text in and out.
 */
package org.jeecg.modules.zhkh.dto;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.springframework.format.annotation.DateTimeFormat;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Accessors(chain = true)
public class DxxqMessageDto {
    @ApiModelProperty(value = "需求申请id")
    private String id;
    @ApiModelProperty(value = "申请需求名称")
    private String sqxqmc;
    @ApiModelProperty(value = "申请需求子项名称")
    private String sqxqzxmc;
    /**
     * Written to JSON in GMT+8, so an instant shortly after 16:00 UTC already shows the next day;
     * request parameters are read back with the same pattern.
     */
    @ApiModelProperty(value = "申请时间")
    @JsonFormat(timezone = "GMT+8", pattern="yyyy-MM-dd")
    @DateTimeFormat(pattern="yyyy-MM-dd")
    private java.util.Date sqsj;
    /**
     * This pattern drops the year, so parsing a value in this form gives a date without its
     * original year.
     */
    @ApiModelProperty(value = "审核时间")
    @JsonFormat(timezone = "GMT+8", pattern="MM-dd")
    @DateTimeFormat(pattern="MM-dd")
    private java.util.Date shsj;
    /**
     * Status codes are held as strings, so checks must compare against "1" or "2" rather than
     * numbers.
     */
    @ApiModelProperty(value = "读取状态 1-未读 2-已读")
    private String dqzt;
    @ApiModelProperty(value = "审核状态 1-待审核 2-已审核 3-已驳回")
    private String shzt;
    @ApiModelProperty(value = "房间名称")
    private String fjmc;
    @ApiModelProperty(value = "审核意见")
    private String shyj;
    @ApiModelProperty(value = "审核意见其他")
    private String shyjqt;
    @ApiModelProperty(value = "当前任务id")
    private String curTaskId;
    @ApiModelProperty(value = "流程id")
    private String processInstId;
    @ApiModelProperty(value = "当前角色code")
    private String curRoleCode;
    /**
     * A boxed Integer, so it stays null when no value is set.
     */
    @ApiModelProperty(value = "审核者编码")
    private Integer shrbm;
    @ApiModelProperty(value = "执行结果（0-未执行 1-已执行）")
    private String zxjg;
    @ApiModelProperty(value = "消息类型")
    private String messageType;

}
