package org.jeecg.modules.online.desform.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * A form of the form designer (table design_form): its code and name, its design (JSON), the
 * low-code app and the parent form it belongs to, and the online form it is bound to.
 */
@Data
@TableName("design_form")
public class DesignForm implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String desformCode;
    private String desformName;
    private String desformIcon;
    /** the form's kind */
    private Integer desformType;
    private String desformDesignJson;
    /** the numbering rules of the form's serial-number fields */
    private String autoNumberJson;
    private String parentId;
    private String parentCode;
    /** the online form this design is bound to */
    private String cgformCode;
    private Integer izMobileView;
    /** how many times the design was saved */
    private Integer updateCount;
    private String lowAppId;
    private Integer tenantId;
    private String sysOrgCode;
    private Integer delFlag;
    private String deleteBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date deleteTime;
    private String createBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;
    private String updateBy;
    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;
}
