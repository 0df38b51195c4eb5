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
import org.jeecg.modules.lehuo.vo.LehuoGameLivePlayerVo;
import org.springframework.format.annotation.DateTimeFormat;

@Data
@TableName("lehuo_game")
public class LehuoGame implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private Integer allowUploadFlag;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date beginTime;

    @TableField(exist = false)
    private LehuoCourse course;

    private String courseId;

    private String createBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    private Integer delFlag;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date delTime;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date endTime;

    private String fairway1Id;

    private String fairway2Id;

    @TableField(exist = false)
    private List<LehuoCourseFairway> fairways;

    private String groupId;

    @TableField(exist = false)
    private List<LehuoGameLivePlayerVo> livePlayers;

    private String liveType;

    private String liveTypeName;

    private Integer loginUserInGame;

    private String matchId;

    private String name;

    private Integer pkCount;

    @TableField(exist = false)
    private List<LehuoGamePk> pks;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date planBeginTime;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date requestEndTime;

    private Integer scoreHoleCount;

    private Integer sortHoleFlag;

    private Integer sortNo;

    private Integer status;

    private String teamId;

    private String teamIds;

    private Integer topFlag;

    private String updateBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date useTime;

    private String userId;

    @TableField(exist = false)
    private List<LehuoGameUser> users;

    private Integer viewerCount;

    private String writerId;

    private Integer fairway1Seq;

    private Integer fairway2Seq;

    @TableField(exist = false)
    private LoginUser writer;

    private Integer allowCancelGame;

    private Integer allowCloneGame;

    private Integer allowOverGame;

    private Integer commentCount;

    private Integer groupFlag;
}
