/*
 * Maps one row of sys_depart for MyBatis-Plus; parentId points to another department's id, so the
 * rows form a tree.
 */
package org.jeecg.modules.system.entity;

import java.io.Serializable;
import java.util.Date;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import lombok.Data;

/**
 * A department or company (table sys_depart); org codes nest (A01, A01A01, ...).
 */
@Data
@TableName("sys_depart")
public class SysDepart implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * ASSIGN_ID makes MyBatis-Plus generate the id on insert when it is null.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String parentId;
    private String departName;
    private String departNameEn;
    private String departNameAbbr;
    private String departCode;
    private Integer departOrder;
    private String orgCategory;
    private String orgType;
    private String orgCode;
    private String companyIdentificationBit;
    private String memo;
    private String delFlag;
    private Date createTime;
}
