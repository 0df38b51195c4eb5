/*
 * Maps one erp_bbs row with title and content. Lombok supplies the accessors, and MyBatis-Plus
 * fills an empty id on insert.
 */
package org.jeecg.modules.demo.erp.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

import java.util.Date;

/** 留言板 */
@Data
@TableName("erp_bbs")
public class Bbs {
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String title;
    private String content;
    private String createBy;
    private Date createTime;
}
