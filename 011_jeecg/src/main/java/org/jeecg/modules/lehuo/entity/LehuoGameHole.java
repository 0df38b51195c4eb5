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
@TableName("lehuo_game_hole")
public class LehuoGameHole implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String createBy;

    private String updateBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    private Integer delFlag;

    private String fairwayId;

    private Integer fairwaySeq;

    private String gameId;

    private String holeId;

    private Integer holeSeq;

    private Integer par;

    private Integer scoreFlag;

    private Integer scoreSeq;

    @TableField(exist = false)
    private List<LehuoGameScore> scores;

    private Integer seq;

    @TableField(exist = false)
    private List<Integer> userRanks;

    private String blackTee;

    private String blueTee;

    private String goldTee;

    private Integer multiple;

    @TableField(exist = false)
    private List<Integer> prevHoleUserRanks;

    private String redTee;

    private String whiteTee;
}
