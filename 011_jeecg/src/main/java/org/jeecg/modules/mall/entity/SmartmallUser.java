/*
 * Maps one row of smartmall_user. The database assigns the Integer id, and Lombok supplies the
 * accessors. orderGoods, salaryGoing and salaryOver are not columns, so they are worked out and
 * attached in memory.
 */
package org.jeecg.modules.mall.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

import org.jeecgframework.poi.excel.annotation.Excel;

/**
 * @Description: smartmall_user, a mall user, matched to a log-in user by the WeChat union id;
 * a seller (salerFlag) earns the salary of the order lines sold
 */
@Data
@TableName("smartmall_user")
@ApiModel(value = "smartmall_user对象", description = "smartmall_user")
public class SmartmallUser implements Serializable {
    private static final long serialVersionUID = 1L;

    @TableId(type = IdType.AUTO)
    @ApiModelProperty(value = "id")
    private Integer id;

    @Excel(name = "用户名称", width = 15)
    @ApiModelProperty(value = "用户名称")
    private String username;
    @Excel(name = "用户昵称", width = 15)
    @ApiModelProperty(value = "用户昵称")
    private String nickname;
    /**
     * mobile is stored as a String, so leading zeros and plus signs are kept.
     */
    @Excel(name = "用户手机号码", width = 15)
    @ApiModelProperty(value = "用户手机号码")
    private String mobile;
    /**
     * The union id is a plain String column with no uniqueness rule stated here.
     */
    @Excel(name = "微信unionid", width = 15)
    @ApiModelProperty(value = "微信unionid")
    private String weixinUnionid;
    /**
     * salerFlag is an Integer flag, not a boolean, so callers compare it against a number.
     */
    @Excel(name = "销售员", width = 15)
    @ApiModelProperty(value = "销售员")
    private Integer salerFlag;

    /**
     * orderGoods, salaryGoing and salaryOver stay null until a caller fills them, and saving a
     * user ignores them.
     */
    @TableField(exist = false)
    private List<SmartmallOrderGoods> orderGoods;
    @TableField(exist = false)
    private BigDecimal salaryGoing;
    @TableField(exist = false)
    private BigDecimal salaryOver;
}
