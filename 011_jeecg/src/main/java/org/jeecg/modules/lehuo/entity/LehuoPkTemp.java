package org.jeecg.modules.lehuo.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import java.io.Serializable;
import java.util.Date;
import java.util.List;
import lombok.Data;
import org.springframework.format.annotation.DateTimeFormat;

@Data
@TableName("lehuo_pk_temp")
public class LehuoPkTemp implements Serializable {
    private static final long serialVersionUID = 1L;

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

    private String category;

    private String categoryName;

    private Integer categorySeq;

    private Integer delFlag;

    private String description;

    private Integer donateFlag;

    private String groupA;

    private String groupB;

    private Integer groupMethod;

    private Integer lasFlag;

    @TableField(exist = false)
    private List<LehuoPkLas> lass;

    private String name;

    private Integer playerCount;

    private Integer scoreFlag;

    private Integer scoreType;

    private Integer seq;

    private String shortName;

    private Integer strokeFlag;

    private Integer type;

    private String vsType;
}
