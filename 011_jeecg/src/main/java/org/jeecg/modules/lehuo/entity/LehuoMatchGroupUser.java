/*
 * Maps one row of lehuo_match_group_user, tying together a groupId, matchId, matchUserId and
 * userId with seq, squadSeq, rule, tee, color and three integer totals. A LoginUser field is
 * carried in memory only and is excluded from SQL.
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
@TableName("lehuo_match_group_user")
public class LehuoMatchGroupUser implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String createBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    @Excel(name = "groupId", width = 15)
    private String groupId;

    @Excel(name = "matchId", width = 15)
    private String matchId;

    @Excel(name = "matchUserId", width = 15)
    private String matchUserId;

    /**
     * seq and squadSeq are independent integers, and this class enforces no uniqueness or range on
     * them.
     */
    @Excel(name = "seq", width = 15)
    private Integer seq;

    @Excel(name = "squadSeq", width = 15)
    private Integer squadSeq;

    /**
     * The three totals are stored columns, not computed here. They are Integer, so an unset total
     * is null and must be checked before unboxing.
     */
    @Excel(name = "total8421Score", width = 15)
    private Integer total8421Score;

    @Excel(name = "totalStroke", width = 15)
    private Integer totalStroke;

    private String updateBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;

    /**
     * Because this field is outside SQL, setting it on an entity passed to an update changes
     * nothing in the database.
     */
    @TableField(exist = false)
    private LoginUser user;

    @Excel(name = "userId", width = 15)
    private String userId;

    @Excel(name = "rule", width = 15)
    private Integer rule;

    @Excel(name = "tee", width = 15)
    private String tee;

    @Excel(name = "totalScore", width = 15)
    private Integer totalScore;

    @Excel(name = "color", width = 15)
    private String color;
}
