package com.selbelor.common.system.base.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/** The columns every record of this module has: its id, the account (tenant) it belongs to, who made and changed it and when. */
@Data
public class BaseEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String elsAccount;
    private String createBy;
    private Date createTime;
    private String updateBy;
    private Date updateTime;
}
