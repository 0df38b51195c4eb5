package org.jeecg.modules.lehuo.entity;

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
@TableName("lehuo_game_pk_8421")
public class LehuoGamePk8421 implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.ASSIGN_ID)
    private String id;

    private String createBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date createTime;

    private String gameId;

    private String pkId;

    private Integer rule5Albatross;

    private Integer rule5Bird;

    private Integer rule5DoublePar;

    private Integer rule5DoubleParFlag;

    private Integer rule5DoubleParMinus1;

    private Integer rule5DoubleParPlus1;

    private Integer rule5DoubleParPlus2;

    private Integer rule5DoubleParPlus3;

    private Integer rule5DoubleParPlus4;

    private Integer rule5DoubleParPlus5;

    private Integer rule5Eagle;

    private Integer rule5Hio;

    private Integer rule5Par;

    private Integer rule5Plus1;

    private Integer rule5Plus10;

    private Integer rule5Plus2;

    private Integer rule5Plus3;

    private Integer rule5Plus4;

    private Integer rule5Plus5;

    private Integer rule5Plus6;

    private Integer rule5Plus7;

    private Integer rule5Plus8;

    private Integer rule5Plus9;

    private String updateBy;

    @JsonFormat(timezone = "GMT+8", pattern = "yyyy-MM-dd HH:mm:ss")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date updateTime;

    private String userId;

    private Integer userNo;

    private String ruleId;

    private String tempId;

    @TableField(exist = false)
    private LoginUser user;
}
