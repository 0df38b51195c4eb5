/*
 * Records one give-score entry of a pk in lehuo_game_pk_give_score: three giving-user slots and
 * three taking-user slots, each an id column beside a name column, plus one integer giveValue.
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
@TableName("lehuo_game_pk_give_score")
public class LehuoGamePkGiveScore implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String createBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    @Excel(name = "gameId", width = 15)
    private String gameId;

    /**
     * Names are stored in their own columns next to the ids. Nothing in this class refreshes a
     * name from its id, so a name keeps the value it had when written.
     */
    @Excel(name = "giveUser1", width = 15)
    private String giveUser1;

    @Excel(name = "giveUser1Name", width = 15)
    private String giveUser1Name;

    @Excel(name = "giveUser2", width = 15)
    private String giveUser2;

    @Excel(name = "giveUser2Name", width = 15)
    private String giveUser2Name;

    @Excel(name = "giveUser3", width = 15)
    private String giveUser3;

    @Excel(name = "giveUser3Name", width = 15)
    private String giveUser3Name;

    /**
     * giveValue is a single Integer for the whole entry, and this class does not say how it is
     * divided among the give or take slots.
     */
    @Excel(name = "giveValue", width = 15)
    private Integer giveValue;

    @Excel(name = "pkId", width = 15)
    private String pkId;

    /**
     * Unused slots are simply null strings, so code that counts takers must skip null or empty ids
     * rather than assume there are three.
     */
    @Excel(name = "takeUser1", width = 15)
    private String takeUser1;

    @Excel(name = "takeUser1Name", width = 15)
    private String takeUser1Name;

    @Excel(name = "takeUser2", width = 15)
    private String takeUser2;

    @Excel(name = "takeUser2Name", width = 15)
    private String takeUser2Name;

    @Excel(name = "takeUser3", width = 15)
    private String takeUser3;

    @Excel(name = "takeUser3Name", width = 15)
    private String takeUser3Name;

    private String updateBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;
}
