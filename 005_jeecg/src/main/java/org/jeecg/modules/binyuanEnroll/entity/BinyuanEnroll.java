/*
 * One row of binyuan_enroll, tying a member, through memberId, to the contact details they
 * entered.
 */
package org.jeecg.modules.binyuanEnroll.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

import lombok.Data;

/** 报名 */
@Data
@TableName("binyuan_enroll")
public class BinyuanEnroll implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * When id is empty on insert, MyBatis-Plus generates it.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private String memberId;
    private String name;
    private String phone;
    private String companyName;
    private String companyPost;
}
