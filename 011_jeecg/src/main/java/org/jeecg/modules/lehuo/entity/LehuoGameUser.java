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
import org.jeecg.common.system.vo.LoginUser;
import org.jeecg.modules.lehuo.vo.LehuoGameHoleScoreVo;
import org.springframework.format.annotation.DateTimeFormat;

@Data
@TableName("lehuo_game_user")
public class LehuoGameUser implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private Integer anonymityFlag;

    private String color;

    private String createBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    private Integer delFlag;

    private String gameId;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date joinTime;

    private String remarkName;

    private Integer rule;

    @TableField(exist = false)
    private List<LehuoGameHoleScoreVo> scores;

    private Integer sortNo;

    private String tee;

    private Integer total8421Score;

    private Integer totalAlbatross;

    private Integer totalBird;

    private Integer totalEagle;

    private Integer totalHio;

    private Integer totalPar;

    private Integer totalPlus1;

    private Integer totalPlus2;

    private Integer totalScore;

    private String updateBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;

    @TableField(exist = false)
    private LoginUser user;

    private String userId;

    private Integer squadSeq;
}
