/*
 * Maps one row of lehuo_match_squad_user, which links squadId, matchId, matchUserId and userId
 * with color, seq and squadSeq. It also holds a LoginUser in memory only.
 */
package org.jeecg.modules.lehuo.entity;

import org.jeecgframework.poi.excel.annotation.Excel;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;
import java.io.Serializable;
import java.util.Date;
import lombok.Data;
import org.jeecg.common.system.vo.LoginUser;
import org.springframework.format.annotation.DateTimeFormat;

@Data
@TableName("lehuo_match_squad_user")
public class LehuoMatchSquadUser implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    @Excel(name = "color", width = 15)
    private String color;

    private String createBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    @Excel(name = "matchId", width = 15)
    private String matchId;

    @Excel(name = "matchUserId", width = 15)
    private String matchUserId;

    @Excel(name = "seq", width = 15)
    private Integer seq;

    /**
     * Both squadId and squadSeq are stored, and this class does not keep them consistent, so
     * changing one leaves the other as it was.
     */
    @Excel(name = "squadId", width = 15)
    private String squadId;

    @Excel(name = "squadSeq", width = 15)
    private Integer squadSeq;

    private String updateBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;

    @Excel(name = "userId", width = 15)
    private String userId;

    /**
     * exist = false keeps this out of SQL, and it is null until set because the field has no
     * initializer. It still appears in Lombok's toString and equals.
     */
    @TableField(exist = false)
    private LoginUser user;
}
