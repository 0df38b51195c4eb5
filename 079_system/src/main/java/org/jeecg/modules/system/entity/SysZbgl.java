/*
 * Holds one equipment record for a site and maps it to the sys_zbgl table through MyBatis-Plus,
 * with the key assigned by ASSIGN_ID when a row is inserted without one. Lombok generates
 * accessors, a builder, both constructors and setters that return the object so calls can be
 * chained. Fields marked @Dict carry a stored code that the @Dict aspect can pair with text from
 * the sys_category table or from the named dictionary. Related sub-devices are stored as one
 * comma-separated id string in subDevices, while fields with exist = false are not columns and are
 * left for the calling code to fill.
 */
package org.jeecg.modules.system.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.jeecg.common.aspect.annotation.Dict;

/**
 * @Description: 装备管理
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
@ApiModel(value = "装备管理实体类")
@TableName(value = "sys_zbgl")
public class SysZbgl implements Serializable {

    /**
     * id
     */
    @TableId(type = IdType.ASSIGN_ID,value = "s_id")
    @ApiModelProperty(value = "主键")
    private String sId;

    /**
     * 场所id
     */
    @TableField(value = "depart_id")
    @ApiModelProperty(value = "场所id")
    private String departId;

    /**
     * With exist = false MyBatis-Plus leaves this field out of generated inserts, updates and
     * selects, so it stays null on a loaded entity until code sets it, for example from the site
     * that departId points to.
     */
    @TableField(exist = false)
    @ApiModelProperty(value = "场所编码")
    private String departCode;

    /**
     * Like departCode, this is not a column and is empty after a plain table read; it only carries
     * a value that code sets outside the mapper.
     */
    @TableField(exist = false)
    @ApiModelProperty(value = "场所编码")
    private String departName;

    /**
     * 设备名称
     */
    @TableField(value = "sbmc")
    @ApiModelProperty(value = "设备名称")
    private String sbmc;

    /**
     * 设备类别
     */
    @TableField(value = "sblb")
    @ApiModelProperty(value = "设备类别第一层")
    @Dict(dicCode = "code",dictTable = "sys_category",dicText = "name")
    private String sblb;

    /**
     * 设备型号
     */
    @TableField(value = "sbxh")
    @ApiModelProperty(value = "设备型号第三层")
    @Dict(dicCode = "code",dictTable = "sys_category",dicText = "name")
    private String sbxh;

    /**
     * 定位区域
     */
    @TableField(value = "dwqy")
    @ApiModelProperty(value = "定位区域")
    private String dwqy;

    /**
     * 抓拍通道
     */
    @TableField(value = "zptd")
    @ApiModelProperty(value = "抓拍通道")
    private String zptd;

    /**
     * 设备类型
     */
    @TableField(value = "sblx")
    @ApiModelProperty(value = "设备类型第二层")
    @Dict(dicCode = "code",dictTable = "sys_category",dicText = "name")
    private String sblx;

    /**
     * 设备网络类型代码
     */
    @TableField(value = "wllx")
    @ApiModelProperty(value = "设备网络类型代码")
    @Dict(dicCode = "baq_wllx")
    private String wllx;

    /**
     * ip
     */
    @TableField(value = "ip")
    @ApiModelProperty(value = "ip")
    private String ip;

    /**
     * 接口请求端口端口号
     */
    @TableField(value = "port")
    @ApiModelProperty(value = "接口请求端口端口号")
    private String port;

    /**
     * 视频流端口
     */
    @TableField(value = "spl_port")
    @ApiModelProperty(value = "视频流端口")
    private String splPort;

    /**
     * 设备id
     */
    @TableField(value = "sb_id")
    @ApiModelProperty(value = "设备id")
    private String sbId;

    /**
     * 设备账号
     */
    @TableField(value = "account")
    @ApiModelProperty(value = "设备账号")
    private String account;

    /**
     * 设备密码
     */
    @TableField(value = "passwd")
    @ApiModelProperty(value = "设备密码")
    private String passwd;

    /**
     * 创建人
     */
    @TableField(value = "S_CREATE_USER")
    private String sCreateUser;

    /**
     * 更新人
     */
    @TableField(value = "S_UPDATE_USER")
    private String sUpdateUser;

    /**
     * 创建时间
     */
    @TableField(value = "DT_CREATE_TIME")
    private Date dtCreateTime;

    /**
     * 更新时间
     */
    @TableField(value = "DT_UPDATE_TIME")
    private Date dtUpdateTime;

    /**
     * 备注
     */
    @TableField(value = "remark")
    private String remark;

    /**
     * 关联子设备id 多个用','隔开
     */
    @TableField(value = "sub_devices")
    @ApiModelProperty(value = "关联子设备id 多个用','隔开")
    private String subDevices;

    /**
     * 门禁展示类型 字典->mjxt_sbzslx
     */
    @TableField(value = "mj_zslx")
    @ApiModelProperty(value = "门禁展示类型 字典->mjxt_sbzslx")
    @Dict(dicCode = "mjxt_sbzslx")
    private String mjZslx;

    /**
     * 门禁设备位置 字典->mjxt_sbwz
     */
    @TableField(value = "mj_sbwz")
    @ApiModelProperty(value = "门禁设备位置 字典->mjxt_sbwz")
    @Dict(dicCode = "mjxt_sbwz")
    private String mjSbwz;

    /**
     * 门禁开门密码
     */
    @TableField(value = "mj_open_pwd")
    @ApiModelProperty(value = "门禁开门密码")
    private String mjOpenPwd;

    /**
     * 门禁父部门或父单位id
     */
    @TableField(value = "parent_dep_id")
    @ApiModelProperty(value = "门禁父部门或父单位id")
    private String parentDepId;

    /**
     * Not stored: the table keeps only the subDevices id string, so loading or saving this entity
     * never fills or writes this list. Each element is a full SysZbgl, and the list travels with
     * the object when it is serialized.
     */
    @TableField(exist = false)
    @ApiModelProperty(value = "关联子设备列表")
    private List<SysZbgl> subDevicesList;

}
