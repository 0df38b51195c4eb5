/*
 * Maps one seal_sign row. sealSigner is excluded from table mapping, so it is never read from or
 * written to seal_sign and stays null until service code fills it, as
 * SealSignerServiceImpl.getUserNameById does. The date fields use two annotations: @JsonFormat
 * writes JSON in GMT+8, and @DateTimeFormat parses request parameters in the same pattern.
 */
package org.jeecg.modules.seal.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;
import java.util.List;

import lombok.Data;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * 签署单据: a document sent by its sponsor to its participants for signing.
 * signStatus: 3 签署中, 4 已完成, 2 已撤回, 1 已过期; other values are drafts.
 */
@Data
@TableName("seal_sign")
public class SealSign {
    /**
     * Numeric key from auto-increment; the string signId is the one other tables and the services
     * use to find a document.
     */
    @TableId(type = IdType.AUTO)
    private Integer id;
    /** 签署id */
    private String signId;
    /** 单据名称 */
    private String signName;
    /** 签署文件地址 */
    private String signFilePath;
    /** 发起人id */
    private String signSponsor;
    /** 参与人id, comma separated */
    private String signParticipant;
    /**
     * Holds one of the codes listed on the class.
     */
    private Integer signStatus;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date signStartTime;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date signEndTime;
    /** 截止时间 */
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date signDeadline;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;
    /** 签署人 */
    @TableField(exist = false)
    private List<SealSigner> sealSigner;
}
