/*
 * Maps one row of lehuo_match_group, which stores string references to a match, a game and a
 * course along with name, seq, status and two allow flags. It also carries four in-memory fields,
 * which MyBatis-Plus excludes from SQL and callers attach after loading: a game object and lists
 * of match pks, game pks and group users.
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
import java.util.List;
import lombok.Data;
import org.springframework.format.annotation.DateTimeFormat;

@Data
@TableName("lehuo_match_group")
public class LehuoMatchGroup implements Serializable {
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

    @Excel(name = "courseId", width = 15)
    private String courseId;

    @TableField(exist = false)
    private LehuoGame game;

    @Excel(name = "gameId", width = 15)
    private String gameId;

    @Excel(name = "matchId", width = 15)
    private String matchId;

    /**
     * matchPks and pks are separate lists with different element types. Neither is persisted, and
     * both still take part in Lombok's equals and toString.
     */
    @TableField(exist = false)
    private List<LehuoMatchPk> matchPks;

    @Excel(name = "name", width = 15)
    private String name;

    @TableField(exist = false)
    private List<LehuoGamePk> pks;

    @Excel(name = "seq", width = 15)
    private Integer seq;

    @Excel(name = "status", width = 15)
    private Integer status;

    @TableField(exist = false)
    private List<LehuoMatchGroupUser> users;

    @Excel(name = "allowCancelGroup", width = 15)
    private Integer allowCancelGroup;

    @Excel(name = "allowEnableGroup", width = 15)
    private Integer allowEnableGroup;
}
