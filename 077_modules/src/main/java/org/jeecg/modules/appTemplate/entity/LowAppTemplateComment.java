/*
 * Maps one row of low_app_template_comment: one user's comment on a template, linked through
 * templateId, holding a rating, a like flag and text. createBy and createTime record who commented
 * and when. Lombok @Data supplies the accessors.
 */
package org.jeecg.modules.appTemplate.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import java.io.Serializable;
import java.util.Date;
import lombok.Data;
import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * @Description: 应用模版的评论（评分、点赞）
 */
@Data
@TableName("low_app_template_comment")
public class LowAppTemplateComment implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Generated by MyBatis-Plus on insert (ASSIGN_ID) when left null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**模版id*/
    @Excel(name = "模版id", width = 20)
    private String templateId;
    /**评分*/
    @Excel(name = "评分", width = 10)
    private Integer rate;
    /**是否点赞：1 是*/
    private Integer izLike;
    /**评论内容*/
    @Excel(name = "评论内容", width = 40)
    private String content;
    /**删除状态：0 正常*/
    private Integer delFlag;
    private String createBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
}
