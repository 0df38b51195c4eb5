/*
 * Maps one seal_con row: a seal's business id, name and image path, its creator, and counters for
 * authorizations and uses.
 */
package org.jeecg.modules.seal.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

/**
 * 印章
 */
@Data
@TableName("seal_con")
public class SealCon {
    /**
     * Numeric key from the database's auto-increment, separate from sealId.
     */
    @TableId(type = IdType.AUTO)
    private Integer id;
    /**
     * Business id of the seal; seal_auth rows carry a field of the same name.
     */
    private String sealId;
    private String sealName;
    /**
     * Location of the seal image.
     */
    private String sealPath;
    /** 创建人id */
    private String sealCreator;
    /** 已授权条目数 */
    private Integer sealAuthorizeNum;
    /** 使用数 */
    private Integer sealUseNum;
    private Date createTime;
    private Date updateTime;
}
