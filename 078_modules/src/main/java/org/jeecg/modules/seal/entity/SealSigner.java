package org.jeecg.modules.seal.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

import lombok.Data;

/**
 * 签署人: one participant of a document and where the seal goes on it.
 * signerSignStatus: 0 未查看, 1 待签署, 2 已签署.
 */
@Data
@TableName("seal_signer")
public class SealSigner {
    @TableId(type = IdType.AUTO)
    private Integer id;
    /** 签署人id */
    private String signerId;
    /** 签署id */
    private String signerSignId;
    private Integer signerSignStatus;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date signerViewTime;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date signerSignTime;
    /** 使用的防伪印章id */
    private String signerAntiFakeSealId;
    /** 页码, from 1 */
    private Integer signerSignPage;
    /** 印章位置, in the page as the front end shows it (contentWidth x contentHeight, y from the top) */
    private Double signerSignX;
    private Double signerSignY;
    private Integer sealWidth;
    private Integer sealHeight;
    private Integer contentWidth;
    private Integer contentHeight;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;
    /** 所属单据 */
    @TableField(exist = false)
    private SealSign sealSign;
}
