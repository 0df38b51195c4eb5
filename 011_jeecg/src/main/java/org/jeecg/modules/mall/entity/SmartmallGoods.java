/*
 * Maps one row of the smartmall_goods table to an object that MyBatis-Plus reads and writes, that
 * the API docs describe, and that the Excel import and export fill column by column. Lombok's Data
 * annotation generates the getters, setters, equals, hashCode and toString. Accessors with chain
 * set to true makes each setter return this, so calls such as new
 * SmartmallGoods().setName(n).setBrandId(b) can be chained. autoResultMap on the table mapping
 * lets query results go through the type handler on gallery; without it, that handler is used only
 * when writing. Both dates go to JSON as yyyy-MM-dd in GMT+8, so the time of day is dropped in
 * responses. updateTime has no Excel annotation, so it is left out of spreadsheet export and
 * import.
 */
package org.jeecg.modules.mall.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import org.jeecg.common.handler.String2ListTypeHandler;
import org.jeecgframework.poi.excel.annotation.Excel;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * @Description: smartmall_goods
 */
@Data
@TableName(value = "smartmall_goods", autoResultMap = true)
@ApiModel(value = "smartmall_goods对象", description = "smartmall_goods")
@Accessors(chain = true)
public class SmartmallGoods implements Serializable {

    /**
     * This fixed value is the class version that Java serialization checks. Changing it makes
     * previously serialized goods objects fail to deserialize with an InvalidClassException, so
     * keep it unless old serialized data is meant to be rejected.
     */
    private static final long serialVersionUID = 1L;

