/*
 * Maps one row of the ht_img_res table for MyBatis-Plus, with Lombok generating accessors, equals,
 * hashCode and toString; the id is left null on insert so the database's auto-increment fills it.
 */
package org.jeecg.modules.htvideo.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * @Description: 图片存储数据表
 */
@Data
@TableName("ht_img_res")
public class HtImgRes implements Serializable {
    /**
     * Fixed version id, so Java serialization does not derive one from the class structure.
     */
    private static final long serialVersionUID = 1L;

    /**
     * id自增id
     */
    @TableId(type = IdType.AUTO)
    private Integer id;

    /**
     * img_size图片尺寸
     */
    private String imgSize;

    /**
     * img_type图片类型
     */
    private String imgType;

    /**
     * img_md5
     */
    private String imgMd5;

    /**
     * img_ori_name 原始名称
     */
    private String imgOriName;

    /**
     * img_created_at
     */
    private Date imgCreatedAt;

}
