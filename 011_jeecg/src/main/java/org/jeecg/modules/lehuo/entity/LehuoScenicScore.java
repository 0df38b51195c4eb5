/*
 * Holds one row of table lehuo_scenic_score keyed by scenicId, with a scenicType string, an
 * integer score, a sort value and a tempFlag. All of them are exported to Excel under their field
 * names.
 */
package org.jeecg.modules.lehuo.entity;

import org.jeecgframework.poi.excel.annotation.Excel;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import java.io.Serializable;
import java.util.Date;
import lombok.Data;
import org.springframework.format.annotation.DateTimeFormat;

@Data
@TableName("lehuo_scenic_score")
public class LehuoScenicScore implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * ASSIGN_ID fills this key on insert when it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String createBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    private String updateBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;

    @Excel(name = "scenicId", width = 15)
    private String scenicId;

    @Excel(name = "scenicType", width = 15)
    private String scenicType;

    /**
     * Because score is an Integer, fractional scores cannot be stored. A null column yields null,
     * so code that sums scores must guard against unboxing.
     */
    @Excel(name = "score", width = 15)
    private Integer score;

    @Excel(name = "sort", width = 15)
    private Integer sort;

    @Excel(name = "tempFlag", width = 15)
    private Integer tempFlag;
}
