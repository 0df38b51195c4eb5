/*
 * One row of binyuan_inform, with a type number, a delete marker and a creation time.
 */
package org.jeecg.modules.binyuanInform.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/** 通知公告与政策法规 */
@Data
@TableName("binyuan_inform")
public class BinyuanInform implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * When id is empty on insert, MyBatis-Plus generates it.
     */
    @TableId(type = IdType.ASSIGN_ID)
    private String id;
    private Integer type;
    private String isDelete;
    private Date createTime;
}
