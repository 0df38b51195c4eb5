package org.jeecg.modules.seal.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

import lombok.Data;

/**
 * 防伪印章: the seal image a user put on a document, kept for spot checks (抽查).
 */
@Data
@TableName("seal_anti_fake")
public class SealAntiFake {
    @TableId(type = IdType.AUTO)
    private Integer id;
    /** 防伪印章id */
    private String antiFakeSealId;
    /** 模板章id */
    private String antiFakeTemplateId;
    /** 印章图片 (under the static resources) */
    private String antiFakePath;
    /** 用印人id */
    private String antiFakeUser;
    /** 签署id */
    private String antiFakeSignId;
    private Integer antiFakeStatus;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;
}
