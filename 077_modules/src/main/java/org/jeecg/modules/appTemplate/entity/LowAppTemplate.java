/*
 * Maps one row of low_app_template: a published app template with title, subtitle, tag, the app it
 * comes from, its review status, an average rating with the number of raters, and a like count.
 * Lombok @Data supplies the accessors. Fields marked @Excel take part in Excel import and export
 * under those headers. Both timestamps travel as "yyyy-MM-dd HH:mm:ss", read as GMT+8 in JSON.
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
 * @Description: 应用模版（审核状态见 TemplateConstant：1 审核中 2 通过 -1 未通过）
 */
@Data
@TableName("low_app_template")
public class LowAppTemplate implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * ASSIGN_ID makes MyBatis-Plus generate the id on insert when none is set.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    /**标题*/
    @Excel(name = "标题", width = 20)
    private String title;
    /**副标题*/
    @Excel(name = "副标题", width = 30)
    private String subTitle;
    /**标签*/
    @Excel(name = "标签", width = 15)
    private String tag;
    /**应用id*/
    private String appId;
    /**状态*/
    @Excel(name = "状态", width = 10)
    private Integer status;
    /**评分（平均，取整）*/
    private Integer rate;
    /**评分人数*/
    private Integer rateNum;
    /**点赞数*/
    private Integer likeNum;
    private Integer delFlag;
    private String createBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
    private String updateBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;
}