    /**
     * With AUTO, the database numbers the id on insert when this field is null, so callers
     * normally leave it unset.
     */
    @ApiModelProperty("id")
    @TableId(type = IdType.AUTO)
    private Integer id;
    /** 商品编号 */
    @Excel(name = "商品编号", width = 15)
    @ApiModelProperty(value = "商品编号")
    private String goodsSn;
    /** 商品名称 */
    @Excel(name = "商品名称", width = 15)
    @ApiModelProperty(value = "商品名称")
    private String name;
    /** 商品所属类目ID */
    @Excel(name = "商品所属类目ID", width = 15)
    @ApiModelProperty(value = "商品所属类目ID")
    private Integer categoryId;
    /** 品牌ID */
    @Excel(name = "品牌ID", width = 15)
    @ApiModelProperty(value = "品牌ID")
    private Integer brandId;
    /** 商品宣传图片列表，采用JSON数组格式 */
    @Excel(name = "商品宣传图片列表，采用JSON数组格式", width = 15)
    @ApiModelProperty(value = "商品宣传图片列表，采用JSON数组格式")
    @TableField(typeHandler = String2ListTypeHandler.class)
    private List<String> gallery;
    /** 运费模板id */
    @Excel(name = "运费模板id", width = 15)
    @ApiModelProperty(value = "运费模板id")
    private Integer templateId;
    /** 商品关键字，采用逗号间隔 */
    @Excel(name = "商品关键字，采用逗号间隔", width = 15)
    @ApiModelProperty(value = "商品关键字，采用逗号间隔")
    private String keywords;
    /** 售后类型字符串，逗号分隔 */
    @Excel(name = "售后类型字符串，逗号分隔", width = 15)
    @ApiModelProperty(value = "售后类型字符串，逗号分隔")
    private String aftersaleTypeStr;
    /** 商品简介 */
    @Excel(name = "商品简介", width = 15)
    @ApiModelProperty(value = "商品简介")
    private String brief;
    /** 0未售，1在售，2预售，3待售，4已售罄 */
    @Excel(name = "0未售，1在售，2预售，3待售，4已售罄", width = 15)
    @ApiModelProperty(value = "0未售，1在售，2预售，3待售，4已售罄")
    private Integer isOnSale;
    /** sortOrder */
    @Excel(name = "sortOrder", width = 15)
    @ApiModelProperty(value = "sortOrder")
    private Integer sortOrder;
    /** 商品页面商品图片 */
    @Excel(name = "商品页面商品图片", width = 15)
    @ApiModelProperty(value = "商品页面商品图片")
    private String picUrl;
    /** 商品分享朋友圈图片 */
    @Excel(name = "商品分享朋友圈图片", width = 15)
    @ApiModelProperty(value = "商品分享朋友圈图片")
    private String shareUrl;
    /** 是否新品首发，如果设置则可以在新品首发页面展示 */
    @Excel(name = "是否新品首发，如果设置则可以在新品首发页面展示", width = 15)
    @ApiModelProperty(value = "是否新品首发，如果设置则可以在新品首发页面展示")
    private Integer isNew;
    /** 是否人气推荐，如果设置则可以在人气推荐页面展示 */
    @Excel(name = "是否人气推荐，如果设置则可以在人气推荐页面展示", width = 15)
    @ApiModelProperty(value = "是否人气推荐，如果设置则可以在人气推荐页面展示")
    private Integer isHot;
    /** 商品单位，例如件、盒 */
    @Excel(name = "商品单位，例如件、盒", width = 15)
    @ApiModelProperty(value = "商品单位，例如件、盒")
    private String unit;
    /** 商品详细介绍，是富文本格式 */
    @Excel(name = "商品详细介绍，是富文本格式", width = 15)
    @ApiModelProperty(value = "商品详细介绍，是富文本格式")
    private String detail;
    /** 商品详细介绍，是图片json数组格式 */
    @Excel(name = "商品详细介绍，是图片json数组格式", width = 15)
    @ApiModelProperty(value = "商品详细介绍，是图片json数组格式")
    private String detailImages;
    /** 专柜价格（市场价） */
    @Excel(name = "专柜价格（市场价）", width = 15)
    @ApiModelProperty(value = "专柜价格（市场价）")
    private BigDecimal counterPrice;
    /** 零售价格（当前商品最低价） */
    @Excel(name = "零售价格（当前商品最低价）", width = 15)
    @ApiModelProperty(value = "零售价格（当前商品最低价）")
    private BigDecimal retailPrice;
    /** 创建时间 */
    @Excel(name = "创建时间", width = 15, format = "yyyy-MM-dd")
    @JsonFormat(timezone = "GMT+8", pattern="yyyy-MM-dd")
    @DateTimeFormat(pattern="yyyy-MM-dd")
    @ApiModelProperty(value = "创建时间")
    private Date addTime;
    /** 更新时间 */
    @JsonFormat(timezone = "GMT+8", pattern="yyyy-MM-dd")
    @DateTimeFormat(pattern="yyyy-MM-dd")
    @ApiModelProperty(value = "更新时间")
    private Date updateTime;
    /** 逻辑删除 */
    @Excel(name = "逻辑删除", width = 15)
    @ApiModelProperty(value = "逻辑删除")
    private Integer deleted;
    /** 商品类型 */
    @Excel(name = "商品类型", width = 15)
    @ApiModelProperty(value = "商品类型")
    private Integer type;
    /** 运费类型 */
    @Excel(name = "运费类型", width = 15)
    @ApiModelProperty(value = "运费类型")
    private String transportFeeType;
    /** 品牌名称 */
    @Excel(name = "品牌名称", width = 15)
    @ApiModelProperty(value = "品牌名称")
    private String brandName;
    /** 所属商户 */
    @Excel(name = "所属商户", width = 15)
    @ApiModelProperty(value = "所属商户")
    private Integer tenantId;
    /** 费用包含 */
    @Excel(name = "费用包含", width = 15)
    @ApiModelProperty(value = "费用包含")
    private String priceDescription;
    /** 预定须知 */
    @Excel(name = "预定须知", width = 15)
    @ApiModelProperty(value = "预定须知")
    private String bookDescription;
    /** 取消须知 */
    @Excel(name = "取消须知", width = 15)
    @ApiModelProperty(value = "取消须知")
    private String cancelDescription;
    /** 区县 */
    @Excel(name = "区县", width = 15)
    @ApiModelProperty(value = "区县")
    private String county;
    /** 市 */
    @Excel(name = "市", width = 15)
    @ApiModelProperty(value = "市")
    private String city;
    /** 省 */
    @Excel(name = "省", width = 15)
    @ApiModelProperty(value = "省")
    private String province;
    /** 国家 */
    @Excel(name = "国家", width = 15)
    @ApiModelProperty(value = "国家")
    private String nation;
    /** 取消时限 */
    @Excel(name = "取消时限", width = 15)
    @ApiModelProperty(value = "取消时限")
    private Integer cancelHourLimit;
    /** 10不启用，20折扣价，30减免 */
    @Excel(name = "10不启用，20折扣价，30减免", width = 15)
    @ApiModelProperty(value = "10不启用，20折扣价，30减免")
    private Integer ladderFlag;

    /**
     * exist set to false tells MyBatis-Plus this is not a column, so generated inserts, updates
     * and selects skip it, and an entity loaded from the table comes back with products null;
     * anything that needs the product list must set it separately. The field is package-private,
     * but Data still gives it a public getter and setter. It also takes part in the generated
     * equals, hashCode and toString, so two goods rows with the same columns but different product
     * lists are not equal.
     */
    @TableField(exist = false)
    List<SmartmallGoodsProduct> products;

}
